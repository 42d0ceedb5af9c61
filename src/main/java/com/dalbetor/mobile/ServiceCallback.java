package com.dalbetor.mobile;

import java.io.Serializable;

/**
 * Target of a VpnServiceTask of any kind other than 0 or 1: the task hands its code and value to
 * the receiver.
 */
public class ServiceCallback {
    public interface Receiver {
        void deliver(int code, Serializable value);
    }

    /**
     * Final and set only in the constructor, so the receiver never changes afterwards.
     */
    public final Receiver receiver;

    public ServiceCallback(final Receiver receiver) {
        this.receiver = receiver;
    }
}
