package com.dalbetor.mobile;

/**
 * Serves two callback roles through one owner, whose type depends on which role is invoked.
 */
public final class ServiceStopCallback
        implements LibboxNativeBridge.ThrowingRunnable,
                   LibboxNativeBridge.UnexpectedStopListener {
    public final Object owner;

    public ServiceStopCallback(final Object owner) {
        this.owner = owner;
    }

    @Override
    public void onUnexpectedServiceStop() {
        // Valid only when owner is a DalbeTorVpnService; otherwise this throws
        // ClassCastException.
        DalbeTorVpnService.invokeUnexpectedStop(
            ((DalbeTorVpnService) owner));
    }

    @Override
    public void run() {
        // Valid only when owner is a LibboxNativeBridge.
        LibboxNativeBridge.startBoxService(
            ((LibboxNativeBridge) owner));
    }
}
