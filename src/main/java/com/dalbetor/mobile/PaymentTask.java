package com.dalbetor.mobile;

/**
 * Runnable that hands a payment status result and message back to
 * {@link PaymentActivity}; the mode picks which handler runs.
 */
public final class PaymentTask implements Runnable {
    /**
     * Mode 0 runs the paid-finish handler; every other value runs the start-paid finish handler.
     */
    public final int mode;
    public final PaymentActivity activity;
    public final ControlPlaneClient.PaymentStatusResult result;
    public final String message;

    public PaymentTask(PaymentActivity activity, ControlPlaneClient.PaymentStatusResult result, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run() {
        // Only 0 is checked, so any unknown mode falls into the second handler rather than failing.
        if (mode == 0) {
            PaymentActivity.forwardFinishPaid(activity, result, message);
        } else {
            PaymentActivity.forwardStartPaidFinish(activity, result, message);
        }
    }
}
