/*
 * Turns a Shadowsocks share link into the common config map. It base64-decodes the encoded part of
 * the link and splits the plain text into remark, credentials and host:port. It then passes
 * address, port and remark to V2rayConfigBuilder.buildV2rayConfig, along with this class's static
 * log level and inbound flags. A wrongly shaped link returns null, and a non-numeric port throws
 * NumberFormatException.
 */
package app.vpn.config;

import android.util.Base64;

import java.util.Map;

public abstract class ShadowsocksParser {
    public static String logLevel = "error";
    public static boolean httpEnabled = true;
    public static boolean socksEnabled = true;
    public static Map parseShadowsocks(String url) {
        // Without '@', everything before '#' is encoded; with '@', only the part before '@' is.
        // Both branches rebuild the plain form method:password@host:port#remark.
        if ( ! url.contains("@")) {
            url = url.replace('\n', ' ').trim().substring(url.indexOf("://") + 3);
            String[] tmpList;
            tmpList = url.split("#");
            tmpList[0] = new String(Base64.decode(tmpList[0], Base64.NO_WRAP));
            url = tmpList[0] + '#' + tmpList[1];
        } else {
            url = url.replace('\n', ' ').trim().substring(url.indexOf("://") + 3);
            String[] tmpList;
            tmpList = url.split("@");
            tmpList[0] = new String(Base64.decode(tmpList[0], Base64.NO_WRAP));
            url = tmpList[0] + '@' + tmpList[1];
        }

        String[] urlsList = url.split("#");
        if (urlsList.length != 2) {
            return null;
        }

        String remarks = urlsList[1];
        urlsList = urlsList[0].split("@");
        if (urlsList.length != 2) {
            return null;
        }

        String ssAuth, ssAddr;
        String[] ssAuths, ssAddrs;
        ssAuth = urlsList[0];
        ssAddr = urlsList[1];
        ssAuths = ssAuth.split(":");
        ssAddrs = ssAddr.split(":");

        // Each half must contain exactly one colon, so host:8388 passes but an address that itself
        // holds colons returns null.
        if (ssAuths.length != 2 || ssAddrs.length != 2) {
            return null;
        }

        String address;
        int port;

        address = ssAddrs[0];
        port = Integer.parseInt(ssAddrs[1]);

        return V2rayConfigBuilder.buildV2rayConfig(logLevel, httpEnabled, socksEnabled, remarks, address, port, "ss");

    }

    public static void setLogLevel(String level) {
        logLevel = level;
    }
}
