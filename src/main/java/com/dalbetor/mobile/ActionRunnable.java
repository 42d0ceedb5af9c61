package com.dalbetor.mobile;

/** Runnable that forwards its captured arguments to the MainActivity method selected by id. */
public final class ActionRunnable implements Runnable {

    public final MainActivity activity;
    public final String firstArg;
    public final String secondArg;
    public final int generalAdapterId;

    /**
     * The id is stored first but all fields are final, so the order of the assignments has no
     * effect.
     */
    public ActionRunnable(final MainActivity host, final String arg2, final String arg3, final int generalAdapterId) {
        this.generalAdapterId = generalAdapterId;
        this.activity = host;
        this.firstArg = arg2;
        this.secondArg = arg3;
    }

    @Override
    public void run() {
        // Any id other than 0, 1 or 2 falls through to the saved-session ping, so an unknown id
        // still runs that handler and never does nothing.
        switch (generalAdapterId) {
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
