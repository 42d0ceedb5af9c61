package com.dalbetor.mobile;

import org.json.JSONObject;

public final class VpnServer {
    public final String id;
    public final String name;
    public final String country;
    public final String countryCode;
    public final String city;
    public final String endpoint;
    public final String protocol;
    /**
     * The only mutable field; it starts as "checking" until a ping result replaces it.
     */
    public String livePing = "checking";

    public VpnServer(String id, String name, String country, String countryCode, String city, String endpoint, String protocol) {
        // Order matters: each normalizer uses fields set before it. The country code is derived
        // first, then country, city and name.
        this.id = safe(id, "server");
        this.endpoint = safe(endpoint, "");
        this.countryCode = normalizeCountryCode(countryCode, country, this.endpoint, name, city);
        this.country = normalizeCountry(country, this.countryCode, this.endpoint, name);
        this.city = normalizeCity(city, this.country, this.endpoint, name);
        this.name = normalizeName(name, this.city, this.country, this.endpoint);
        this.protocol = normalizeProtocol(protocol);
    }

    public String flagEmoji() {
        return flagEmoji(countryCode);
    }

    public String displayName() {
        return name;
    }

    public String locationLine() {
        return flagEmoji() + " " + shortTitle();
    }

    public String shortTitle() {
        if (!city.isEmpty() && !country.isEmpty()) {
            return city + ", " + country;
        }
        return displayName();
    }

    /**
     * Maps two letters A to Z onto regional indicator symbols. For example, "DE" gives
     * 'D'-'A'+0x1F1E6 = 0x1F1E9 and 0x1F1EA. Anything else falls back to a globe. "UN" passes the
     * range check and yields the pair for U and N.
     */
    private static String flagEmoji(String code) {
        if (code == null || code.length() != 2) {
            return "🌐";
        }
        int first = Character.codePointAt(code, 0) - 'A' + 0x1F1E6;
        int second = Character.codePointAt(code, 1) - 'A' + 0x1F1E6;
        if (first < 0x1F1E6 || first > 0x1F1FF || second < 0x1F1E6 || second > 0x1F1FF) {
            return "🌐";
        }
        return new String(Character.toChars(first)) + new String(Character.toChars(second));
    }

    /**
     * Returns the first key whose value is non-blank and not the text "null", trimmed; otherwise
     * "".
     */
    private static String first(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "");
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    public static VpnServer fromJson(JSONObject json) {
        // The key lists accept several spellings of each field. The earliest matching key wins.
        String endpoint = first(json, "Endpoint", "endpoint", "ServerEndpoint", "serverEndpoint", "address", "host", "server");
        String id = first(json, "Id", "id", "ProfileName", "profileName", "profileId", "profile_id", "DisplayName", "displayName", "name", "Name");
        String name = first(json, "EffectiveName", "effectiveName", "DisplayName", "displayName", "Name", "name", "title");
        String country = first(json, "Country", "country");
        String countryCode = first(json, "CountryCode", "countryCode", "country_code", "cc", "CountryBadge", "countryBadge");
        String city = first(json, "City", "city");
        String protocol = first(json, "ProtocolLabel", "protocolLabel", "Protocol", "protocol", "Tier", "tier", "type");
        return new VpnServer(id, name, country, countryCode, city, endpoint, protocol);
    }

