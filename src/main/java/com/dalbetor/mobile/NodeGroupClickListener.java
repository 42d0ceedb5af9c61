package com.dalbetor.mobile;

import android.view.View;

/** Click listener that forwards to the MainActivity server-group handler selected by id. */
public final class NodeGroupClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final ServerNodeGroup group;
    public final int nodeGroupClickResolverId;

    /**
     * The group is stored as passed, and null is not rejected here.
     */
    public NodeGroupClickListener(final MainActivity host, final ServerNodeGroup group, final int nodeGroupClickResolverId) {
        this.nodeGroupClickResolverId = nodeGroupClickResolverId;
        this.activity = host;
        this.group = group;
    }

    @Override
    public void onClick(final View view) {
        // Only id 0 selects the first card handler; every other id, including negative ones, goes
        // to the second.
        switch (nodeGroupClickResolverId) {
            case 0:
                MainActivity.onServerCardClick(activity, group, view);
                break;
            default:
                MainActivity.onServerCardClick2(activity, group, view);
                break;
        }
    }
}
