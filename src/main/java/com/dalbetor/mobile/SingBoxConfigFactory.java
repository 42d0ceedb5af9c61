package com.dalbetor.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds sing-box client configs for Android TUN mode from a sing-box JSON,
 * trojan:// or vless:// profile.
 */
public final class SingBoxConfigFactory {

    /**
     * Routing host used when neither the TLS server_name nor the server is a usable hostname, and
     * the host extractHost returns for any endpoint containing the pool name.
     */
    private static final String HUB_CONNECT_DOMAIN = "vpnhub.example";
    /**
     * Replaces the outbound server in applyMobileTransport when that server ends with the pool
     * suffix.
     */
    private static final String HUB_PUBLIC_IP = "203.0.113.172";
    private static final String CHILD_PUBLIC_IP = "203.0.113.63";
    /**
     * Shared by the minimal config and normalizeAndroidTunInbound, so both paths produce the same
     * MTU.
     */
    private static final int TUN_MTU = 1380;
    /**
     * Written into the proxy's TLS block as fragment_fallback_delay on every build.
     */
    private static final String FRAGMENT_FALLBACK_DELAY = "800ms";

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private SingBoxConfigFactory() {
    }

    /**
     * Принимает:
     * 1) полный sing-box JSON;
     * 2) стандартную trojan:// URI;
     * 3) стандартную vless:// URI.
     *
     * Возвращает sing-box JSON для Android VpnService.
     */
    public static String buildMobileConfig(String profileData, VpnServer selectedServer) throws JSONException {
        // Delegates with a fixed default SNI, which is normalized like any caller-supplied value.
        return buildMobileConfig(profileData, selectedServer, "yandex.ru");
    }

    public static String buildMobileConfig(String profileData, VpnServer selectedServer, String sni) throws JSONException {
        // Null exclusion and direct-domain lists mean no exclude_package entry and no user
        // direct-domain rules in DNS or route.
        return buildMobileConfig(profileData, selectedServer, sni, null, null);
    }

    /**
     * @param excludedPackages Android package names that must bypass VPN.
     * @param directDomains domains routed directly, outside the VPN.
     */
    public static String buildMobileConfig(
            String profileData,
            VpnServer selectedServer,
            String sni,
            List<String> excludedPackages,
            List<String> directDomains
    ) throws JSONException {
        // Null input becomes the empty string, which matches no branch and ends in
        // IllegalArgumentException. Trimming lets leading whitespace come before "{". The scheme
        // checks ignore case, but the JSON check needs a literal "{", so a top-level JSON array is
        // rejected.
        String profile = profileData == null ? "" : profileData.trim();
        JSONObject root;

        if (profile.startsWith("{")) {
            // Malformed JSON throws JSONException here. Sections that patchForMobile does not
            // rebuild are kept from the profile.
            root = new JSONObject(profile);
        } else if (profile.toLowerCase().startsWith("trojan://")) {
            root = fromTrojanUri(profile, selectedServer);
        } else if (profile.toLowerCase().startsWith("vless://")) {
            root = fromVlessUri(profile, selectedServer);
        } else {
            throw new IllegalArgumentException("Unsupported profile format. Need trojan://, vless:// or sing-box JSON.");
        }

        // The SNI is normalized before patching and is later written as the proxy's TLS
        // server_name, replacing any SNI that came from the URI or JSON.
        patchForMobile(root, selectedServer, TransportMaskPresets.normalizeSni(sni), excludedPackages, directDomains);
        // Pretty-printed with a two-space indent.
        return root.toString(2);
    }

