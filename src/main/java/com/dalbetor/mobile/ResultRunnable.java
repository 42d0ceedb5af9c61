/*
 * Delivers the outcome of a server list refresh to MainActivity. One constructor stores the
 * servers and fixes kind 0, and the other stores the exception and fixes kind 1, so the kind
 * always matches the payload type.
 */
package com.dalbetor.mobile;

import java.util.List;

public final class ResultRunnable
    implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    /**
     * The verbose flag is passed unchanged to whichever handler runs, on success or failure.
     */
    public final boolean flag;

    public ResultRunnable(final MainActivity activity, final List<?> servers, final boolean verbose) {
        this.kind = 0;
        this.activity = activity;
        this.payload = servers;
        this.flag = verbose;
    }

    public ResultRunnable(final MainActivity activity, final boolean verbose, final Exception error) {
        this.kind = 1;
        this.activity = activity;
        this.flag = verbose;
        this.payload = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.applyRefreshedServers(
                        activity,
                        ((List<?>) payload),
                        flag);
                break;
            default:
                MainActivity.onServersRefreshFailed(
                        activity,
                        flag,
                        ((Exception) payload));
                break;
        }
    }
}
