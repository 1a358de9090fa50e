package vpn;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

import app.vpn.config.V2rayConfigBuilder;
import v2ray.V2rayCore;

/**
 * One shared instance starts and stops the tunnel for the active share link and tells its listener
 * of every state change.
 */
public class VpnManager {

    // NEVPNStatus raw values, as the iOS side reports them.
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public interface StateListener {
        void onStateChanged(int state);
    }

    public interface StatisticsCallback {
        void onStatistics(long downloadLink, long uploadLink, long mdownloadLink, long muploadLink);
    }

    private static VpnManager instance;

    private Context context;
    private StateListener listener;
    private int activeState = STATE_DISCONNECTED;
    private String activeUrl;

    public static synchronized VpnManager getInstance() {
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    void setState(int state) {
        activeState = state;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Throws when no parser reads the link.
     */
    public void connect(String uri) {
        Map<String, Object> config = V2rayConfigBuilder.parseShareLink(uri);
        if (config == null) {
            throw new IllegalArgumentException("Unsupported share link: " + uri);
        }
        activeUrl = uri;
        setState(STATE_CONNECTING);
        Intent intent = new Intent(context, V2rayVpnService.class);
        intent.putExtra(V2rayVpnService.EXTRA_CONFIG, new JSONObject(config).toString());
        context.startService(intent);
    }

    /**
     * With restart true the tunnel comes back up on the active URL, so it takes a new link or
     * new routing.
     */
    public void disconnect(boolean restart) {
        context.stopService(new Intent(context, V2rayVpnService.class));
        setState(STATE_DISCONNECTED);
        if (restart) {
            connect(activeUrl);
        }
    }

    public void updateUrl(String uri) {
        activeUrl = uri;
        if (activeState == STATE_CONNECTED) {
            disconnect(true);
        }
    }

    public int getActiveState() {
        return activeState;
    }

    public String getActiveUrl() {
        return activeUrl;
    }

    public void setGlobalMode(boolean globalMode) {
        V2rayConfigBuilder.setBypassChina(globalMode);
        if (activeState == STATE_CONNECTED) {
            disconnect(true);
        }
    }

    /**
     * The config routes to and counts the "proxy" and "direct" outbounds.
     */
    public void fetchStatistics(StatisticsCallback callback) {
        callback.onStatistics(V2rayCore.queryStats("proxy", "downlink"), V2rayCore.queryStats("proxy", "uplink"),
                V2rayCore.queryStats("direct", "downlink"), V2rayCore.queryStats("direct", "uplink"));
    }
}
