package com.dalbetor.mobile;

/** Runnable that forwards its captured arguments to the MainActivity method selected by kind. */
public final class ActionRunnable implements Runnable {

    public final MainActivity activity;
    public final String firstArg;
    public final String secondArg;
    public final int kind;

    public ActionRunnable(final MainActivity activity, final String firstArg, final String secondArg, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public void run() {
        // Any kind other than 0, 1 or 2 falls through to the saved-session ping, so an unknown kind
        // still runs that handler and never does nothing.
        switch (kind) {
            case 0:
                MainActivity.runLoginAccount(activity, firstArg, secondArg);
                break;
            case 1:
                MainActivity.finishPaymentResult(activity, firstArg, secondArg);
                break;
            case 2:
                MainActivity.runResendEmailCode(activity, firstArg, secondArg);
                break;
            default:
                MainActivity.runPingSavedSessionWithCredentials(activity, firstArg, secondArg);
                break;
        }
    }
}
