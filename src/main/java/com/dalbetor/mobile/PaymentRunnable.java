package com.dalbetor.mobile;

/**
 * Posts a PaymentActivity callback with a captured string, for example onto the UI thread. kind
 * selects which one runs.
 */
public final class PaymentRunnable implements Runnable {
    // selects which activity handler runs
    public final int kind;
    public final PaymentActivity activity;
    public final String value;

    @Override
    public final void run() {
        // kind 0 opens the widget. Any other value shows the value as the status line.
        switch (this.kind) {
            case 0:
                PaymentActivity.forwardOpenWidget(this.activity, this.value);
                return;
            default:
                PaymentActivity.forwardStatus(this.activity, this.value);
                return;
        }
    }

    public PaymentRunnable(final PaymentActivity activity, final String value, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }
}
