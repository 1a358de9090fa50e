// Stand-in for Flutter's embedding (BinaryMessenger): method calls are handed on as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a call that the platform makes to the Dart side. */
    void send(String channel, MethodCall call);
}
