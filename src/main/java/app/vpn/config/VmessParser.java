package app.vpn.config;

import android.util.Base64;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VmessParser {

    public static String logLevel = "error";
    public static boolean httpEnabled = true;
    public static boolean socksEnabled = true;
    public static Map parseVmess(String url) throws JSONException {
        JSONObject json;
        String address, remarks;
        int port;


        url = url.substring(8);
        // Invalid base64 or JSON, or a missing add or port key, throws instead of returning null.
        json = new JSONObject(new String(Base64.decode(url, Base64.DEFAULT)));
        address = json.getString("add");
        port = json.getInt("port");
        // The remark falls back from remark to ps to an empty string.
        if (json.has("remark")) {
            remarks = json.getString("remark");
        } else if (json.has("ps")) {
            remarks = json.getString("ps");
        } else {
            remarks = "";
        }
        return V2rayConfigBuilder.buildV2rayConfig(logLevel, httpEnabled, socksEnabled, remarks, address, port, "vmess");

    }

    public static void setLogLevel(String level) {
        logLevel  = level;
    }
}
