/*
 * Routes a click to one of two static DomainListAdapter handlers, passing the adapter, a string
 * value and the clicked view; the kind fixed at construction picks the handler.
 */
package com.dalbetor.mobile;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    // selects which adapter handler runs on click
    public final int kind;
    public final DomainListAdapter adapter;
    public final String value;

    @Override
    public final void onClick(final View v) {
        // Only kind 0 goes to the box handler; every other value, negatives included, falls
        // through to the delete handler.
        switch (this.kind) {
            case 0:
                DomainListAdapter.forwardBoxClick(this.adapter, this.value, v);
                return;
            default:
                DomainListAdapter.forwardDeleteClick(this.adapter, this.value, v);
                return;
        }
    }

    public ActionClickListener(final DomainListAdapter adapter, final String value, final int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.value = value;
    }
}
