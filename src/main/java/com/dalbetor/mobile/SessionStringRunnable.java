/*
 * Defers a MainActivity call that needs a session and two strings: kind 0 runs runPingSavedSession
 * and any other value runs runLoginAccount, each getting first and then second.
 */
package com.dalbetor.mobile;

public final class SessionStringRunnable
    implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ControlPlaneClient.AuthSession session;
    public final String first;
    public final String second;

    /**
     * Kind comes last, after the values, so callers must pass the two strings in the order the
     * chosen method expects.
     */
    public SessionStringRunnable(
        final MainActivity activity,
        final ControlPlaneClient.AuthSession session,
        final String first,
        final String second,
        final int kind
    ) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.runPingSavedSession(activity, session, first, second);
                break;
            default:
                MainActivity.runLoginAccount(activity, session, first, second);
                break;
        }
    }
}
