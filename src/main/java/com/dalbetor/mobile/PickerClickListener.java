package com.dalbetor.mobile;

import android.view.View;

/** Click listener that forwards to the app-picker or payment-plan handler selected by kind. */
public final class PickerClickListener implements View.OnClickListener {

    public final Object host;
    public final Object item;
    public final int kind;

    public PickerClickListener(final Object host, final Object item, final int kind) {
        this.kind = kind;
        this.host = host;
        this.item = item;
    }

    @Override
    public void onClick(final View view) {
        // Host and item are untyped, so the casts fail with ClassCastException at click time if
        // the kind does not match the objects passed in.
        switch (kind) {
            case 0:
                AppPickerAdapter.forwardBoxClick((AppPickerAdapter) host, (MainActivity.AppPickerItem) item, view);
                break;
            // Any kind other than 0 is treated as a payment-plan click.
            default:
                PaymentActivity.forwardPlanClick((PaymentActivity) host, (ControlPlaneClient.PaymentPlan) item, view);
                break;
        }
    }
}
