package com.dalbetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

    private static VpnServer server(String json) throws Exception {
        return VpnServer.fromJson(new JSONObject(json));
    }

    @Test
    public void fromJsonReadsAlternateKeysAndGuessesMissingLocation() throws Exception {
        // "proxy" and the string "null" count as missing, so the location is guessed from
        // "frankfurt" in the endpoint host and the name becomes "City, Country".
        VpnServer guessed = server("{\"serverEndpoint\":\"node.frankfurt.example:443\",\"profileName\":\"p1\","
                + "\"name\":\"proxy\",\"country\":\"proxy\",\"city\":\"proxy\",\"countryCode\":\"null\"}");
        assertEquals("node.frankfurt.example:443", guessed.endpoint);
        assertEquals("p1", guessed.id);
        assertEquals("DE", guessed.countryCode);
        assertEquals("Germany", guessed.country);
        assertEquals("Frankfurt", guessed.city);
        assertEquals("Frankfurt, Germany", guessed.name);
        assertEquals("sing-box trojan", guessed.protocol);
        // Regional indicator symbols D and E form the flag.
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", guessed.flagEmoji());

        // A .ru host implies Russia with no city; the "proxy" display name falls back to the
        // endpoint.
        VpnServer ru = server("{\"address\":\"vpn.example.ru:443\",\"displayName\":\"proxy, Trojan\",\"type\":\"proxy\"}");
        assertEquals("RU", ru.countryCode);
        assertEquals("Russia", ru.country);
        assertEquals("", ru.city);
        assertEquals("placeholder name falls back to the endpoint", "vpn.example.ru:443", ru.name);
        assertEquals("Trojan", ru.protocol);

        // An IP host gives no country, so "UN"/"Global" is used, and the id defaults to "server".
        VpnServer unknown = server("{\"host\":\"198.51.100.7\",\"title\":\"My node\"}");
        assertEquals("UN", unknown.countryCode);
        assertEquals("Global", unknown.country);
        assertEquals("server", unknown.id);
        assertEquals("My node", unknown.name);
        // Even an empty object gets a fixed fallback name.
        assertEquals("Northgate server", server("{}").name);
    }

    @Test
    public void fromJsonPrefersEarliestKeyAndGivenValues() throws Exception {
        // Capitalised keys are read first; the "null" value of "Id" is skipped in favour of "id".
        VpnServer s = server("{\"Endpoint\":\"a.example:1\",\"endpoint\":\"b.example:2\",\"Id\":\"null\",\"id\":\"n-7\","
                + "\"CountryCode\":\"nl\",\"Country\":\"Holland\",\"City\":\"Rotterdam\",\"Name\":\"Given\","
                + "\"Protocol\":\"VLESS\",\"protocol\":\"other\"}");
        assertEquals("a.example:1", s.endpoint);
        assertEquals("n-7", s.id);
        // The country code is uppercased.
        assertEquals("NL", s.countryCode);
        assertEquals("Holland", s.country);
        assertEquals("city and country replace the given name", "Rotterdam, Holland", s.name);
        assertEquals("VLESS", s.protocol);
    }

    @Test
    public void versionComparisonIsNumericPerPart() {
        // Parts compare as numbers, so 1.10 is newer than 1.9; missing trailing parts count as
        // zero; a blank or null remote is never newer.
        assertTrue(AppVersionComparer.isRemoteNewer("1.46", "1.47"));
        assertFalse(AppVersionComparer.isRemoteNewer("1.47", "1.46"));
        assertTrue(AppVersionComparer.isRemoteNewer("1.9", "1.10"));
        assertEquals(0, AppVersionComparer.compare("1.2", "1.2.0"));
        assertFalse(AppVersionComparer.isRemoteNewer("1.2.0", "1.2"));
        assertFalse(AppVersionComparer.isRemoteNewer("1.46", "  "));
        assertFalse(AppVersionComparer.isRemoteNewer("1.46", null));
    }
}
