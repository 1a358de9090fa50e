// The start: a stand-in for the app's Dart side. It starts MainActivity under Robolectric, sends
// each line of standard input as a method call on the "bgtunnel" channel and prints the reply and
// every call that the platform makes on the Dart side. It also does what Android does around the
// app: the VPN consent dialog, and creating, starting and destroying the services the app starts
// and stops. Lines: METHOD [{json arguments}] | consent yes|no | traffic TAG DOWNLINK UPLINK
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.app.bgtunnel.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import v2ray.V2rayCore;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Console {
    private static final long REPLY_WAIT_MS = 60_000;

    private final StringBuilder out = new StringBuilder();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private MainActivity activity;
    private DartExecutor dart;
    private int waiting;
    private int startId;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Reads standard input to its end, a line at a time. */
    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.print(handle(line));
                System.out.flush();
            }
        }
    }

    public Console start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartSide((channel, call) -> out.append("<- ").append(call.method).append(' ')
                .append(toJson(call.arguments)).append('\n'));
        return this;
    }

    /** Handles one console line and gives what it printed. */
    public String handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            if (words[0].equals("consent")) {
                answerConsent(rest.equals("yes"));
            } else if (words[0].equals("traffic")) {
                String[] traffic = rest.split("\\s+");
                V2rayCore.recordTraffic(traffic[0], Long.parseLong(traffic[1]), Long.parseLong(traffic[2]));
            } else {
                send(words[0], rest.isEmpty() ? null : toMap(new JSONObject(rest)));
            }
        } catch (Exception e) {
            out.append("console: ").append(e).append('\n');
        }
        settle();
        String printed = out.toString();
        out.setLength(0);
        return printed;
    }

    private void send(String method, Map<String, Object> arguments) {
        waiting++;
        dart.invokeFromDart("bgtunnel", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply("-> " + toJson(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply("-> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply("-> not implemented");
            }
        });
    }

    private void reply(String text) {
        waiting--;
        out.append(text).append('\n');
    }

    private void answerConsent(boolean granted) {
        // Android shows a system dialog; here it stays a pending activity result until a consent
        // line answers it.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog == null) {
            throw new IllegalStateException("no consent dialog is open");
        }
        if (granted) {
            // From now on VpnService.prepare answers null, as on Android once consent is given.
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity).receiveResult(dialog.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Runs the main looper and the services until every call has replied or a dialog waits. */
    private void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + REPLY_WAIT_MS;
        while (true) {
            // Unlike a device, the main looper runs only here, between console lines, so posted
            // work waits for the next settle.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            boolean dialogOpen = shadowOf(activity).peekNextStartedActivityForResult() != null;
            if (dialogOpen) {
                out.append("(VPN consent dialog open: consent yes|no)\n");
            }
            if (waiting == 0 || dialogOpen) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                out.append("(no reply yet)\n");
                return;
            }
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // Every start gets flags 0 and a new start id, so a service never sees a redelivery or
            // retry flag as Android can send.
            service.withIntent(started).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.opt(key));
        }
        return map;
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString();
        } else if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        } else if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }
}