    private static JSONObject fromTrojanUri(String uriText, VpnServer selectedServer) throws JSONException {
        URI uri = URI.create(uriText);
        // The raw user info keeps its percent escapes, so the ':' cut below works on the undecoded
        // text.
        String password = uri.getRawUserInfo() == null ? "" : uri.getRawUserInfo();
        // Keep only the part before ':' as the password. It is cut before decoding, so an encoded
        // ':' stays in it, and a '+' stays a plus.
        int colon = password.indexOf(':');
        if (colon >= 0) {
            password = password.substring(0, colon);
        }
        // URLDecoder turns '+' into a space, so it is escaped first. For example, "p+q%21" becomes
        // "p%2Bq%21" and decodes to "p+q!".
        password = urlDecode(password.replace("+", "%2B"));
        // A blank password is rejected, but a non-blank one is kept with its surrounding spaces.
        if (password.trim().isEmpty()) {
            throw new IllegalArgumentException("Trojan URI has no password.");
        }

        // When the URI has no parseable host, the selected server's endpoint is used, so
        // selectedServer must be non-null on this path.
        String host = uri.getHost();
        if (host == null || host.trim().isEmpty()) {
            host = extractHost(selectedServer.endpoint);
        }

        // URI.getPort returns -1 when no port is given. The port then comes from the endpoint, and
        // 443 is used if the endpoint has none either. For example, endpoint "h.example:8443"
        // gives 8443.
        int port = uri.getPort() > 0 ? uri.getPort() : extractPort(selectedServer.endpoint, 443);
        Map<String, String> query = parseQuery(uri.getRawQuery());

        JSONObject outbound = new JSONObject();
        outbound.put("type", "trojan");
        outbound.put("tag", "proxy");
        outbound.put("server", host);
        outbound.put("server_port", port);
        outbound.put("password", password);
        outbound.put("network", "tcp");

        JSONObject tls = new JSONObject();
        tls.put("enabled", true);
        // Aliases are tried in this order. "host" is also a WebSocket Host alias below, so a query
        // with only host=cdn.example sets both the SNI and the ws Host header.
        String sni = first(query, "sni", "peer", "host", "serverName", "server_name");
        if (sni == null || sni.trim().isEmpty()) {
            // An IP literal gets no server_name, and an empty SNI leaves the key out.
            sni = isIp(host) ? "" : host;
        }
        if (!sni.isEmpty()) {
            tls.put("server_name", sni);
        }
        // Only "1", "true" and "yes" turn certificate checks off.
        String insecure = first(query, "allowInsecure", "allow_insecure", "insecure", "skip-cert-verify");
        if (truthy(insecure)) {
            tls.put("insecure", true);
        }
        // Entries are split on commas and trimmed, and empty ones are dropped, so "h2, ,http/1.1"
        // gives ["h2","http/1.1"]. If every entry is blank, no alpn key is written.
        String alpn = first(query, "alpn");
        if (alpn != null && !alpn.trim().isEmpty()) {
            JSONArray alpnArray = new JSONArray();
            for (String value : alpn.split(",")) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) {
                    alpnArray.put(trimmed);
                }
            }
            if (alpnArray.length() > 0) {
                tls.put("alpn", alpnArray);
            }
        }
        outbound.put("tls", tls);

        // Only ws is recognized. Any other transport value leaves no transport object, so the
        // outbound stays plain TCP.
        String type = first(query, "type", "network", "transport");
        if (type != null && type.equalsIgnoreCase("ws")) {
            JSONObject transport = new JSONObject();
            transport.put("type", "ws");
            String path = first(query, "path", "wsPath");
            if (path != null && !path.trim().isEmpty()) {
                transport.put("path", path);
            }
            String wsHost = first(query, "host", "wsHost");
            if (wsHost != null && !wsHost.trim().isEmpty()) {
                JSONObject headers = new JSONObject();
                headers.put("Host", wsHost);
                transport.put("headers", headers);
            }
            outbound.put("transport", transport);
        }

        return minimalMobileConfigFromProxy(outbound);
    }

    /**
     * Unlike the trojan parser, the whole user info is decoded with no ':' cut and no '+'
     * escaping, so a '+' becomes a space, and the result is trimmed. No alpn and no network key
     * are set.
     */
    private static JSONObject fromVlessUri(String uriText, VpnServer selectedServer) throws JSONException {
        URI uri = URI.create(uriText);
        String uuid = urlDecode(uri.getRawUserInfo() == null ? "" : uri.getRawUserInfo()).trim();
        if (uuid.isEmpty()) {
            throw new IllegalArgumentException("VLESS URI has no UUID.");
        }
        String host = uri.getHost();
        if (host == null || host.trim().isEmpty()) {
            host = extractHost(selectedServer.endpoint);
        }
        // Same port fallback as the trojan path: the URI port first, then the endpoint port, then
        // 443.
        int port = uri.getPort() > 0 ? uri.getPort() : extractPort(selectedServer.endpoint, 443);
        Map<String, String> query = parseQuery(uri.getRawQuery());

        JSONObject outbound = new JSONObject();
        outbound.put("type", "vless");
        outbound.put("tag", "proxy");
        outbound.put("server", host);
        outbound.put("server_port", port);
        outbound.put("uuid", uuid);

        JSONObject tls = new JSONObject();
        tls.put("enabled", true);
        String sni = first(query, "sni", "peer", "host", "serverName", "server_name");
        if (sni == null || sni.trim().isEmpty()) {
            sni = isIp(host) ? "" : host;
        }
        if (!sni.isEmpty()) {
            tls.put("server_name", sni);
        }
        String insecure = first(query, "allowInsecure", "allow_insecure", "insecure", "skip-cert-verify");
        if (truthy(insecure)) {
            tls.put("insecure", true);
        }
        outbound.put("tls", tls);

        // The ws handling matches the trojan parser. The Host header set here is later overwritten
        // in applyMobileTransport.
        String type = first(query, "type", "network", "transport");
        if (type != null && type.equalsIgnoreCase("ws")) {
            JSONObject transport = new JSONObject();
            transport.put("type", "ws");
            String path = first(query, "path", "wsPath");
            if (path != null && !path.trim().isEmpty()) {
                transport.put("path", path);
            }
            String wsHost = first(query, "host", "wsHost");
            if (wsHost != null && !wsHost.trim().isEmpty()) {
                JSONObject headers = new JSONObject();
                headers.put("Host", wsHost);
                transport.put("headers", headers);
            }
            outbound.put("transport", transport);
        }

        return minimalMobileConfigFromProxy(outbound);
    }

    /**
     * Supplies the skeleton that patchForMobile expects: a log, one TUN inbound, proxy, direct and
     * block outbounds, a route and an empty dns. patchForMobile rewrites most of these, so this
     * mainly guarantees the shape.
     */
    private static JSONObject minimalMobileConfigFromProxy(JSONObject proxyOutbound) throws JSONException {
        JSONObject root = new JSONObject();

        JSONObject log = new JSONObject();
        log.put("level", "info");
        log.put("timestamp", true);
        root.put("log", log);

        JSONArray inbounds = new JSONArray();
        JSONObject tun = new JSONObject();
        tun.put("type", "tun");
        tun.put("tag", "tun-in");
        // The same /30 address that normalizeAndroidTunInbound writes.
        tun.put("address", new JSONArray().put("172.19.0.1/30"));
        tun.put("mtu", TUN_MTU);
        tun.put("auto_route", true);
        tun.put("strict_route", false);
        tun.put("endpoint_independent_nat", true);
        tun.put("stack", "system");
        inbounds.put(tun);
        root.put("inbounds", inbounds);

        JSONArray outbounds = new JSONArray();
        outbounds.put(proxyOutbound);
        // These tags already exist, so the ensureOutbound calls in patchForMobile add nothing for
        // URI profiles.
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        outbounds.put(new JSONObject().put("type", "block").put("tag", "block"));
        root.put("outbounds", outbounds);

        // Replaced in full by buildMobileRoute during patching.
        root.put("route", new JSONObject()
                .put("auto_detect_interface", true)
                .put("default_domain_resolver", "dns-local")
                .put("final", "proxy"));

        // Empty DNS section; patchForMobile builds the real one.
        root.put("dns", new JSONObject());
        return root;
    }

    /**
     * The order matters. The proxy tag must be settled before the existence check and before
     * normalizeMobileProxyOutbound looks it up, and the DNS and route sections point to the direct
     * and proxy tags, so those outbounds must exist first.
     */
    private static void patchForMobile(
            JSONObject root,
            VpnServer selectedServer,
            String sni,
            List<String> excludedPackages,
            List<String> directDomains
    ) throws JSONException {
        // Together with the later removal of "mobile", this drops keys the mobile config does not
        // carry over from the profile.
        root.remove("experimental");

        JSONObject log = root.optJSONObject("log");
        if (log == null) {
            log = new JSONObject();
            root.put("log", log);
        }
        log.put("level", "info");
        log.put("timestamp", true);

        // A missing inbounds array just means a TUN inbound is built from scratch.
        JSONArray inbounds = root.optJSONArray("inbounds");
        if (inbounds == null) {
            inbounds = new JSONArray();
        }

        // The first inbound matched by type or tag is reused, so its other keys survive
        // normalization. Without one, a fresh object is filled entirely by
        // normalizeAndroidTunInbound.
        JSONObject tun = findTunInbound(inbounds);
        if (tun == null) {
            tun = new JSONObject();
        }
        normalizeAndroidTunInbound(tun, excludedPackages);

        // Keep only the TUN inbound.
        inbounds = new JSONArray().put(tun);
        root.put("inbounds", inbounds);

        // An existing array is changed in place by the calls below, so it is put back into root
        // only when it is newly created.
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null) {
            outbounds = new JSONArray();
            root.put("outbounds", outbounds);
        }
        // The DNS detour and the route rules send traffic to "direct", so that outbound must
        // exist. "block" is added alongside it.
        ensureOutbound(outbounds, "direct", "direct");
        ensureOutbound(outbounds, "block", "block");
        // If no outbound is tagged proxy yet, the first one of a real protocol type is retagged.
        normalizeProxyOutboundTag(outbounds);

        // This fails when every outbound is a utility type or none is a JSON object.
        if (!hasTaggedObject(outbounds, "proxy")) {
            throw new IllegalArgumentException("Profile has no Trojan/proxy outbound. Use the provider's *-TRJ-CLIENT.json config.");
        }

        // A null server gives an empty host instead of calling extractHost. The host is passed on
        // and written to the debug log.
        String endpointHost = selectedServer == null ? "" : extractHost(selectedServer.endpoint);
        normalizeMobileProxyOutbound(outbounds, endpointHost, sni);

        // Only the addresses of the old dns-local and dns-remote servers are taken from the
        // profile's DNS. Everything else in it is replaced.
        root.put("dns", buildMobileDns(root.optJSONObject("dns"), endpointHost, directDomains));
        root.put("route", buildMobileRoute(endpointHost, sni, directDomains));
        root.remove("mobile");

        DebugLog.add("patchForMobile endpoint=" + endpointHost + " outbounds=" + outbounds.length());
    }

    private static void normalizeAndroidTunInbound(JSONObject tun, List<String> excludedPackages) throws JSONException {
        // Keys are overwritten, and older address fields are removed so that "address" is the only
        // source of the TUN address.
        tun.put("type", "tun");
        tun.put("tag", "tun-in");
        tun.remove("interface_name");
        tun.remove("inet4_address");
        tun.remove("inet6_address");
        tun.put("address", new JSONArray().put("172.19.0.1/30"));
        tun.put("mtu", TUN_MTU);
        tun.put("auto_route", true);
        tun.put("strict_route", false);
        tun.put("stack", "system");
        tun.put("endpoint_independent_nat", true);

        // Listed apps bypass the VPN.
        if (excludedPackages != null && !excludedPackages.isEmpty()) {
            // Entries are trimmed and blank ones skipped. If none remain, any exclude_package
            // already in the profile's TUN inbound is left as it was.
            JSONArray exclude = new JSONArray();
            for (String pkg : excludedPackages) {
                if (pkg != null && !pkg.trim().isEmpty()) {
                    exclude.put(pkg.trim());
                }
            }
            if (exclude.length() > 0) {
                tun.put("exclude_package", exclude);
            }
        }
    }

    private static void normalizeMobileProxyOutbound(JSONArray outbounds, String endpointHost, String selectedSni) throws JSONException {
        // Only the first object tagged proxy, matched ignoring case, is adjusted, because the loop
        // returns after it.
        for (int i = 0; i < outbounds.length(); i++) {
            Object item = outbounds.get(i);
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject outbound = (JSONObject) item;
            if (!"proxy".equalsIgnoreCase(outbound.optString("tag", ""))) {
                continue;
            }

            // Trojan without transport: set the TCP network explicitly.
            if ("trojan".equalsIgnoreCase(outbound.optString("type", "")) && !outbound.has("transport")) {
                outbound.put("network", "tcp");
            }

            applyMobileTransport(outbound, endpointHost, selectedSni);
            return;
        }
    }

    /**
     * A missing TLS block is created as enabled, so the proxy always ends up on TLS.
     */
    private static void applyMobileTransport(JSONObject outbound, String endpointHost, String selectedSni) throws JSONException {
        JSONObject tls = outbound.optJSONObject("tls");
        if (tls == null) {
            tls = new JSONObject();
            tls.put("enabled", true);
            outbound.put("tls", tls);
        }

        // This must run before server_name is overwritten, because resolveRoutingHost reads the
        // profile's original server_name.
        String host = resolveRoutingHost(tls, outbound);

        String sni = TransportMaskPresets.normalizeSni(selectedSni);

        // SNI = выбранная маска. Routing host идёт в заголовок Host для ws.
        tls.put("server_name", sni);

        // DPI / fingerprint мимикрия
        tls.put("fragment", true);
        // The fragment settings and the uTLS fingerprint are forced on every proxy.
        tls.put("record_fragment", true);
        tls.put("fragment_fallback_delay", FRAGMENT_FALLBACK_DELAY);
        // An existing utls object is reused, so extra keys in it survive and only enabled and
        // fingerprint are overwritten.
        JSONObject utls = tls.optJSONObject("utls");
        if (utls == null) {
            utls = new JSONObject();
        }
        utls.put("enabled", true);
        utls.put("fingerprint", "android");
        tls.put("utls", utls);

        // Сертификат проверяется только если SNI совпадает с routing host и сервер задан не IP.
        boolean validForSni = sni.equalsIgnoreCase(host);
        String serverHost = outbound.optString("server", "").trim();
        // A pool host is swapped for the hub IP before the IP check, so such a server always
        // counts as an IP and ends with insecure set to true.
        if (isLegacyPoolHost(serverHost)) {
            outbound.put("server", HUB_PUBLIC_IP);
        }
        boolean serverIsIp = isIp(outbound.optString("server", serverHost));
        tls.put("insecure", !validForSni || serverIsIp);
        outbound.put("connect_timeout", "30s");
        outbound.put("domain_strategy", "prefer_ipv4");

        // Multiplexing is stripped from the proxy even when the profile enabled it.
        outbound.remove("multiplex");

        JSONObject transport = outbound.optJSONObject("transport");
        // For ws only, early data goes in the Sec-WebSocket-Protocol header, and the Host header
        // is set to the routing host, replacing any value from the URI.
        if (transport != null && "ws".equalsIgnoreCase(transport.optString("type", ""))) {
            transport.put("max_early_data", 2048);
            transport.put("early_data_header_name", "Sec-WebSocket-Protocol");
            JSONObject headers = transport.optJSONObject("headers");
            if (headers == null) {
                headers = new JSONObject();
                transport.put("headers", headers);
            }
            headers.put("Host", host);
        }
    }

    /**
     * The profile's own server_name wins, then the server, and each is skipped if blank, an IP or
     * containing the pool name. For example, server_name "" with server "pool.vpnhub.example"
     * falls through to the hub domain.
     */
    private static String resolveRoutingHost(JSONObject tls, JSONObject outbound) {
        String serverName = tls.optString("server_name", "").trim();
        if (!serverName.isEmpty() && !isIp(serverName) && !serverName.toLowerCase().contains("pool.vpnhub.example")) {
            return serverName;
        }
        String server = outbound.optString("server", "").trim();
        if (!server.isEmpty() && !isIp(server) && !server.toLowerCase().contains("pool.vpnhub.example")) {
            return server;
        }
        return HUB_CONNECT_DOMAIN;
    }

    /**
     * "[::1]:443" gives "::1", "h.example:443" gives "h.example", and "h.example" is returned
     * unchanged. Null gives "". Because the cut needs a colon after the first character, ":443" is
     * returned as is.
     */
    public static String extractHost(String endpoint) {
        if (endpoint == null) {
            return "";
        }
        String e = endpoint.trim();
        if (e.startsWith("[") && e.contains("]")) {
            return e.substring(1, e.indexOf(']'));
        }
        int idx = e.lastIndexOf(':');
        String host = idx > 0 ? e.substring(0, idx) : e;
        // Проброс: legacy pool alias → физический hub (маска SNI задаётся в applyMobileTransport).
        if (host.toLowerCase().contains("pool.vpnhub.example")) {
            return HUB_CONNECT_DOMAIN;
        }
        return host;
    }

    /**
     * This is a suffix match, while extractHost and resolveRoutingHost match the pool name
     * anywhere in the host.
     */
    private static boolean isLegacyPoolHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.trim().toLowerCase();
        return h.endsWith(".pool.vpnhub.example");
    }

    private static boolean isIp(String host) {
        if (host == null) {
            return false;
        }
        String value = host.trim();
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        return value.matches("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$") || (value.contains(":") && value.matches("^[0-9a-fA-F:.]+$"));
    }

    /**
     * "[::1]:8443" gives 8443, while "[::1]" and "[::1]:" give the fallback. "h.example:x" fails
     * to parse and also gives the fallback, as do null and a string with no colon after the first
     * character.
     */
    public static int extractPort(String endpoint, int fallback) {
        if (endpoint == null) {
            return fallback;
        }
        String e = endpoint.trim();
        if (e.startsWith("[") && e.contains("]")) {
            int idx = e.indexOf(']');
            if (idx + 2 < e.length() && e.charAt(idx + 1) == ':') {
                try {
                    return Integer.parseInt(e.substring(idx + 2));
                } catch (Exception ignored) {
                    return fallback;
                }
            }
            return fallback;
        }
        int idx = e.lastIndexOf(':');
        if (idx > 0) {
            try {
                return Integer.parseInt(e.substring(idx + 1));
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Pairs are split on '&', and both keys and values are decoded. A part without '=' maps to "".
     * For a duplicate key the last value wins.
     */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.trim().isEmpty()) {
            return out;
        }
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            out.put(urlDecode(kv[0]), kv.length > 1 ? urlDecode(kv[1]) : "");
        }
        return out;
    }

    /**
     * Returns the trimmed value of the first key that has a non-blank value, or null when none has
     * one.
     */
    private static String first(Map<String, String> query, String... keys) {
        for (String key : keys) {
            String value = query.get(key);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * The check is exact apart from case, so "on" or "2" count as false. Values coming from first
     * are already trimmed.
     */
    private static boolean truthy(String value) {
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
    }

    private static String urlDecode(String value) {
        // Null becomes "". A malformed percent escape makes URLDecoder throw
        // IllegalArgumentException.
        return URLDecoder.decode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static JSONObject findTunInbound(JSONArray inbounds) throws JSONException {
        for (int i = 0; i < inbounds.length(); i++) {
            Object item = inbounds.get(i);
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject inbound = (JSONObject) item;
            String type = inbound.optString("type", "");
            String tag = inbound.optString("tag", "");
            // Either a tun type or the tun-in tag is enough, so a differently typed inbound tagged
            // tun-in is picked up and then retyped to tun.
            if ("tun".equalsIgnoreCase(type) || "tun-in".equalsIgnoreCase(tag)) {
                return inbound;
            }
        }
        return null;
    }

    /**
     * Tags match ignoring case, and a missing outbound is appended at the end of the array.
     */
    private static void ensureOutbound(JSONArray outbounds, String tag, String type) throws JSONException {
        if (!hasTaggedObject(outbounds, tag)) {
            outbounds.put(new JSONObject().put("type", type).put("tag", tag));
        }
    }

    /**
     * For example, with outbounds [selector, direct, vless "main"], the vless entry is retagged
     * proxy. Utility and untyped outbounds are never retagged.
     */
    private static void normalizeProxyOutboundTag(JSONArray outbounds) throws JSONException {
        if (hasTaggedObject(outbounds, "proxy")) {
            return;
        }
        for (int i = 0; i < outbounds.length(); i++) {
            Object item = outbounds.get(i);
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject outbound = (JSONObject) item;
            String type = outbound.optString("type", "").trim().toLowerCase();
            if (type.isEmpty()
                    || type.equals("direct")
                    || type.equals("block")
                    || type.equals("dns")
                    || type.equals("selector")
                    || type.equals("urltest")
                    || type.equals("url-test")
                    || type.equals("fallback")) {
                continue;
            }
            outbound.put("tag", "proxy");
            return;
        }
    }

    /**
     * Non-object entries are skipped, and tags match ignoring case.
     */
    private static boolean hasTaggedObject(JSONArray array, String tag) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject object = (JSONObject) item;
            if (tag.equalsIgnoreCase(object.optString("tag", ""))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject buildMobileDns(JSONObject originalDns, String endpointHost, List<String> directDomains) throws JSONException {
        // Keep the user's/provider DNS addresses where possible, but enforce this order:
        // local DNS is only for direct domains; everything else goes through remote DNS over VPN.
        String dnsLocalAddress = findDnsServerAddress(originalDns, "dns-local", "195.208.4.1");
        // The fixed local address replaces a missing or blank address and the keyword "local".
        if (dnsLocalAddress == null || dnsLocalAddress.trim().isEmpty() || "local".equalsIgnoreCase(dnsLocalAddress.trim())) {
            dnsLocalAddress = "195.208.4.1";
        }
        String dnsRemoteAddress = findDnsServerAddress(originalDns, "dns-remote", "tls://1.1.1.1");

        JSONObject dns = new JSONObject();
        JSONArray servers = new JSONArray();
        servers.put(new JSONObject()
                .put("tag", "dns-local")
                .put("address", dnsLocalAddress)
                .put("strategy", "ipv4_only")
                .put("detour", "direct"));
        servers.put(new JSONObject()
                .put("tag", "dns-remote")
                .put("address", dnsRemoteAddress)
                .put("strategy", "ipv4_only")
                .put("detour", "proxy"));
        servers.put(new JSONObject()
                .put("tag", "dns-block")
                .put("address", "rcode://success"));
        dns.put("servers", servers);

        JSONArray rules = new JSONArray();
        JSONArray directDomainArray = toDomainArray(directDomains);
        // User direct domains come first so they resolve locally before the catch-all rule sends
        // every TUN query to the remote server.
        if (directDomainArray.length() > 0) {
            rules.put(new JSONObject()
                    .put("domain_suffix", directDomainArray)
                    .put("server", "dns-local"));
        }
        rules.put(new JSONObject()
                .put("inbound", new JSONArray().put("tun-in"))
                .put("server", "dns-remote"));
        dns.put("rules", rules);
        dns.put("final", "dns-remote");
        return dns;
    }

    private static String findDnsServerAddress(JSONObject dns, String tag, String fallback) {
        if (dns == null) {
            return fallback;
        }
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) {
            return fallback;
        }
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.optJSONObject(i);
            if (s == null || !tag.equalsIgnoreCase(s.optString("tag", ""))) {
                continue;
            }
            String address = s.optString("address", "").trim();
            if (!address.isEmpty()) {
                return address;
            }
            String type = s.optString("type", "").trim().toLowerCase();
            String server = s.optString("server", "").trim();
            if (!server.isEmpty()) {
                if ("tls".equals(type)) {
                    return "tls://" + server;
                }
                if ("https".equals(type)) {
                    return "https://" + server + "/dns-query";
                }
                return server;
            }
        }
        return fallback;
    }

    /**
     * Rules apply in order. Sniffing comes first so the domain rules can match sniffed names. DNS
     * is hijacked next, then user suffixes, built-in domains, CIDRs and private IPs go direct.
     * ICMP and everything else from tun-in go to the proxy, with proxy also as the final fallback.
     */
    private static JSONObject buildMobileRoute(String endpointHost, String sni, List<String> directDomains) throws JSONException {
        JSONObject route = new JSONObject();
        route.put("auto_detect_interface", true);
        route.put("default_domain_resolver", "dns-local");
        route.put("final", "proxy");

        JSONArray rules = new JSONArray();
        rules.put(new JSONObject()
                .put("action", "sniff")
                .put("timeout", "2s"));

        rules.put(new JSONObject()
                .put("network", "udp")
                .put("action", "route-options")
                .put("udp_timeout", "5m"));

        rules.put(new JSONObject()
                .put("protocol", "dns")
                .put("action", "hijack-dns"));

        JSONArray directDomainArray = toDomainArray(directDomains);
        if (directDomainArray.length() > 0) {
            rules.put(new JSONObject()
                    .put("domain_suffix", directDomainArray)
                    .put("action", "route")
                    .put("outbound", "direct"));
        }

        // Direct rules are matched before the TUN default route.
        JSONArray directDomainMatch = new JSONArray();
        // These built-in entries use the "domain" key, which matches whole names, while user
        // entries use suffix matching.
        for (String domain : SiteApiTransport.directRuleDomains()) {
            directDomainMatch.put(domain);
        }
        for (String domain : SiteApiTransport.paymentDirectRuleDomains()) {
            directDomainMatch.put(domain);
        }
        rules.put(new JSONObject()
                .put("domain", directDomainMatch)
                .put("action", "route")
                .put("outbound", "direct"));

        JSONArray directCidrs = new JSONArray();
        for (String cidr : SiteApiTransport.directRuleCidrs()) {
            directCidrs.put(cidr);
        }
        rules.put(new JSONObject()
                .put("ip_cidr", directCidrs)
                .put("action", "route")
                .put("outbound", "direct"));

        // Private-range destinations go direct, so LAN traffic never enters the proxy.
        rules.put(new JSONObject()
                .put("ip_is_private", true)
                .put("action", "route")
                .put("outbound", "direct"));

        rules.put(new JSONObject()
                .put("network", "icmp")
                .put("action", "route")
                .put("outbound", "proxy"));

        // A catch-all for TUN traffic. It must stay last, or the direct rules after it would never
        // match.
        rules.put(new JSONObject()
                .put("inbound", new JSONArray().put("tun-in"))
                .put("action", "route")
                .put("outbound", "proxy"));
        route.put("rules", rules);

        return route;
    }

    // Normalizes user-supplied entries (URLs, wildcards, dotted names) to bare domain suffixes.
    private static JSONArray toDomainArray(List<String> domains) {
        JSONArray array = new JSONArray();
        if (domains == null) {
            return array;
        }
        for (String domain : domains) {
            String value = domain == null ? "" : domain.trim().toLowerCase();
            if (value.startsWith("http://")) {
                value = value.substring(7);
            }
            if (value.startsWith("https://")) {
                value = value.substring(8);
            }
            int slash = value.indexOf('/');
            if (slash >= 0) {
                value = value.substring(0, slash);
            }
            if (value.startsWith("*.")) {
                value = value.substring(2);
            }
            while (value.startsWith(".")) {
                value = value.substring(1);
            }
            while (value.endsWith(".")) {
                value = value.substring(0, value.length() - 1);
            }
            if (!value.isEmpty()) {
                array.put(value);
            }
        }
        return array;
    }
}
