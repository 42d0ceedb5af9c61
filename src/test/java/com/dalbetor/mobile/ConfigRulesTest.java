package com.dalbetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so the Android org.json classes behave as they do on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    /**
     * The endpoint port 9443 is what the VLESS test expects when its URI gives no port.
     */
    private static final VpnServer SERVER =
            new VpnServer("s1", "Node", "Germany", "DE", "Frankfurt", "edge.example.org:9443", null);

    /**
     * The factory output is parsed back into JSON so the tests check its structure rather than its
     * exact text.
     */
    private static JSONObject build(String profile, String sni, List<String> apps, List<String> domains) throws Exception {
        return new JSONObject(SingBoxConfigFactory.buildMobileConfig(profile, SERVER, sni, apps, domains));
    }

    /**
     * Throwing AssertionError fails the test and puts the whole config in the failure message.
     */
    private static JSONObject proxy(JSONObject root) throws Exception {
        JSONArray outbounds = root.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            if ("proxy".equals(outbounds.getJSONObject(i).optString("tag"))) {
                return outbounds.getJSONObject(i);
            }
        }
        throw new AssertionError("no proxy outbound in " + root);
    }

    /**
     * Returns the first rule that has the key, or null; the tests rely on null to assert that no
     * such rule exists.
     */
    private static JSONObject ruleWith(JSONArray rules, String key) throws Exception {
        for (int i = 0; i < rules.length(); i++) {
            if (rules.getJSONObject(i).has(key)) {
                return rules.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Each entry becomes "type/tag", so one string comparison checks order, types and renaming
     * together.
     */
    private static String tags(JSONArray outbounds) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject ob = outbounds.getJSONObject(i);
            out.append(ob.getString("type")).append('/').append(ob.getString("tag")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void jsonProfileKeepsCustomProxyOnlyTunInboundAndAppliesExclusionsAndDirectDomains() throws Exception {
        // The source profile has an experimental block, a mixed inbound and a tun inbound with its
        // own interface settings, and all of these must be dropped or replaced.
        String profile = "{\"experimental\":{\"cache_file\":{}},"
                + "\"inbounds\":[{\"type\":\"mixed\",\"tag\":\"mixed-in\",\"listen_port\":2080},"
                + "{\"type\":\"tun\",\"interface_name\":\"tun9\",\"inet4_address\":\"10.0.0.1/30\"}],"
                + "\"outbounds\":[{\"type\":\"selector\",\"tag\":\"select\"},"
                + "{\"type\":\"vmess\",\"tag\":\"my-exit\",\"server\":\"exit.example.org\",\"server_port\":8443,"
                + "\"uuid\":\"u-1\",\"tls\":{\"enabled\":true,\"server_name\":\"exit.example.org\"}}]}";
        // Both lists hold blank and space-padded entries, and the mask is mixed case.
        JSONObject root = build(profile, "VK.com",
                Arrays.asList("com.bank.app", "  ", " org.mail.app "),
                Arrays.asList("https://www.x.ru/path", "*.y.ru", " "));

        assertFalse(root.has("experimental"));
        JSONArray inbounds = root.getJSONArray("inbounds");
        assertEquals(1, inbounds.length());
        JSONObject tun = inbounds.getJSONObject(0);
        assertEquals("tun", tun.getString("type"));
        assertEquals("tun-in", tun.getString("tag"));
        assertFalse(tun.has("interface_name"));
        assertFalse(tun.has("inet4_address"));
        // The blank package is dropped and " org.mail.app " is trimmed.
        assertEquals("[\"com.bank.app\",\"org.mail.app\"]", tun.getJSONArray("exclude_package").toString());

        JSONArray outbounds = root.getJSONArray("outbounds");
        // The vmess outbound "my-exit" is renamed to "proxy", the selector keeps its place, and
        // direct and block are appended after it.
        assertEquals("selector/select vmess/proxy direct/direct block/block", tags(outbounds));
        JSONObject proxy = proxy(root);
        assertEquals("exit.example.org", proxy.getString("server"));
        assertEquals(8443, proxy.getInt("server_port"));
        assertEquals("u-1", proxy.getString("uuid"));
        JSONObject tls = proxy.getJSONObject("tls");
        // The mask replaces the profile's own server_name and is lowercased.
        assertEquals("vk.com", tls.getString("server_name"));

        JSONObject routeRule = ruleWith(root.getJSONObject("route").getJSONArray("rules"), "domain_suffix");
        // The URL is cut down to its host, "*." is stripped and the blank entry is skipped; the
        // same list feeds the DNS rule, so direct domains also resolve through dns-local.
        assertEquals("[\"www.x.ru\",\"y.ru\"]", routeRule.getJSONArray("domain_suffix").toString());
        assertEquals("direct", routeRule.getString("outbound"));
        JSONObject dnsRule = ruleWith(root.getJSONObject("dns").getJSONArray("rules"), "domain_suffix");
        assertEquals("[\"www.x.ru\",\"y.ru\"]", dnsRule.getJSONArray("domain_suffix").toString());
        assertEquals("dns-local", dnsRule.getString("server"));
    }

    @Test
    public void trojanUriBecomesProxyWithWsHostAndCertCheckOnlyWhenMaskIsRoutingHost() throws Exception {
        // "%40" in the user part must decode to '@' in the password.
        String uri = "trojan://p%40ss@front.example.org:8443?sni=front.example.org&type=ws&path=%2Fws#Name";
        JSONObject root = build(uri, "Vk.Com", null, null);
        JSONObject proxy = proxy(root);
        assertEquals("trojan", proxy.getString("type"));
        assertEquals("p@ss", proxy.getString("password"));
        // '+' stays literal rather than becoming a space, while "%3A" decodes to ':'.
        assertEquals("a+b:c", proxy(build("trojan://a+b%3Ac:x@front.example.org", "Vk.Com", null, null)).getString("password"));
        assertEquals("front.example.org", proxy.getString("server"));
        assertEquals(8443, proxy.getInt("server_port"));
        JSONObject transport = proxy.getJSONObject("transport");
        assertEquals("ws", transport.getString("type"));
        assertEquals("/ws", transport.getString("path"));
        // The ws Host header carries the URI's sni, while TLS server_name carries the mask.
        assertEquals("front.example.org", transport.getJSONObject("headers").getString("Host"));
        assertEquals("vk.com", proxy.getJSONObject("tls").getString("server_name"));
        // Certificate checking is off whenever the mask differs from the routing host.
        assertTrue(proxy.getJSONObject("tls").getBoolean("insecure"));
        assertFalse("no apps given", root.getJSONArray("inbounds").getJSONObject(0).has("exclude_package"));
        assertNull("no direct domains given", ruleWith(root.getJSONObject("route").getJSONArray("rules"), "domain_suffix"));
        assertNull(ruleWith(root.getJSONObject("dns").getJSONArray("rules"), "domain_suffix"));

        // Same URI, but the mask equals the sni host, so the certificate can be verified.
        JSONObject same = proxy(build(uri, "front.example.org", null, null)).getJSONObject("tls");
        assertEquals("front.example.org", same.getString("server_name"));
        assertFalse("mask equals routing host on a named server", same.getBoolean("insecure"));

        // With an IP literal as server, verification stays off even when the mask matches.
        JSONObject ipServer = proxy(build("trojan://pw@198.51.100.9:443?sni=front.example.org",
                "front.example.org", null, null)).getJSONObject("tls");
        assertTrue("a server given as IP is never verified", ipServer.getBoolean("insecure"));
    }

    @Test
    public void vlessUriTakesUuidAndPortFromSelectedServerWhenMissing() throws Exception {
        // With no port in the URI, the selected server's 9443 is used, and a null mask falls back
        // to DEFAULT_SNI.
        JSONObject proxy = proxy(build("vless://0f3c-uuid@vl.example.org?sni=vl.example.org", null, null, null));
        assertEquals("vless", proxy.getString("type"));
        assertEquals("0f3c-uuid", proxy.getString("uuid"));
        assertEquals("vl.example.org", proxy.getString("server"));
        assertEquals(9443, proxy.getInt("server_port"));
        assertEquals(TransportMaskPresets.DEFAULT_SNI, proxy.getJSONObject("tls").getString("server_name"));
    }

    @Test
    public void unusableProfilesAreRejected() throws Exception {
        // Each entry pairs a profile with the expected message prefix: an unsupported scheme, JSON
        // with only direct and selector outbounds, and a trojan URI with an empty user part.
        String[][] bad = {
                {"ss://YWVzOnB3@host.example.org:8388", "Unsupported profile format."},
                {"{\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"},{\"type\":\"selector\",\"tag\":\"s\"}]}",
                        "Profile has no Trojan/proxy outbound."},
                {"trojan://@host.example.org:443", "Trojan URI has no password."},
        };
        for (String[] profile : bad) {
            try {
                build(profile[0], null, null, null);
                fail("accepted: " + profile[0]);
            } catch (IllegalArgumentException e) {
                // A prefix match lets the message carry extra detail after the fixed text.
                assertTrue(e.getMessage(), e.getMessage().startsWith(profile[1]));
            }
        }
    }

    @Test
    public void nextAfterWalksChainUnknownRestartsLastRepeats() {
        List<String> chain = TransportMaskPresets.fallbackChain();
        // Every chain entry must map to the one after it.
        for (int i = 0; i + 1 < chain.size(); i++) {
            assertEquals(chain.get(i + 1), TransportMaskPresets.nextAfter(chain.get(i)));
        }
        String last = chain.get(chain.size() - 1);
        // The last entry repeats instead of wrapping around, and an unknown value restarts at the
        // head.
        assertEquals(last, TransportMaskPresets.nextAfter(last));
        assertEquals(chain.get(0), TransportMaskPresets.nextAfter("unknown.example.org"));
        // Input is trimmed and lowercased before lookup, so this matches the first entry.
        assertEquals(chain.get(1), TransportMaskPresets.nextAfter(" YANDEX.ru "));
    }

    @Test
    public void normalizeSniFallsBackFoldsPresetsAndLowercasesDottedValues() {
        String def = TransportMaskPresets.DEFAULT_SNI;
        assertEquals(def, TransportMaskPresets.normalizeSni(null));
        assertEquals(def, TransportMaskPresets.normalizeSni("   "));
        // A value without a dot is not taken as a hostname and falls back to the default.
        assertEquals(def, TransportMaskPresets.normalizeSni("intranet"));
        assertEquals("ozon.ru", TransportMaskPresets.normalizeSni(" OZON.RU "));
        assertEquals("cdn.example.org", TransportMaskPresets.normalizeSni("CDN.Example.ORG"));
    }
}
