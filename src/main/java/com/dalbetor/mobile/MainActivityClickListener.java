package com.dalbetor.mobile;

import android.view.View;

/**
 * Click handler that forwards the clicked view to one MainActivity handler chosen by kind.
 */
public final class MainActivityClickListener
    implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityClickListener(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // Cases 0 to 16 are fixed; any other value falls through to the drawer item handler.
        switch (kind) {
            case 0:
                MainActivity.onContentClick(activity, view);
                break;
            case 1:
                MainActivity.onAccountHeroClick(activity, view);
                break;
            case 2:
                MainActivity.onAccountPageView(activity, view);
                break;
            case 3:
                MainActivity.onAccountPageClick(activity, view);
                break;
            case 4:
                MainActivity.onAccountSubscribeClick(activity, view);
                break;
            case 5:
                MainActivity.handleAccountPageClick(activity, view);
                break;
            case 6:
                MainActivity.onAccountPageButton(activity, view);
                break;
            case 7:
                MainActivity.onAccountGuestClick(activity, view);
                break;
            case 8:
                MainActivity.onPageClick(activity, view);
                break;
            case 9:
                MainActivity.onExclusionsPageClick(activity, view);
                break;
            case 10:
                MainActivity.invokeExclusionsButton(activity, view);
                break;
            case 11:
                MainActivity.toggleVpn(activity, view);
                break;
            case 12:
                MainActivity.onVpnPageClick(activity, view);
                break;
            case 13:
                MainActivity.runDrawerItemClick(activity, view);
                break;
            case 14:
                MainActivity.onDrawerClick2(activity, view);
                break;
            case 15:
                MainActivity.invokeDrawerButton(activity, view);
                break;
            case 16:
                MainActivity.onDrawerClick(activity, view);
                break;
            // An unknown kind silently acts as a drawer item click instead of failing.
            default:
                MainActivity.onDrawerItemClick(activity, view);
                break;
        }
    }
}
