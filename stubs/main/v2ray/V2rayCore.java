// Stand-in for the V2Ray core with its tun2socks, an engine that is not rebuilt here: it reads the
// config, keeps it while it runs and counts traffic per outbound tag, but moves no packets.
package v2ray;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class V2rayCore {
    private static JSONObject config;
    // tag -> {downlink, uplink}, zero at each start
    private static final Map<String, long[]> traffic = new HashMap<>();

    private V2rayCore() {
    }

    /** Starts the core on the tun descriptor; a config it can't read throws. */
    public static synchronized void start(String configJson, int fd) throws JSONException {
        config = new JSONObject(configJson);
        traffic.clear();
    }

    public static synchronized void stop() {
        config = null;
    }

    public static synchronized boolean isRunning() {
        return config != null;
    }

    /** The config the core runs, or null when stopped. */
    public static synchronized JSONObject getConfig() {
        return config;
    }

    /** Bytes through an outbound tag since the start; direction is "downlink" or "uplink". */
    public static synchronized long queryStats(String tag, String direction) {
        long[] counters = traffic.get(tag);
        return counters == null ? 0 : counters["downlink".equals(direction) ? 0 : 1];
    }

    /** Traffic through an outbound tag while the core runs; the console records it. */
    public static synchronized void recordTraffic(String tag, long downlink, long uplink) {
        if (!isRunning()) {
            throw new IllegalStateException("the core is not running");
        }
        long[] counters = traffic.computeIfAbsent(tag, t -> new long[2]);
        counters[0] += downlink;
        counters[1] += uplink;
    }
}
