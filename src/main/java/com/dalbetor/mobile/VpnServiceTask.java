/*
 * Runnable carrying a target, an int code and a value. Its kind picks the call: 0 runs the
 * service's watchdog start, 1 runs its tunnel start, and anything else delivers the code and value
 * to the callback's receiver.
 */
package com.dalbetor.mobile;

import java.io.Serializable;

/**
 * Runnable that forwards a posted call either to
 * {@link DalbeTorVpnService} or to a {@link ServiceCallback};
 * the kind selects the target.
 */
public final class VpnServiceTask implements Runnable {
    public final Object service;
    public final Serializable value;
    public final int code;
    public final int kind;

    /**
     * This shorter constructor always sets kind 1.
     */
    public VpnServiceTask(int code, DalbeTorVpnService service, String value) {
        this.kind = 1;
        this.service = service;
        this.value = value;
        this.code = code;
    }

    public VpnServiceTask(Object service, int code, Serializable value, int kind) {
        this.kind = kind;
        this.service = service;
        this.code = code;
        this.value = value;
    }

    @Override
    public void run() {
        // Kinds 0 and 1 cast the target to the service and the value to String, so a mismatch
        // throws ClassCastException when the task runs.
        switch (kind) {
            case 0:
                DalbeTorVpnService.invokeStartWatchdog(code, (DalbeTorVpnService) service, (String) value);
                break;
            case 1:
                DalbeTorVpnService.invokeStartTunnel(code, (DalbeTorVpnService) service, (String) value);
                break;
            default:
                ((ServiceCallback) service).receiver.deliver(code, value);
                break;
        }
    }
}