    private static String normalizeCountryCode(String countryCode, String country, String endpoint, String name, String city) {
        // A valid two-letter code is used as given, uppercased. Otherwise the code is guessed from
        // substrings of the other fields; the first matching rule wins, and "UN" is the default.
        String code = safe(countryCode, "").toUpperCase();
        if (code.length() == 2 && code.matches("[A-Z]{2}")) {
            return code;
        }

        // Plain substring tests can match inside longer words; ".ru" anywhere, for example in the
        // endpoint, yields RU, and RU is checked first.
        String hay = (safe(country, "") + " " + safe(endpoint, "") + " " + safe(name, "") + " " + safe(city, "")).toLowerCase();
        if (hay.contains("russia") || hay.contains("moscow") || hay.contains("москва") ||
                hay.contains("россия") || hay.contains(".ru")) {
            return "RU";
        }
        if (hay.contains("germany") || hay.contains("frankfurt") || hay.contains("deutschland") ||
                hay.contains(".de")) {
            return "DE";
        }
        if (hay.contains("netherlands") || hay.contains("amsterdam") || hay.contains(".nl")) {
            return "NL";
        }
        if (hay.contains("finland") || hay.contains("helsinki") || hay.contains(".fi")) {
            return "FI";
        }
        if (hay.contains("poland") || hay.contains("warsaw") || hay.contains(".pl")) {
            return "PL";
        }
        if (hay.contains("france") || hay.contains("paris") || hay.contains(".fr")) {
            return "FR";
        }
        if (hay.contains("united states") || hay.contains("usa") || hay.contains("new york") || hay.contains(".us")) {
            return "US";
        }
        if (hay.contains("united kingdom") || hay.contains("london") || hay.contains(".uk")) {
            return "GB";
        }
        if (hay.contains("turkey") || hay.contains("istanbul") || hay.contains(".tr")) {
            return "TR";
        }
        if (hay.contains("singapore") || hay.contains(".sg")) {
            return "SG";
        }
        return "UN";
    }

    private static String normalizeCountry(String country, String countryCode, String endpoint, String name) {
        String value = safe(country, "");
        // The placeholder "proxy" counts as missing. The country is then taken from the code, and
        // "Global" covers "UN" and any code without a case.
        if (!value.isEmpty() && !value.equalsIgnoreCase("proxy")) {
            return value;
        }
        switch (countryCode) {
            case "RU": return "Russia";
            case "DE": return "Germany";
            case "NL": return "Netherlands";
            case "FI": return "Finland";
            case "PL": return "Poland";
            case "FR": return "France";
            case "US": return "United States";
            case "GB": return "United Kingdom";
            case "TR": return "Turkey";
            case "SG": return "Singapore";
            default: return "Global";
        }
    }

    private static String normalizeCity(String city, String country, String endpoint, String name) {
        String value = safe(city, "");
        if (!value.isEmpty() && !value.equalsIgnoreCase("proxy")) {
            return value;
        }
        // Only endpoint and name are searched here; the country argument is not used.
        String hay = (safe(endpoint, "") + " " + safe(name, "")).toLowerCase();
        if (hay.contains("moscow") || hay.contains("москва")) {
            return "Moscow";
        }
        if (hay.contains("frankfurt")) {
            return "Frankfurt";
        }
        if (hay.contains("amsterdam")) {
            return "Amsterdam";
        }
        if (hay.contains("helsinki")) {
            return "Helsinki";
        }
        if (hay.contains("warsaw")) {
            return "Warsaw";
        }
        if (hay.contains("paris")) {
            return "Paris";
        }
        if (hay.contains("london")) {
            return "London";
        }
        if (hay.contains("new-york") || hay.contains("new york")) {
            return "New York";
        }
        if (hay.contains("istanbul")) {
            return "Istanbul";
        }
        if (hay.contains("singapore")) {
            return "Singapore";
        }
        return "";
    }

    private static String normalizeName(String name, String city, String country, String endpoint) {
        String value = safe(name, "");
        if (value.equalsIgnoreCase("proxy") || value.equalsIgnoreCase("proxy, Trojan proxy")
                || value.equalsIgnoreCase("proxy, Trojan")) {
            value = "";
        }
        // When city and country are both known, they replace any given name.
        if (!city.isEmpty() && !country.isEmpty()) {
            return city + ", " + country;
        }
        if (!value.isEmpty()) {
            return value;
        }
        // The last fallback is the endpoint, then a fixed label when the endpoint is empty.
        return endpoint.isEmpty() ? "Northgate server" : endpoint;
    }

    private static String normalizeProtocol(String protocol) {
        // A missing protocol defaults to "sing-box trojan"; the placeholder "proxy" becomes
        // "Trojan".
        String value = safe(protocol, "sing-box trojan");
        if (value.equalsIgnoreCase("proxy")) {
            return "Trojan";
        }
        return value;
    }

    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
