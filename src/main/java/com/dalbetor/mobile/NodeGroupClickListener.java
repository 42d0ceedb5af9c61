package com.dalbetor.mobile;

import android.view.View;

/** Click listener that forwards to the MainActivity server-card handler selected by kind. */
public final class NodeGroupClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final ServerNodeGroup group;
    public final int kind;

    /**
     * The group is stored as passed, and null is not rejected here.
     */
    public NodeGroupClickListener(final MainActivity activity, final ServerNodeGroup group, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onClick(final View view) {
        // Only kind 0 selects the card; every other kind, including negative ones, switches the
        // protocol.
        switch (kind) {
            case 0:
                MainActivity.onServerCardClick(activity, group, view);
                break;
            default:
                MainActivity.onProtocolClick(activity, group, view);
                break;
        }
    }
}
