package com.dalbetor.mobile;

import java.util.function.Function;

/**
 * Maps a response body to a parsed object; kind 0 selects the subscriber set and every other value
 * the node catalog.
 */
public final class DispatchFunction
    implements Function<String,Object> {
    public final int kind;

    public DispatchFunction(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(final String body) {
        switch (kind) {
            case 0:
                return DomainIconResolver.newSubscriberSet(body);
            default:
                return MainActivity.parsePhysicalNodeCatalog(body);
        }
    }
}
