/*
 * Wraps VpnService.Builder.excludeRoute so that traffic to the given IP prefix is routed outside
 * the VPN being built.
 */
package com.dalbetor.mobile;

import android.net.IpPrefix;
import android.net.VpnService;

public abstract class VpnRouteCompat {
    public static void excludeRoute(
            final VpnService.Builder builder,
            final IpPrefix prefix
    ) {
        builder.excludeRoute(prefix);
    }
}
