/*
 * Click listener that forwards a view click to one of three PaymentActivity handlers, chosen by
 * the action code fixed when the listener is built.
 */
package com.dalbetor.mobile;

public final class ActivityClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final PaymentActivity activity;

    public ActivityClickListener(PaymentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (action) {
            case 0: PaymentActivity.forwardStartPayment(activity, v); break;
            case 1: PaymentActivity.forwardHideWidget(activity, v); break;
            // Any code other than 0 or 1 closes.
            default: PaymentActivity.forwardClose(activity, v); break;
        }
    }
}
