/*
 * Bridges a Flutter method channel named "bgtunnel" to the VpnManager singleton.
 * configureFlutterEngine must run first: it creates the channel, initializes the manager,
 * registers a listener that pushes state numbers to Dart, and only then installs the call handler.
 * Each Dart call is matched by name to a manager call and answered with success or a named error
 * code. connect and initializeVPNManager first pass through the system VPN consent, whose answer
 * arrives in onActivityResult and is relayed through permissionCallback. parseURI turns a single
 * share link or an http subscription into maps on a background thread.
 */
package com.app.bgtunnel

import android.app.Activity
import android.net.VpnService
import android.util.Base64
import android.util.Log
import app.vpn.config.V2rayConfigBuilder
import vpn.VpnManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {
    /**
     * Assigned in configureFlutterEngine; the state listener and the call handler both use it, so
     * neither may run before that method.
     */
    private lateinit var channel: MethodChannel
    private lateinit var vpnManager: VpnManager
    /**
     * Holds the replies waiting on the consent dialog; null when no dialog is outstanding.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bgtunnel")

        // The manager is set up with the application context, not the activity, so it does not
        // hold on to this activity.
        vpnManager = VpnManager.getInstance().apply {
            init(applicationContext)
            setListener(object : VpnManager.StateListener {
                override fun onStateChanged(state: Int) {
                    // State changes may arrive off the main thread, while channel calls must be
                    // made on it; if activity is null the notification is dropped.
                    this@MainActivity.activity?.runOnUiThread {
                        notifyStateChange(state)
                    }
                }

                private fun notifyStateChange(state: Int) {
                    try {
                        Log.d("VPNApp", "Sending VPN status change: $state")
                        // Dart receives a map such as {"state": 2}. Failures are logged and
                        // swallowed, so the manager's callback never throws.
                        channel.invokeMethod("stateDidChangeNotification", mapOf("state" to state))
                    } catch (e: Exception) {
                        Log.e("VPNApp", "Failed to send state change notification", e)
                    }
                }
            })
        }

        // Installed after the listener, so every call handled here already has an initialized
        // manager.
        setupMethodChannel(flutterEngine)
    }

    private fun setupMethodChannel(flutterEngine: FlutterEngine) {
        // The outer try only catches errors thrown synchronously; replies sent later from
        // callbacks or coroutines use their own try blocks.
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            try {
                when (call.method) {

                    "initializeVPNManager" -> {
                        // Replies true when consent is already held or the user approves, and
                        // false on denial or when checking throws.
                        requestVpnPermission { isGranted ->
                            result.success(isGranted)
                        }
                    }
                    "connect" -> {
                        val uri = call.argument<String>("uri")
                        // isNullOrEmpty rejects both a missing "uri" key and an empty string.
                        if (uri.isNullOrEmpty()) {
                            result.error("INVALID_ARGUMENT", "URI is required", null)
                        } else {
                            // The reply is deferred until consent resolves, which may be after the
                            // system dialog closes.
                            requestVpnPermission { isGranted ->
                                if (isGranted) {
                                    try {
                                        vpnManager.connect(uri)
                                        result.success(null)
                                    } catch (e: Exception) {
                                        Log.e("VPNApp", "Error starting VPN tunnel", e)
                                        result.error("VPN_START_ERROR", e.message, null)
                                    }
                                } else {
                                    result.error("VPN_PERMISSION_DENIED", "VPN permission not granted", null)
                                }
                            }
                        }
                    }

                    "disconnect" -> {
                        try {
                            vpnManager.disconnect(false)
                            result.success(null)
                        } catch (e: Exception) {
                            Log.e("VPNApp", "Error stopping VPN tunnel", e)
                            result.error("VPN_STOP_ERROR", e.message, null)
                        }
                    }

                    "updateURL" -> {
                        val uri = call.argument<String>("uri")
                        if (uri.isNullOrEmpty()) {
                            result.error("INVALID_ARGUMENT", "URI is required", null)
                        } else {
                            try {
                                vpnManager.updateUrl(uri)
                                result.success(null)
                            } catch (e: Exception) {
                                Log.e("VPNApp", "Error updating VPN URL", e)
                                result.error("URL_UPDATE_ERROR", e.message, null)
                            }
                        }
                    }
                    "activeState" -> {
                        try {
                            result.success(vpnManager.getActiveState())
                        } catch (e: Exception) {
                            Log.e("VPNApp", "Error getting active state", e)
                            result.error("ACTIVE_STATE_ERROR", e.message, null)
                        }
                    }

                    "activeURL" -> {
                        try {
                            result.success(vpnManager.getActiveUrl())
                        } catch (e: Exception) {
                            Log.e("VPNApp", "Error getting active URL", e)
                            result.error("ACTIVE_URL_ERROR", e.message, null)
                        }
                    }

                    "setGlobalMode" -> {
                        // A missing or null globalMode becomes false, so a call with no arguments
                        // turns global mode off.
                        val globalMode = call.argument<Boolean>("globalMode") ?: false
                        try {
                            vpnManager.setGlobalMode(globalMode)
                            result.success(null)
                        } catch (e: Exception) {
                            Log.e("VPNApp", "Error setting global mode", e)
                            result.error("GLOBAL_MODE_ERROR", e.message, null)
                        }
                    }

                    "fetchStatistics" -> {
                        try {
                            // The reply is sent from inside the callback, so Dart waits until the
                            // manager delivers the four counters.
                            vpnManager.fetchStatistics { downloadLink, uploadLink,mdownloadLink, muploadLink ->
                                replyStatistics(result, downloadLink, uploadLink,mdownloadLink, muploadLink)
                            }
                        } catch (e: Exception) {
                            Log.e("VPNApp", "Error fetching statistics", e)
                            result.error("STATISTICS_ERROR", e.message, null)
                        }
                    }


                    "parseURI" -> {
                        val uri = call.argument<String>("uri")
                        if (uri.isNullOrEmpty()) {
                            result.error("INVALID_ARGUMENT", "URI is required", null)
                        } else {
                            // Fetching a subscription may block on the network, so parsing runs on
                            // IO and the reply is posted back on Main.
                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    val parsedConfig = parseUri(uri)
                                    withContext(Dispatchers.Main) {
                                        result.success(parsedConfig)
                                    }
                                } catch (e: Exception) {
                                    Log.e("VPNApp", "Error parsing URI", e)
                                    withContext(Dispatchers.Main) {
                                        result.error("PARSE_ERROR", e.message, null)
                                    }
                                }
                            }
                        }
                    }

                    "getPlatformVersion" -> {
                        // Gives a string such as "Android 14".
                        result.success("Android ${android.os.Build.VERSION.RELEASE}")
                    }

                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                Log.e("VPNApp", "Unhandled error in method channel", e)
                result.error("UNHANDLED_ERROR", e.message, null)
            }
        }
    }

    /**
     * Packs the four counters into a map whose keys repeat the parameter names in lower case.
     */
    private fun replyStatistics(result: MethodChannel.Result, downloadlink: Long, uploadlink: Long, mdownloadlink: Long, muploadlink: Long) {
        result.success(
            mapOf(
                "downloadlink" to downloadlink,
                "uploadlink" to uploadlink ,
                "mdownloadlink" to mdownloadlink,
                "muploadlink" to muploadlink
            )
        )
    }

    private fun requestVpnPermission(callback: (Boolean) -> Unit) {
        try {
            // VpnService.prepare returns null when this app already holds VPN consent, otherwise
            // an intent for the system dialog.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                // A callback still pending is kept with the new one, and both are answered in
                // onActivityResult under request code 0.
                val pending = permissionCallback
                permissionCallback = { isGranted -> pending?.invoke(isGranted); callback(isGranted) }
                // Request code 0 is what onActivityResult checks to route the answer to
                // permissionCallback.
                startActivityForResult(intent, 0)
            } else {
                callback(true)
            }
        } catch (e: Exception) {
            Log.e("VPNApp", "Error checking VPN permission", e)
            // An exception while checking counts as a denial, so the caller still gets a reply.
            callback(false)
        }
    }

    // An http(s) URI is a subscription: a Base64 list of share links, one per line.
    private suspend fun parseUri(uri: String): Any? = withContext(Dispatchers.IO) {
        // Any failure, such as a network error or bad Base64, yields null here, so the parseURI
        // call answers success(null) rather than PARSE_ERROR.
        try {
            // The prefix check also matches https URIs.
            if (uri.startsWith("http")) {
                val sub = URL(uri).readText()
                // The whole body is decoded as one Base64 block and then split on newlines; each
                // line the builder cannot parse, such as a blank trailing one, returns null and is
                // skipped.
                val decodedLinks = String(Base64.decode(sub, Base64.NO_WRAP))
                val jsonList = mutableListOf<Map<String, Any>>()
                for (elem in decodedLinks.split("\n")) {
                    val json = V2rayConfigBuilder.parseShareLink(elem)
                    json?.let {
                        // The parsed map is copied into a mutable one before the extra keys are
                        // added.
                        val record = it.toMutableMap()
                        // Each record carries its source link under "uri" and an rtt of 0, so the
                        // Dart side can reconnect with it later.
                        record["uri"] = elem
                        record["rtt"] = 0
                        jsonList.add(record)
                    }
                }
                // A subscription yields a list, possibly empty, whereas a single link yields one
                // map or null.
                jsonList
            } else {
                // A single link that the builder cannot parse yields null.
                V2rayConfigBuilder.parseShareLink(uri)?.let {
                    val record = it.toMutableMap()
                    record["uri"] = uri
                    record["rtt"] = 0
                    record
                }
            }
        } catch (e: Exception) {
            Log.e("VPNApp", "Error parsing URI", e)
            null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Answers from other request codes are ignored.
        if (requestCode == 0) {
            permissionCallback?.invoke(resultCode == Activity.RESULT_OK)
            // Cleared after answering, so a later consent result cannot reach replies that were
            // already sent.
            permissionCallback = null
        }
    }
}
