/*
 * Backs a dynamic proxy by routing every proxied method call to one of two static
 * LibboxNativeBridge handlers, together with the bridge, an iterator and a list captured at
 * construction. Kind 0 selects the string iterator handler, and any other value selects the object
 * iterator handler. This class only forwards the call, so any state shared across calls lives in
 * the captured iterator and list.
 */
package com.dalbetor.mobile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public final class BridgeInvocationHandler
    implements InvocationHandler {
    public final int kind;
    public final LibboxNativeBridge bridge;
    public final Iterator iterator;
    public final List list;

    public BridgeInvocationHandler(
            final LibboxNativeBridge bridge,
            final Iterator iterator,
            final List values,
            final int kind
    ) {
        this.kind = kind;
        this.bridge = bridge;
        this.iterator = iterator;
        this.list = values;
    }

    @Override
    public Object invoke(
        final Object proxy,
        final Method method,
        final Object[] args
    ) {
        // Proxy, method and args are passed through unchanged, so the selected handler alone
        // decides the return value for every proxied method.
        switch (kind) {
            case 0:
                return LibboxNativeBridge.invokeStringIteratorHandler(
                        bridge,
                        iterator,
                        list,
                        proxy,
                        method,
                        args);
            default:
                return LibboxNativeBridge.invokeObjectIteratorHandler(
                        bridge,
                        iterator,
                        list,
                        proxy,
                        method,
                        args);
        }
    }
}
