package com.dalbetor.mobile;

import android.view.View;

/** Click listener that forwards to the app-picker or payment-plan handler selected by id. */
public final class PickerClickListener implements View.OnClickListener {

    public final Object host;
    public final Object item;
    public final int appPickerClickListenerId;

    public PickerClickListener(final Object host, final Object pickerItem, final int appPickerClickListenerId) {
        this.appPickerClickListenerId = appPickerClickListenerId;
        this.host = host;
        this.item = pickerItem;
    }

    @Override
    public void onClick(final View view) {
        // Host and item are untyped, so the casts fail with ClassCastException at click time if
        // the id does not match the objects passed in.
        switch (appPickerClickListenerId) {
            case 0:
                AppPickerAdapter.forwardBoxClick((AppPickerAdapter) host, (MainActivity.AppPickerItem) item, view);
                break;
            // Any id other than 0 is treated as a payment-plan click.
            default:
                PaymentActivity.forwardPlanClick((PaymentActivity) host, (ControlPlaneClient.PaymentPlan) item, view);
                break;
        }
    }
}
