// Stand-in for the Android TUN device: a Robolectric shadow of android.net.VpnService.Builder.
// Under Robolectric the real addAddress fails (InetAddress.parseNumericAddress is missing) and
// establish() gives nothing; this shadow records what the app sets and establishes a temp file.
package com.dalbetor.mobile;

import android.app.Application;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder lastEstablished;
    private static volatile Application lastEstablishedIn;

    @RealObject
    private VpnService.Builder realBuilder;

    /** Each entry "address/prefixLength". */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    /** The TUN descriptor establish() returned; closed when the app closes its TUN. */
    public volatile ParcelFileDescriptor descriptor;

    /** The builder whose establish() succeeded last in this test, or null. */
    public static ShadowVpnServiceBuilder lastEstablished() {
        // Robolectric makes a new Application per test; a record from an earlier test is not shown.
        return lastEstablishedIn == RuntimeEnvironment.getApplication() ? lastEstablished : null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The platform builder throws IllegalArgumentException on a malformed address or prefix
        // length; this shadow records any input as given.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.toString());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    /** As on a device, allowed and disallowed applications cannot be mixed on one builder. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        if (!disallowedApplications.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        if (!allowedApplications.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            // The platform opens a TUN interface, or gives null when the app is not prepared; this
            // shadow always opens a plain temp file.
            File file = File.createTempFile("tun", ".dev");
            file.deleteOnExit();
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            this.descriptor = descriptor;
            lastEstablished = this;
            lastEstablishedIn = RuntimeEnvironment.getApplication();
            return descriptor;
        } catch (IOException error) {
            throw new IllegalStateException("Cannot create the TUN stand-in file", error);
        }
    }
}
