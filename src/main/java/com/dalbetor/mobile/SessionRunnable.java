package com.dalbetor.mobile;

/**
 * Runs a session-based MainActivity step chosen by kind.
 */
public final class SessionRunnable
    implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ControlPlaneClient.AuthSession session;

    public SessionRunnable(
        final MainActivity target,
        final ControlPlaneClient.AuthSession session,
        final int kind
    ) {
        this.kind = kind;
        this.activity = target;
        this.session = session;
    }

    @Override
    public void run() {
        // Kind 0 loads the selected server's profile, kind 1 connects it with the session; any other
        // value applies a payment result.
        switch (kind) {
            case 0:
                MainActivity.runLoadProfile(activity, session);
                break;
            case 1:
                MainActivity.runConnectSelectedWithSession(activity, session);
                break;
            default:
                MainActivity.runApplyPaymentResultSession(activity, session);
                break;
        }
    }
}
