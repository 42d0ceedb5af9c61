package com.dalbetor.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that delegates the check to
 * {@link SiteApiTransport#isRoutingPeer(String, SSLSession)}.
 */
public final class SiteHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Whether a host passes depends entirely on isRoutingPeer; this class adds no checks of
        // its own.
        return SiteApiTransport.isRoutingPeer(hostname, session);
    }
}
