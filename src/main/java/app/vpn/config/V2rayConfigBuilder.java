/*
 * Assembles the V2Ray-style config map that every share-link parser returns, and holds the static
 * routing state that map is built from. parseShareLink picks a parser by scheme, and the parser
 * extracts address, port and remark and calls buildV2rayConfig. That method calls
 * buildRoutingConfig, which turns routerJson, the domain and IP lists and the two bypass flags
 * into routing rules. The state is read on every build, so routerJson and the bypass flags must be
 * set before a link is parsed.
 */
package app.vpn.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class V2rayConfigBuilder {

    public static int httpPort = 10809;
    public static int socksPort = 10880;

    public static int getHttpPort(){
        return httpPort;
    }
    public static int getSocksPort(){
        return socksPort;
    }

    /**
     * A JSON array of objects with type, method and content strings; each successful parse in
     * buildRoutingConfig replaces the six lists below.
     */
    public static String routerJson;
    public static List proxyDomains, directDomains, blockDomains;
    public static List proxyIps, directIps, blockIps;

    public static boolean bypassChinaSites,  bypassChinaIps;

    /**
     * Returns domainStrategy plus an ordered rules list; V2Ray uses the first matching rule, so
     * the order is DNS on port 53, user domain rules, user IP rules, bypass rules, and last either
     * the non-Chinese proxy rule or the global catch-all.
     */
    public static HashMap buildRoutingConfig() {
        List rules, dns;
        String[] domain, bypass;
        HashMap rule, routing;
        String domainStrategy;
        rules = new ArrayList();

        if (routerJson != null) {
            JSONObject obj;
            try {
                JSONArray list = new JSONArray(routerJson);
                String type, method, content;
                List domainProxy = new ArrayList();
                List domainDirect = new ArrayList();
                List domainBlock = new ArrayList();

                List ipProxy = new ArrayList();
                List ipDirect = new ArrayList();
                List ipBlock = new ArrayList();

                // A type other than domain counts as IP, and a method other than proxy or block
                // counts as direct, so {type: ip, method: foo, content: x} lands in ipDirect.
                for (int i = 0; i < list.length(); i++) {
                    obj = list.getJSONObject(i);
                    type = obj.getString("type");
                    method = obj.getString("method");
                    content = obj.getString("content");

                    if (type.equals("domain")) {
                        if (method.equals("proxy")) {
                            domainProxy.add(content);
                        } else if (method.equals("block")) {
                            domainBlock.add(content);
                        } else {
                            domainDirect.add(content);
                        }
                    } else {
                        // is ip
                        if (method.equals("proxy")) {
                            ipProxy.add(content);
                        } else if (method.equals("block")) {
                            ipBlock.add(content);
                        } else {
                            ipDirect.add(content);
                        }
                    }
                }
                // The lists are replaced only after the whole array has parsed, so a JSONException
                // partway through leaves the earlier lists in use below.
                proxyDomains = domainProxy;
                directDomains = domainDirect;
                blockDomains = domainBlock;

                proxyIps = ipProxy;
                directIps = ipDirect;
                blockIps = ipBlock;
            } catch (JSONException e) {
                Log.i("vApp", "Router is invalid:"+routerJson);
            }
        }

        dns = new ArrayList();

        dns.add("1.1.1.1");
        dns.add("1.0.0.1");
        dns.add("8.8.8.8");
        dns.add("8.8.4.4");

        // route DNS traffic directly
        rule = new HashMap();
        rule.put("ip", dns);
        rule.put("outboundTag", "direct");
        rule.put("type", "field");
        rule.put("port", 53);
        rules.add(rule);

        // add domain rules
        if (proxyDomains != null && proxyDomains.size() > 0) {
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("domain", proxyDomains);
            rule.put("outboundTag", "proxy");
            rules.add(rule);
        }

        if (directDomains != null && directDomains.size() > 0) {
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("domain", directDomains);
            rule.put("outboundTag", "direct");
            rules.add(rule);
        }

        if (blockDomains != null && blockDomains.size() > 0) {
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("domain", blockDomains);
            rule.put("outboundTag", "block");
            rules.add(rule);
        }

        // add ip rules
        if (blockIps != null && blockIps.size() > 0) {
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("ip", blockIps);
            rule.put("outboundTag", "block");
            rules.add(rule);
        }

        if (directIps != null && directIps.size() > 0) {
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("ip", directIps);
            rule.put("outboundTag", "direct");
            rules.add(rule);
        }

        if (proxyIps != null && proxyIps.size() > 0) {
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("ip", proxyIps);
            rule.put("outboundTag", "proxy");
            rules.add(rule);
        }

        if (bypassChinaSites) {
            // bypass sites
            domain = new String[] {
                    "geosite:cn"
            };
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("domain", domain);
            rule.put("outboundTag", "direct");
            rules.add(rule);
        }

        // Private ranges and Chinese IPs go direct as two separate rules.
        if (bypassChinaIps) {
            // bypass ip's
            bypass = new String[] {
                    "geoip:private"
            };
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("ip", bypass);
            rule.put("outboundTag", "direct");
            rules.add(rule);
            bypass = new String[] {
                    "geoip:cn"
            };
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("ip", bypass);
            rule.put("outboundTag", "direct");
            rules.add(rule);
        }

        // Any bypass flag adds this rule in place of the global catch-all below, so exactly one of
        // the two is added.
        if (bypassChinaIps || bypassChinaSites) {
            // proxy the remaining non-Chinese sites
            domain = new String[]{
                    "geosite:geolocation-!cn"
            };
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("domain", domain);
            rule.put("outboundTag", "proxy");
            rules.add(rule);
        }

        // The port range 0-65535 matches every leftover connection and sends it to the proxy tag.
        if (!bypassChinaIps && !bypassChinaSites) {
            // global mode
            rule = new HashMap();
            rule.put("type", "field");
            rule.put("port", "0-65535");
            rule.put("outboundTag", "proxy");
            rules.add(rule);
        }
        // IPIfNonMatch lets V2Ray resolve a domain that matched no domain rule and retry the IP
        // rules such as geoip:cn; AsIs matches on the domain only.
        if (bypassChinaIps || bypassChinaSites) {
            domainStrategy = "IPIfNonMatch";
        } else {
            domainStrategy = "AsIs";
        }
        routing = new HashMap();
        routing.put("domainStrategy", domainStrategy);
        routing.put("rules", rules);
        return routing;
    }

    /**
     * Returns null for an unknown scheme. Any exception inside, such as a NullPointerException for
     * a null url, a NumberFormatException for a bad port or a JSONException from vmess, is printed
     * and turned into null.
     */
    public static Map<String, Object> parseShareLink(String url) {
        Map map;
        try {
            if (url.startsWith("vmess://")) {
                map = VmessParser.parseVmess(url);
            }else if (url.startsWith("vless://")) {
                map = VlessParser.parseVless(url);
            }else if(url.startsWith("ss://") || url.startsWith("shadowsocks://")) {
                map = ShadowsocksParser.parseShadowsocks(url);
            }else if(url.startsWith("trojan://")) {
                map = TrojanParser.parseTrojan(url);
            }else {
                map = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    /**
     * Builds the whole config map. address, port and protocol are stored at the top level, not
     * inside an outbound.
     */
    public static Map buildV2rayConfig(String logLevel, boolean isHttp, boolean isSocks, String remarks, String address, int port, String protocol) {
        HashMap mapLog, mapInbound, mapSettings, mapSniff, mapDirect, mapBlackholeSettings, mapResponse, mapOutbound, mapDns, mapDnsHosts;
        List listIn, destOverride, listOut;
        // Each call builds a fresh map and rebuilds routing from the current static state.
        Map map = new HashMap();

        mapLog = new HashMap();
        mapLog.put("loglevel", logLevel);
        map.put("log", mapLog);

        map.put("routing", buildRoutingConfig());

        listIn = new ArrayList();
        map.put("inbounds", listIn);
        // stats stays an empty map; mapInbound is then reused for policy, whose system section
        // turns on outbound uplink and downlink counters.
        mapInbound = new HashMap();
        map.put("stats", mapInbound);
        mapInbound = new HashMap();
        map.put("policy", mapInbound);
        mapSettings = new HashMap();
        mapInbound.put("system", mapSettings);
        mapSettings.put("statsOutboundUplink", true);
        mapSettings.put("statsOutboundDownlink", true);

        if (isHttp)
        {
            mapInbound = new HashMap();
            mapInbound.put("listen", "127.0.0.1");
            mapInbound.put("protocol", "http");
            mapSettings = new HashMap();
            mapSettings.put("userLevel", 8);
            mapInbound.put("settings", mapSettings);
            mapInbound.put("tag", "http");
            mapInbound.put("port", getHttpPort());
            listIn.add(mapInbound);
        }

        if (isSocks)
        {
            mapInbound = new HashMap();
            mapInbound.put("listen", "127.0.0.1");
            mapInbound.put("protocol", "socks");
            mapSettings = new HashMap();
            // SOCKS needs no authentication, relays UDP, and sniffs HTTP and TLS so routing can
            // match on the domain found in the traffic.
            mapSettings.put("auth", "noauth");
            mapSettings.put("udp", true);
            mapInbound.put("settings", mapSettings);
            mapInbound.put("tag", "socks");
            mapInbound.put("port", getSocksPort());

            mapSniff = new HashMap();
            mapInbound.put("sniffing", mapSniff);
            mapSniff.put("enabled", true);

            destOverride = new ArrayList();
            destOverride.add("http");
            destOverride.add("tls");
            mapSniff.put("destOverride", destOverride);

            listIn.add(mapInbound);
        }

        listOut = new ArrayList();
        map.put("outbounds", listOut);
        // Outbounds keep a fixed order: an empty map at index 0, then direct (freedom) and block
        // (blackhole), the tags the routing rules name.
        mapOutbound = new HashMap();
        listOut.add(mapOutbound);
        mapDirect = new HashMap();
        mapDirect.put("tag", "direct");
        mapDirect.put("protocol", "freedom");
        listOut.add(mapDirect);
        mapDirect = new HashMap();
        mapDirect.put("tag", "block");
        mapDirect.put("protocol", "blackhole");
        mapBlackholeSettings = new HashMap();
        mapDirect.put("settings", mapBlackholeSettings);
        mapResponse = new HashMap();
        mapResponse.put("type", "http");
        mapBlackholeSettings.put("response", mapResponse);
        listOut.add(mapDirect); // blackhole

        mapDns = new HashMap();
        map.put("dns", mapDns);
        List dns = new ArrayList();
        // The same four resolvers as the port 53 rule, in a different order.
        Collections.addAll(dns, "1.1.1.1", "1.0.0.1", "8.8.4.4", "8.8.8.8");
        mapDns.put("servers", dns);

        mapDnsHosts = new HashMap();
        mapDns.put("hosts", mapDnsHosts);

        mapDnsHosts.put("domain:googleapis.cn", "googleapis.com");


        map.put("remark", remarks);
        map.put("address", address);
        map.put("port", port);
        // Stores the parser's protocol name, for example vmess or trojan, under the key xx.
        map.put("xx", protocol);

        return map;
    }

    /**
     * Passing true selects global mode, which clears both bypass flags so routing ends with the
     * catch-all proxy rule; false turns both bypasses on.
     */
    public static void setBypassChina(boolean globalMode) {
        bypassChinaSites = !globalMode;
        bypassChinaIps  = !globalMode;
    }

    /**
     * The builder keeps no log level of its own; it sets the level in all four parsers, which pass
     * it back into buildV2rayConfig.
     */
    public static void setLogLevel(String level) {
        TrojanParser.setLogLevel(level);
        VlessParser.setLogLevel(level);
        VmessParser.setLogLevel(level);
        ShadowsocksParser.setLogLevel(level);
    }

}
