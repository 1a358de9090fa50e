package app.vpn.config;

import android.util.Base64;

import java.util.Map;

public abstract class VlessParser {

    public static String logLevel = "error";
    public static boolean httpEnabled = true;
    public static boolean socksEnabled = true;

    public static Map parseVless(String url) {
        String address, remarks;
        int port;
        String[] vless, query;

        url = url.substring(8);
        vless = url.split("@");
        if (vless.length < 2)
        {
            vless = new String(Base64.decode(url, Base64.DEFAULT)).split("@");
        }
        if (vless.length < 2)
        {
            return null;
        }
        query=vless[1].split("\\?");
        if (query.length < 2)
        {
            return null;
        }
        vless=query[0].split(":");
        if (vless.length < 2)
        {
            return null;
        }

        address=vless[0];
        // A non-numeric port throws NumberFormatException, which parseShareLink catches.
        port=Integer.parseInt(vless[1]);

        vless=query[1].split("#");
        if (vless.length < 2)
        {
            return null;
        }
        remarks = vless[1];

        return V2rayConfigBuilder.buildV2rayConfig(logLevel, httpEnabled, socksEnabled, remarks, address, port, "vless");
    }

    public static void setLogLevel(String level) {
        logLevel = level;
    }
}
