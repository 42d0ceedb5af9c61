/*
 * Adapter that shows the activity's filtered host list, one row per host with an icon, the host
 * name, an enable checkbox and a delete mark. The count and the items are read from the activity
 * on every call rather than held here. Enabled state comes from the activity's enabled set, and
 * every toggle or delete is passed back to the activity to carry out. Each bind creates new
 * listeners that call the static forward methods, which reach the private handlers.
 */
package com.dalbetor.mobile;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Domain list rows with an enable toggle and a delete button. Rows are
 * built once and reused, children are found by tag.
 */
class DomainListAdapter extends android.widget.BaseAdapter {
    private final MainActivity owner;

    public DomainListAdapter(MainActivity activity) {
        owner = activity;
    }

    @Override
    public int getCount() {
        // The list view only picks up a change to that list after the adapter is notified.
        return MainActivity.getDomainFiltered(owner).size();
    }

    @Override
    public Object getItem(int position) {
        return MainActivity.getDomainFiltered(owner).get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        String host = MainActivity.getDomainFiltered(owner).get(position);
        // Any LinearLayout handed back is taken as a row built here, so its tagged children are
        // reused and only the data is bound again.
        boolean recycled = convertView instanceof LinearLayout;
        LinearLayout row;
        if (recycled) {
            row = (LinearLayout)convertView;
        } else {
            row = MainActivity.horizontalLayoutOf(owner);
        }
        // Gravity, padding and background are applied on every bind, including recycled rows.
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(MainActivity.toDp(owner, 10), MainActivity.toDp(owner, 8), MainActivity.toDp(owner, 10), MainActivity.toDp(owner, 8));
        row.setBackground(MainActivity.createPanel(owner, "#0E2628", "#16454A", 12));
        if (!recycled) {
            ImageView iconView = new ImageView(owner);
            iconView.setTag("icon");
            iconView.setBackground(MainActivity.createPanel(owner, "#12333A", "#1E4C55", 10));
            iconView.setPadding(MainActivity.toDp(owner, 4), MainActivity.toDp(owner, 4), MainActivity.toDp(owner, 4), MainActivity.toDp(owner, 4));
            row.addView(iconView, MainActivity.createLayoutParams(owner, MainActivity.toDp(owner, 28), MainActivity.toDp(owner, 28), 0, 8));

            TextView nameView = MainActivity.createText(owner, "", 12, "#BFEFED", true);
            nameView.setTag("name");
            row.addView(nameView, MainActivity.weightedLayoutParamsOf(owner));

            CheckBox checkBox = new CheckBox(owner);
            checkBox.setTag("box");
            MainActivity.styleCheckBox(owner, checkBox);
            row.addView(checkBox, MainActivity.wrapHeightParamsOf(owner, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView deleteView = MainActivity.createText(owner, "×", 24, "#FF6B6B", true);
            deleteView.setTag("delete");
            deleteView.setGravity(android.view.Gravity.CENTER);
            deleteView.setPadding(MainActivity.toDp(owner, 6), 0, MainActivity.toDp(owner, 6), MainActivity.toDp(owner, 2));
            deleteView.setBackground(MainActivity.createPanel(owner, "#241015", "#6B1D2A", 10));
            row.addView(deleteView, MainActivity.createLayoutParams(owner, MainActivity.toDp(owner, 36), MainActivity.toDp(owner, 36), 8, 0));
        }

        ImageView iconView = (ImageView)row.findViewWithTag("icon");
        TextView nameView = (TextView)row.findViewWithTag("name");
        CheckBox checkBox = (CheckBox)row.findViewWithTag("box");
        TextView deleteView = (TextView)row.findViewWithTag("delete");

        // Run on every bind so that a reused row gets the icon for its new host.
        DomainIconResolver.get().loadInto(iconView, host);
        nameView.setText(host);
        // Checked state comes from the activity's enabled set, so a reused row shows its new
        // host's state.
        checkBox.setChecked(MainActivity.getDomainEnabled(owner).contains(host));
        checkBox.setOnClickListener(new ActionClickListener(this, host, 0));
        // The null check skips wiring when the row holds no view tagged for delete.
        if (deleteView != null) {
            deleteView.setOnClickListener(new ActionClickListener(this, host, 1));
        }

        row.setOnClickListener(new ItemClickListener(this, checkBox, host, 1));
        return row;
    }

    public static void forwardDeleteClick(DomainListAdapter adapter, String host, View v) {
        adapter.onDeleteClick(host, v);
    }

    public static void forwardBoxClick(DomainListAdapter adapter, String host, View v) {
        adapter.onBoxClick(host, v);
    }

    public static void forwardRowClick(DomainListAdapter adapter, CheckBox cb, String host, View v) {
        adapter.onRowClick(cb, host, v);
    }

    /**
     * The box has already toggled when this runs, so its new checked state is passed on as the
     * enabled flag.
     */
    private void onBoxClick(String host, android.view.View v) {
        MainActivity.invokeToggleDomain(owner, host, ((CheckBox) v).isChecked());
    }

    private void onDeleteClick(String host, android.view.View v) {
        MainActivity.runDeleteDomain(owner, host);
    }

    /**
     * A row tap flips the box by hand; for example, a checked box becomes unchecked and false is
     * passed to disable the host.
     */
    private void onRowClick(CheckBox cb, String host, android.view.View v) {
        boolean enabled = !cb.isChecked();
        cb.setChecked(enabled);
        MainActivity.invokeToggleDomain(owner, host, enabled);
    }
}
