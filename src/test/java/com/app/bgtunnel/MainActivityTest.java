/*
 * Drives MainActivity's method channel through the Console and checks the exact text each line
 * prints: "-> " for a reply, "<- " for a call the platform makes on the Dart side, plus dialog
 * notices. Every test shares the V2rayCore statics and the single VpnManager, so tearDown
 * disconnects and turns global mode back on. A connect needs two lines, the call and the consent
 * answer, because the reply waits for the dialog.
 */
package com.app.bgtunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dartside.Console;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import v2ray.V2rayCore;

/** The method channel's jobs, sent as the console sends them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both links end in a fragment, so their remarks are "One" and "Two".
     */
    private static final String TROJAN = "trojan://pw@example.com:443?sni=a#One";
    private static final String VLESS = "vless://id@example.org:8443?type=tcp#Two";

    /**
     * Each test instance builds its own console, which starts MainActivity and listens for calls
     * sent to the Dart side.
     */
    private final Console console = new Console().start();

    @After
    public void tearDown() throws Exception {
        // Disconnect runs even when nothing is connected; its output is discarded.
        console.handle("disconnect");
        console.handle("setGlobalMode {\"globalMode\":true}");
    }

    private String say(String line) throws Exception {
        return console.handle(line);
    }

    private void connect(String uri) throws Exception {
        say("connect {\"uri\":\"" + uri + "\"}");
        say("consent yes");
    }

    /**
     * Drops the three characters "-> " and parses the rest as JSON.
     */
    private static JSONObject reply(String printed) throws Exception {
        return new JSONObject(printed.substring(3));
    }

    @Test
    public void platformVersionAndUnknownMethod() throws Exception {
        assertEquals("-> \"Android 15\"\n", say("getPlatformVersion"));
        // A method the handler does not know comes back as not implemented.
        assertEquals("-> not implemented\n", say("noSuchMethod"));
    }

    @Test
    public void parseUriOfShareLink() throws Exception {
        // The reply holds the parsed server plus the original uri and an rtt of 0.
        JSONObject config = reply(say("parseURI {\"uri\":\"" + TROJAN + "\"}"));
        assertEquals("One", config.getString("remark"));
        assertEquals("example.com", config.getString("address"));
        assertEquals(443, config.getInt("port"));
        assertEquals(TROJAN, config.getString("uri"));
        assertEquals(0, config.getInt("rtt"));
        assertEquals("-> error INVALID_ARGUMENT: URI is required\n", say("parseURI {\"uri\":\"\"}"));
    }

    @Test
    public void parseUriOfSubscription() throws Exception {
        // Three lines, the middle one no link, base64-encoded together as one subscription body.
        byte[] body = Base64.getEncoder().encode((TROJAN + "\nnot a link\n" + VLESS).getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sub", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sub";
            JSONArray list = new JSONArray(say("parseURI {\"uri\":\"" + url + "\"}").substring(3));
            // The bad middle line is dropped and the order kept: the trojan server first, the
            // vless one second.
            assertEquals(2, list.length());
            assertEquals(TROJAN, list.getJSONObject(0).getString("uri"));
            assertEquals("Two", list.getJSONObject(1).getString("remark"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void initializeVpnManagerAsksForConsent() throws Exception {
        // The call gets no reply while the dialog is open; the console prints a notice instead.
        assertEquals("(VPN consent dialog open: consent yes|no)\n", say("initializeVPNManager"));
        assertEquals("-> false\n", say("consent no"));
        say("initializeVPNManager");
        assertEquals("-> true\n", say("consent yes"));
        // Once consent is given, no dialog opens.
        assertEquals("-> true\n", say("initializeVPNManager"));
    }

    @Test
    public void connectStartsTheTunnel() throws Exception {
        say("connect {\"uri\":\"" + TROJAN + "\"}");
        // Connecting, state 2, is sent before connect replies null; connected, state 3, follows
        // once the console runs the started service.
        assertEquals("<- stateDidChangeNotification {\"state\":2}\n-> null\n"
                + "<- stateDidChangeNotification {\"state\":3}\n", say("consent yes"));
        assertEquals("-> 3\n", say("activeState"));
        assertEquals("-> " + JSONObject.quote(TROJAN) + "\n", say("activeURL"));
        // The running core holds the config built from the trojan link.
        assertEquals("example.com", V2rayCore.getConfig().getString("address"));
    }

    @Test
    public void connectErrors() throws Exception {
        assertEquals("-> error INVALID_ARGUMENT: URI is required\n", say("connect"));
        say("connect {\"uri\":\"" + TROJAN + "\"}");
        // A refused dialog ends connect with VPN_PERMISSION_DENIED.
        assertEquals("-> error VPN_PERMISSION_DENIED: VPN permission not granted\n", say("consent no"));
        say("connect {\"uri\":\"ftp://x\"}");
        // An ftp link fails only after consent, reported as VPN_START_ERROR.
        assertTrue(say("consent yes").startsWith("-> error VPN_START_ERROR: "));
    }

    @Test
    public void disconnectStopsTheTunnel() throws Exception {
        connect(TROJAN);
        // State 1 is sent before the null reply, and the stopped service stops the core.
        assertEquals("<- stateDidChangeNotification {\"state\":1}\n-> null\n", say("disconnect"));
        assertEquals("-> 1\n", say("activeState"));
        assertFalse(V2rayCore.isRunning());
    }

    @Test
    public void updateUrlMovesTheRunningTunnel() throws Exception {
        connect(TROJAN);
        // While connected, updateURL stops and restarts the service, so the core's config moves to
        // the vless server and the state returns to 3.
        say("updateURL {\"uri\":\"" + VLESS + "\"}");
        assertEquals("example.org", V2rayCore.getConfig().getString("address"));
        assertEquals("-> 3\n", say("activeState"));
    }

    @Test
    public void setGlobalModeReroutesTheRunningTunnel() throws Exception {
        connect(TROJAN);
        // Global mode true gives AsIs routing; turning it off reconnects with IPIfNonMatch.
        assertEquals("AsIs", V2rayCore.getConfig().getJSONObject("routing").getString("domainStrategy"));
        say("setGlobalMode {\"globalMode\":false}");
        assertEquals("IPIfNonMatch", V2rayCore.getConfig().getJSONObject("routing").getString("domainStrategy"));
    }

    @Test
    public void fetchStatisticsReportsProxyAndDirectTraffic() throws Exception {
        connect(TROJAN);
        // Adds bytes to the running core's counters per outbound tag.
        say("traffic proxy 2048 512");
        say("traffic direct 100 10");
        JSONObject stats = reply(say("fetchStatistics"));
        // Proxy traffic comes back as downloadlink and uploadlink, direct traffic as mdownloadlink
        // and muploadlink.
        assertEquals(2048, stats.getLong("downloadlink"));
        assertEquals(512, stats.getLong("uploadlink"));
        assertEquals(100, stats.getLong("mdownloadlink"));
        assertEquals(10, stats.getLong("muploadlink"));
    }
}
