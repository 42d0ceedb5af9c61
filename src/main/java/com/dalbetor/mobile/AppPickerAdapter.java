/*
 * Adapter that binds the app entries it is given to rows, each with an icon, a label, a package
 * name and a checkbox. The list passed in is used as is, so its order and contents decide what is
 * shown. Both the checkbox and a tap on the row update the activity's excluded-package selection
 * and then ask the activity to apply it. Each bind creates new click listeners that call back
 * through the static forward methods to reach the private handlers.
 */
package com.dalbetor.mobile;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * App picker rows; checking a row adds or removes its package from the
 * selection. Rows are built once and reused, children are found by tag.
 */
class AppPickerAdapter extends android.widget.BaseAdapter {
    private final MainActivity owner;
    private final List filtered;

    public AppPickerAdapter(MainActivity activity, List items) {
        owner = activity;
        filtered = items;
    }

    @Override
public int getCount() {
        return filtered.size();
    }

    @Override
public Object getItem(int position) {
        return filtered.get(position);
    }

    @Override
public long getItemId(int position) {
        return position;
    }

    @Override
public View getView(int position, View convertView, ViewGroup parent) {
        MainActivity.AppPickerItem app = (MainActivity.AppPickerItem) filtered.get(position);
        // Any LinearLayout handed back is taken as a row this adapter built earlier, so its tagged
        // children are reused and only the data is bound again.
        boolean recycled = convertView instanceof LinearLayout;
        LinearLayout row;
        if (recycled) {
            row = (LinearLayout)convertView;
        } else {
            row = MainActivity.horizontalLayoutOf(owner);
        }
        // Gravity, padding and background are set on every bind, so recycled rows get them again
        // as well.
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(MainActivity.toDp(owner, 10), MainActivity.toDp(owner, 8), MainActivity.toDp(owner, 10), MainActivity.toDp(owner, 8));
        row.setBackground(MainActivity.createPanel(owner, "#0E2628", "#16454A", 12));
        if (!recycled) {
            ImageView iconView = new ImageView(owner);
            iconView.setTag("icon");
            iconView.setBackground(MainActivity.createPanel(owner, "#12333A", "#1E4C55", 10));
            iconView.setPadding(MainActivity.toDp(owner, 4), MainActivity.toDp(owner, 4), MainActivity.toDp(owner, 4), MainActivity.toDp(owner, 4));
            row.addView(iconView, MainActivity.createLayoutParams(owner, MainActivity.toDp(owner, 30), MainActivity.toDp(owner, 30), 0, 10));

            LinearLayout textColumn = MainActivity.verticalLayoutOf(owner);
            textColumn.setTag("labels");
            row.addView(textColumn, MainActivity.weightedLayoutParamsOf(owner));

            TextView labelView = MainActivity.createText(owner, "", 14, "#F4FFFF", true);
            labelView.setTag("title");
            textColumn.addView(labelView, MainActivity.wrapHeightParamsOf(owner, LinearLayout.LayoutParams.MATCH_PARENT));

            TextView packageView = MainActivity.createText(owner, "", 11, "#8BA3A8", false);
            packageView.setTag("subtitle");
            textColumn.addView(packageView, MainActivity.wrapHeightParamsOf(owner, LinearLayout.LayoutParams.MATCH_PARENT));

            CheckBox checkBox = new CheckBox(owner);
            checkBox.setTag("box");
            MainActivity.styleCheckBox(owner, checkBox);
            row.addView(checkBox, MainActivity.wrapHeightParamsOf(owner, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // These lookups depend on the tags set when the row was built; a convertView without them
        // would give nulls here.
        ImageView iconView = (ImageView)row.findViewWithTag("icon");
        TextView labelView = (TextView)row.findViewWithTag("title");
        TextView packageView = (TextView)row.findViewWithTag("subtitle");
        CheckBox checkBox = (CheckBox)row.findViewWithTag("box");

        Drawable appIcon = MainActivity.appIconOf(owner, app.packageName);
        // Clearing the image when no icon is found keeps a recycled row from showing the previous
        // app's icon.
        if (appIcon != null) {
            iconView.setImageDrawable(appIcon);
        } else {
            iconView.setImageDrawable(null);
        }

        labelView.setText(app.label);
        packageView.setText(app.packageName);
        // Checked state is read from the shared selection, not from the view, so a reused row
        // shows the state of its new app.
        checkBox.setChecked(MainActivity.getExcludedPackagesSelected(owner).contains(app.packageName));
        // New listeners replace the old ones on each bind, so a reused row acts on its current
        // app.
        checkBox.setOnClickListener(new PickerClickListener(this, app, 0));

        row.setOnClickListener(new ItemClickListener(this, checkBox, app, 0));
        return row;
    }

    public static void forwardRowClick(AppPickerAdapter adapter, CheckBox cb, MainActivity.AppPickerItem item, View v) {
        adapter.onRowClick(cb, item, v);
    }

    public static void forwardBoxClick(AppPickerAdapter adapter, MainActivity.AppPickerItem item, View v) {
        adapter.onBoxClick(item, v);
    }

    /**
     * The checkbox has already toggled itself when this runs, so its new state decides whether the
     * package is added or removed.
     */
    private void onBoxClick(MainActivity.AppPickerItem item, android.view.View v) {
        CheckBox cb = (CheckBox) v;
        if (cb.isChecked()) {
            MainActivity.getExcludedPackagesSelected(owner).add(item.packageName);
        } else {
            MainActivity.getExcludedPackagesSelected(owner).remove(item.packageName);
        }
        MainActivity.runApplyExclusionsFromPickerSelection(owner);
    }

    /**
     * A row tap toggles by hand, using the state before the flip: an unchecked box becomes checked
     * and the package is added, and a checked one is cleared and the package removed.
     */
    private void onRowClick(CheckBox cb, MainActivity.AppPickerItem item, android.view.View v) {
        boolean current = cb.isChecked();
        cb.setChecked(!current);
        if (!current) {
            MainActivity.getExcludedPackagesSelected(owner).add(item.packageName);
        } else {
            MainActivity.getExcludedPackagesSelected(owner).remove(item.packageName);
        }
        MainActivity.runApplyExclusionsFromPickerSelection(owner);
    }
}
