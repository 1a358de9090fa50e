package app.vpn.config;

import java.util.Map;

public abstract class TrojanParser {

    public static String logLevel = "error";
    public static boolean httpEnabled = true;
    public static boolean socksEnabled = true;

    public static Map parseTrojan(String url) {
        if (url==null || url.length()<10 || !url.startsWith("trojan://"))
        {
            return null;
        }

        String address, remarks="";
        int port;
        String[] server, query;


        url = url.replace('\n', ' ').trim().substring(9);
        server = url.split("@");
        if (server.length < 2)
        {
            return null;
        }
        query=server[1].split("\\?");
        if (query.length<1)
        {
            return null;
        }
        // Any '#' fragment is cut off before host and port are split, so host:443#name still
        // yields port 443.
        server=query[0].split("#")[0].split(":");
        if (server.length<2)
        {
            return null;
        }

        address=server[0];
        try {
            port=Integer.parseInt(server[1]);
        } catch (NumberFormatException e) {
            return null;
        }

        // The remark is read only after a '?', so a link without a query keeps the empty remark.
        if (query.length > 1)
        {
            server=query[1].split("#");
            if (server.length>1)
            {
                remarks=server[1];
            }
        }

        return V2rayConfigBuilder.buildV2rayConfig(logLevel, httpEnabled, socksEnabled, remarks, address, port, "trojan");
    }

    public static void setLogLevel(String level) {
        logLevel = level;
    }
}
