/*
 * Forwards a list-row click to the static row handler of either the app-picker adapter or the
 * domain adapter, passing along the row's checkbox, its item and the clicked view.
 */
package com.dalbetor.mobile;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

public final class ItemClickListener implements View.OnClickListener {
    // 0: app picker row, any other value: domain row
    public final int kind;
    public final BaseAdapter adapter;
    public final CheckBox boxView;
    public final Object item;

    @Override
    public final void onClick(final View v) {
        switch (this.kind) {
            case 0: {
                // Kind 0 needs an AppPickerAdapter and an AppPickerItem; a mismatch throws
                // ClassCastException only when the row is clicked.
                AppPickerAdapter.forwardRowClick((AppPickerAdapter) this.adapter, this.boxView,
                        (MainActivity.AppPickerItem) this.item, v);
                return;
            }
            default: {
                // Any non-zero kind needs a DomainListAdapter and a String item.
                DomainListAdapter.forwardRowClick((DomainListAdapter) this.adapter,
                        this.boxView, (String) this.item, v);
                return;
            }
        }
    }

    public ItemClickListener(final BaseAdapter adapter, final CheckBox boxView, final Object item, final int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.boxView = boxView;
        this.item = item;
    }
}
