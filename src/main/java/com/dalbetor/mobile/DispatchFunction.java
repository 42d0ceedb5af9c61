package com.dalbetor.mobile;

import java.util.function.Function;

/**
 * Makes the value for a map key that is missing; kind 0 makes a host's subscriber set and every
 * other value a node's empty server slot.
 */
public final class DispatchFunction
    implements Function<String,Object> {
    public final int kind;

    public DispatchFunction(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(final String key) {
        switch (kind) {
            case 0:
                return DomainIconResolver.newSubscriberSet(key);
            default:
                return MainActivity.newNodeSlot(key);
        }
    }
}
