/*
 * Checks how share links become config maps and how the routing section is built from routerJson
 * and the bypass switch. Each test sets static builder state (log level, routerJson, bypass flag),
 * and tearDown sets all three to fixed values afterwards so no setting leaks into the next test.
 * Parsed maps are read through their remark, address, port, xx and log.loglevel keys, and routing
 * rules through outboundTag plus domain or ip.
 */
package app.vpn.config;

import static app.vpn.config.V2rayConfigBuilder.buildRoutingConfig;
import static app.vpn.config.V2rayConfigBuilder.parseShareLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V2rayConfigBuilderTest {

    @After
    public void tearDown() {
        V2rayConfigBuilder.setLogLevel("error");
        // Building once with an empty rule list overwrites any custom rules an earlier test left
        // behind; the last routerJson test shows that rules are kept across builds.
        V2rayConfigBuilder.routerJson = "[]";
        buildRoutingConfig();
        V2rayConfigBuilder.routerJson = null;
        V2rayConfigBuilder.setBypassChina(true);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Comparing one list makes a failure show all five fields at once; the port must be a boxed
     * Integer, so a Long or String 443 fails, and "debug" holds only because the calling test sets
     * that level.
     */
    private static void assertServer(String remark, String address, int port, String scheme, Map config) {
        assertEquals(Arrays.asList(remark, address, port, scheme, "debug"), Arrays.asList(config.get("remark"),
                config.get("address"), config.get("port"), config.get("xx"), ((Map) config.get("log")).get("loglevel")));
    }

    @Test
    public void eachSchemeParsesWithTheLogLevel() {
        // The level is set before parsing because every parsed config carries it under
        // log.loglevel.
        V2rayConfigBuilder.setLogLevel("debug");
        assertServer("Vm", "a.example", 443, "vmess",
                parseShareLink("vmess://" + base64("{\"add\":\"a.example\",\"port\":443,\"ps\":\"Vm\"}")));
        assertServer("Vl", "b.example", 8443, "vless", parseShareLink("vless://id@b.example:8443?type=tcp#Vl"));
        assertServer("Ss", "c.example", 8388, "ss", parseShareLink("ss://" + base64("aes-256-gcm:pw") + "@c.example:8388#Ss"));
        // The older ss form base64-encodes the whole method:password@host:port and yields the same
        // server as the form with a plain host part.
        assertServer("Old", "c.example", 8388, "ss", parseShareLink("ss://" + base64("aes-256-gcm:pw@c.example:8388") + "#Old"));
        assertServer("Tr", "d.example", 443, "trojan", parseShareLink("trojan://pw@d.example:443?sni=x#Tr"));
        // shadowsocks:// reads as ss://, and a trojan link without a query keeps an empty remark.
        assertServer("Ss", "c.example", 8388, "ss",
                parseShareLink("shadowsocks://" + base64("aes-256-gcm:pw") + "@c.example:8388#Ss"));
        assertServer("", "example.com", 443, "trojan", parseShareLink("trojan://pass@example.com:443#Home"));
    }

    @Test
    public void unknownSchemesAndRejectedLinksGiveNull() {
        // An http URL is not a share-link scheme, so the parser returns null instead of throwing.
        assertNull(parseShareLink("http://example.com/sub"));
        // The parser rejects a vless link without a remark, and throws on a port that is no number.
        assertNull(parseShareLink("vless://id@b.example:8443?type=tcp"));
        assertNull(parseShareLink("vless://id@b.example:port?type=tcp#Vl"));
        // A trojan link with a non-numeric port also gives null.
        assertNull(parseShareLink("trojan://pw@d.example:port?sni=x#Tr"));
    }

    /**
     * Turns each rule into "tag [matches]", taking domain before ip; a rule with neither key
     * prints "null", as in the trailing "proxy null".
     */
    private static List<String> describe(List<Map> rules) {
        List<String> described = new ArrayList<>();
        for (Map rule : rules) {
            Object match = rule.containsKey("domain") ? rule.get("domain") : rule.get("ip");
            described.add(rule.get("outboundTag") + " " + (match instanceof Object[] ? Arrays.asList((Object[]) match) : match));
        }
        return described;
    }

    @Test
    public void routerJsonRulesLandInTheirRulesAndAnInvalidOneKeepsThem() {
        // Six rules, one for each type and method pair.
        V2rayConfigBuilder.routerJson = "[{\"type\":\"domain\",\"method\":\"proxy\",\"content\":\"p.example\"},"
                + "{\"type\":\"domain\",\"method\":\"direct\",\"content\":\"d.example\"},"
                + "{\"type\":\"domain\",\"method\":\"block\",\"content\":\"b.example\"},"
                + "{\"type\":\"ip\",\"method\":\"proxy\",\"content\":\"192.0.2.0/24\"},"
                + "{\"type\":\"ip\",\"method\":\"direct\",\"content\":\"198.51.100.0/24\"},"
                + "{\"type\":\"ip\",\"method\":\"block\",\"content\":\"203.0.113.0/24\"}]";
        List<Map> rules = (List<Map>) buildRoutingConfig().get("rules");
        // Expected order: a fixed direct rule for four addresses, the domain rules as proxy,
        // direct, block, the ip rules reversed as block, direct, proxy, then a final proxy rule
        // matching no domain or ip.
        assertEquals(Arrays.asList("direct [1.1.1.1, 1.0.0.1, 8.8.8.8, 8.8.4.4]", "proxy [p.example]",
                "direct [d.example]", "block [b.example]", "block [203.0.113.0/24]", "direct [198.51.100.0/24]",
                "proxy [192.0.2.0/24]", "proxy null"), describe(rules));

        // A rule without method or content is invalid, and the build returns the same rules as the
        // last good one.
        V2rayConfigBuilder.routerJson = "[{\"type\":\"domain\"}]";
        assertEquals(rules, buildRoutingConfig().get("rules"));
    }

    @Test
    public void bypassChinaShapesTheRouting() {
        // With the flag true, routing stays AsIs and holds two rules, the second matching ports
        // 0-65535, so it catches everything.
        V2rayConfigBuilder.setBypassChina(true);
        Map routing = buildRoutingConfig();
        assertEquals("AsIs", routing.get("domainStrategy"));
        List<Map> rules = (List<Map>) routing.get("rules");
        assertEquals(2, rules.size());
        assertEquals("0-65535", rules.get(1).get("port"));

        V2rayConfigBuilder.setBypassChina(false);
        routing = buildRoutingConfig();
        // With the flag false, the rules after the first send China sites, private IPs and China
        // IPs direct and other sites through the proxy.
        assertEquals("IPIfNonMatch", routing.get("domainStrategy"));
        rules = (List<Map>) routing.get("rules");
        assertEquals(Arrays.asList("direct [geosite:cn]", "direct [geoip:private]", "direct [geoip:cn]",
                "proxy [geosite:geolocation-!cn]"), describe(rules.subList(1, rules.size())));
    }
}
