/*
 * Runs one of two MainActivity app picker steps with the same five values: the activity, plus the
 * label, check box, completion runnable and adapter given at construction.
 */
package com.dalbetor.mobile;

import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public final class ToggleRefreshRunnable
    implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final TextView label;
    public final CheckBox checkBox;
    /**
     * Passed through untouched; showAppPickerDialog or refilterAppPicker decides when it runs.
     */
    public final Runnable onDone;
    public final BaseAdapter adapter;

    /**
     * Kind comes last, after the widgets, and nothing here checks that any of them are non-null.
     */
    public ToggleRefreshRunnable(
        final MainActivity activity,
        final TextView label,
        final CheckBox checkBox,
        final Runnable onDone,
        final BaseAdapter adapter,
        final int kind
    ) {
        this.kind = kind;
        this.activity = activity;
        this.label = label;
        this.checkBox = checkBox;
        this.onDone = onDone;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        // Kind 0 shows the picker dialog; every other value refilters the picker list.
        switch (kind) {
            case 0:
                MainActivity.showAppPickerDialog(activity, label, checkBox, onDone, adapter);
                break;
            default:
                MainActivity.refilterAppPicker(activity, label, checkBox, onDone, adapter);
                break;
        }
    }
}
