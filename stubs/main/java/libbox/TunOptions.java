// Stand-in for the sing-box engine's Java binding ("libbox"), which no registry here serves:
// the settings of the config's tun inbound, as handed to PlatformInterface.openTun.
package libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    /** sing-box's MTU when the tun inbound gives none. */
    private static final int DEFAULT_MTU = 9000;

    private final JSONObject tun;

    TunOptions(JSONObject tun) {
        this.tun = tun;
    }

    public int getMtu() {
        int mtu = tun.optInt("mtu", 0);
        return mtu > 0 ? mtu : DEFAULT_MTU;
    }

    /** IPv4 entries of "address", each "addr/len". */
    public StringIterator getInet4Address() {
        return addresses(false);
    }

    /** IPv6 entries of "address", each "addr/len". */
    public StringIterator getInet6Address() {
        return addresses(true);
    }

    public boolean getAutoRoute() {
        return tun.optBoolean("auto_route", false);
    }

    public StringIterator getIncludePackage() {
        return new StringIterator(strings("include_package"));
    }

    public StringIterator getExcludePackage() {
        return new StringIterator(strings("exclude_package"));
    }

    private StringIterator addresses(boolean ipv6) {
        List<String> picked = new ArrayList<>();
        for (String address : strings("address")) {
            if (address.contains(":") == ipv6) picked.add(address);
        }
        return new StringIterator(picked);
    }

    /** A sing-box list field: an array of strings or a single string. */
    private List<String> strings(String field) {
        List<String> values = new ArrayList<>();
        JSONArray array = tun.optJSONArray(field);
        if (array == null) {
            String single = tun.optString(field, "").trim();
            if (!single.isEmpty()) values.add(single);
            return values;
        }
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }
}
