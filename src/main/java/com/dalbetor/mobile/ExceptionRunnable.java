/*
 * Carries an exception back to MainActivity and reports it through one of seven failure handlers
 * chosen by kind; for example, kind 3 calls onLoginAccountFailed. The activity and error are fixed
 * at construction, so the task can be posted and run later.
 */
package com.dalbetor.mobile;

public final class ExceptionRunnable
    implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exception error;

    public ExceptionRunnable(final MainActivity activity, final Exception error, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.onConnectSelectedFailed(activity, error);
                break;
            case 1:
                MainActivity.handleResendEmailError(activity, error);
                break;
            case 2:
                MainActivity.onVersionUpdateFailed(activity, error);
                break;
            case 3:
                MainActivity.onLoginAccountFailed(activity, error);
                break;
            case 4:
                MainActivity.onPaymentResultError(activity, error);
                break;
            case 5:
                MainActivity.onRegisterAccountFailed(activity, error);
                break;
            // Kind 6, and any value above 5 or below 0, goes to handleVerifyEmailError.
            default:
                MainActivity.handleVerifyEmailError(activity, error);
                break;
        }
    }
}
