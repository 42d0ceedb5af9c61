// Stand-in for the sing-box engine's Java binding ("libbox"), which no registry here serves:
// the static entry points LibboxNativeBridge calls: checkConfig and newService.
package libbox;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    private Libbox() {
    }

    /** Parses the sing-box config and throws if it cannot run. */
    public static void checkConfig(String config) throws Exception {
        parse(config);
    }

    /** Builds a service for the config; start() then opens its tun inbound through the platform. */
    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        if (platform == null) throw new IllegalArgumentException("platform interface is missing");
        return new BoxService(parse(config), platform);
    }

    /** Checks the config and returns its tun inbound. */
    private static JSONObject parse(String config) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(config == null ? "" : config);
        } catch (JSONException error) {
            throw new IllegalArgumentException("config is not a JSON object: " + error.getMessage(), error);
        }
        // Stricter than sing-box, which accepts a config with no inbounds or outbounds. This stub
        // also requires a tun inbound and checks nothing beyond tags.
        JSONArray inbounds = root.optJSONArray("inbounds");
        if (inbounds == null) throw new IllegalArgumentException("config has no \"inbounds\" array");
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null) throw new IllegalArgumentException("config has no \"outbounds\" array");

        Set<String> tags = new HashSet<>();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null) throw new IllegalArgumentException("outbounds[" + i + "] is not an object");
            String type = outbound.optString("type", "").trim();
            String tag = outbound.optString("tag", "").trim();
            if (type.isEmpty()) throw new IllegalArgumentException("outbounds[" + i + "] has no type");
            if (tag.isEmpty()) throw new IllegalArgumentException("outbounds[" + i + "] (" + type + ") has no tag");
            if (!tags.add(tag)) throw new IllegalArgumentException("duplicate outbound tag: " + tag);
        }

        JSONObject route = root.optJSONObject("route");
        if (route != null) {
            String finalTag = route.optString("final", "").trim();
            if (!finalTag.isEmpty() && !tags.contains(finalTag)) {
                throw new IllegalArgumentException("route.final: outbound not found: " + finalTag);
            }
            JSONArray rules = route.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                if (rule == null) throw new IllegalArgumentException("route.rules[" + i + "] is not an object");
                String outbound = rule.optString("outbound", "").trim();
                if (!outbound.isEmpty() && !tags.contains(outbound)) {
                    throw new IllegalArgumentException("route.rules[" + i + "]: outbound not found: " + outbound);
                }
            }
        }

        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type", ""))) return inbound;
        }
        throw new IllegalArgumentException("config has no tun inbound");
    }
}
