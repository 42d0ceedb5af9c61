/*
 * Holds up to two server entries for one node and picks which one is active. Vless is used only
 * when it is preferred and present, or when it is the only entry; otherwise trojan is chosen,
 * falling back to vless.
 */
package com.dalbetor.mobile;

public final class ServerNodeGroup {
    public final String nodeId;
    public final VpnServer trojan;
    public final VpnServer vless;
    public boolean useVless;

    public ServerNodeGroup(String id, VpnServer trojanServer, VpnServer vlessServer, boolean preferVless) {
        String resolvedId = id;
        // A null or empty id becomes "node".
        if (id == null || id.isEmpty()) {
            resolvedId = "node";
        }
        nodeId = resolvedId;
        trojan = trojanServer;
        vless = vlessServer;
        useVless = preferVless && vlessServer != null;
        if (!canSwitch() && vlessServer != null && trojanServer == null) {
            useVless = true;
        }
    }

    public VpnServer active() {
        if (useVless) {
            if (vless != null) {
                return vless;
            }
        }
        return (trojan != null) ? trojan : vless;
    }

    public boolean canSwitch() {
        return (trojan != null && vless != null);
    }

    /**
     * With neither entry set, the endpoint is an empty string.
     */
    public String endpoint() {
        VpnServer server = active();
        if (server == null) {
            return "";
        }
        return server.endpoint;
    }
}
