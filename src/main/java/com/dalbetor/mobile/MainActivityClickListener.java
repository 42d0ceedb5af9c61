/*
 * Routes clicks to one of eighteen static MainActivity handlers, so a single listener class can be
 * attached to many views. Kind is fixed at construction and picks the handler, and the activity
 * and the clicked view are passed through unchanged. For example, a listener built with kind 11
 * calls toggleVpn on every click, and kind 16 calls onScrimClick.
 */
package com.dalbetor.mobile;

import android.view.View;

public final class MainActivityClickListener
    implements View.OnClickListener {
    /**
     * Valid values are 0 to 16; any other value, negative ones included, falls to the default
     * case.
     */
    public final int kind;
    public final MainActivity activity;

    /**
     * The listener keeps a strong reference to the activity for as long as a view holds the
     * listener.
     */
    public MainActivityClickListener(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // Each case ends in break, so exactly one handler runs per click.
        switch (kind) {
            case 0:
                MainActivity.onTitleClick(activity, view);
                break;
            case 1:
                MainActivity.onAccountHeroClick(activity, view);
                break;
            case 2:
                MainActivity.onResendCodeClick(activity, view);
                break;
            case 3:
                MainActivity.onLoginClick(activity, view);
                break;
            case 4:
                MainActivity.onAccountSubscribeClick(activity, view);
                break;
            case 5:
                MainActivity.onRegisterClick(activity, view);
                break;
            case 6:
                MainActivity.onVerifyCodeClick(activity, view);
                break;
            case 7:
                MainActivity.onAccountGuestClick(activity, view);
                break;
            case 8:
                MainActivity.onSaveExclusionsClick(activity, view);
                break;
            case 9:
                MainActivity.onAddDomainClick(activity, view);
                break;
            case 10:
                MainActivity.onChooseAppsClick(activity, view);
                break;
            case 11:
                MainActivity.toggleVpn(activity, view);
                break;
            case 12:
                MainActivity.onRefreshServersClick(activity, view);
                break;
            case 13:
                MainActivity.runDrawerItemClick(activity, view);
                break;
            case 14:
                MainActivity.onDrawerAccountClick(activity, view);
                break;
            case 15:
                MainActivity.onMenuClick(activity, view);
                break;
            case 16:
                MainActivity.onScrimClick(activity, view);
                break;
            // An unknown kind silently acts as the update check click instead of failing.
            default:
                MainActivity.onCheckUpdatesClick(activity, view);
                break;
        }
    }
}
