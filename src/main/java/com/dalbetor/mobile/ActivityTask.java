package com.dalbetor.mobile;

/**
 * Runnable that runs one of {@link PaymentActivity}'s posted actions;
 * the action code picks which one, any code above 2 targets a
 * {@link PaymentActivity.WidgetBridge}.
 */
public final class ActivityTask implements Runnable {
    public final int action;
    public final Object target;

    public ActivityTask(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (action) {
            // Codes 0 to 2 cast the target to PaymentActivity, so the target type must match the
            // code or run throws ClassCastException.
            case 0: PaymentActivity.forwardPollTimeout((PaymentActivity) target); break;
            case 1: PaymentActivity.forwardLoadPlansCall((PaymentActivity) target); break;
            case 2: PaymentActivity.forwardLoadPlansFallback((PaymentActivity) target); break;
            // Any code not 0, 1 or 2, including negatives, goes here and needs a WidgetBridge
            // target.
            default: PaymentActivity.WidgetBridge.forwardSuccess((PaymentActivity.WidgetBridge) target); break;
        }
    }
}
