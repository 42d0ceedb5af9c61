/*
 * Wraps twenty-seven argument-free MainActivity tasks in one Runnable class so they can be posted
 * or scheduled without a separate class for each. Kind, fixed at construction, picks the static
 * method, which receives only the activity, so any data the task needs must already be held by the
 * activity when run is called. Cases 0 to 25 name one task each, and every other value runs
 * runClientUpdatePoll.
 */
package com.dalbetor.mobile;

public final class MainActivityRunnable
    implements Runnable {
    /**
     * A value outside 0 to 25 is not rejected; it selects runClientUpdatePoll, so a mistyped kind
     * changes behavior instead of failing.
     */
    public final int kind;
    public final MainActivity activity;

    /**
     * Holding the activity keeps it reachable until the task has run or has been dropped by
     * whatever queued it.
     */
    public MainActivityRunnable(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        // For example, new MainActivityRunnable(activity, 24) posted to a handler calls
        // runConnectSelected when the handler runs it, and kind 4 calls invokePingServers.
        switch (kind) {
            case 0:
                MainActivity.runLoadAppPickerItems(activity);
                break;
            case 1:
                MainActivity.runUpdateSubscriptionGuardDone(activity);
                break;
            case 2:
                MainActivity.runCloseDrawer(activity);
                break;
            case 3:
                MainActivity.hideDrawer(activity);
                break;
            case 4:
                MainActivity.invokePingServers(activity);
                break;
            case 5:
                MainActivity.invokeVpnHealthWatchdogTask(activity);
                break;
            case 6:
                MainActivity.renderServerCards(activity);
                break;
            case 7:
                MainActivity.runUpdateSubscriptionGuard(activity);
                break;
            case 8:
                MainActivity.runDownloadVersionUpdate(activity);
                break;
            case 9:
                MainActivity.runUpdateSubscriptionGuardCheck(activity);
                break;
            case 10:
                MainActivity.runUpdateVpnHealthWatchdog(activity);
                break;
            case 11:
                MainActivity.runOpenDrawer(activity);
                break;
            case 12:
                MainActivity.runOpenDrawerAfterRender(activity);
                break;
            case 13:
                MainActivity.invokeSaveExclusionsAndReconnect(activity);
                break;
            case 14:
                MainActivity.openAppPicker(activity);
                break;
            case 15:
                MainActivity.invokeStartClientUpdatePoll(activity);
                break;
            case 16:
                MainActivity.checkTransportConnectAttempt(activity);
                break;
            case 17:
                MainActivity.runNextTransportConnectAttempt(activity);
                break;
            case 18:
                MainActivity.runVpnHealthWatchdog(activity);
                break;
            case 19:
                MainActivity.retryVpnRestart(activity);
                break;
            case 20:
                MainActivity.invokeRestartVpnAfterHealthFailure(activity);
                break;
            case 21:
                MainActivity.runUpdateSubscriptionGuardRetry(activity);
                break;
            case 22:
                MainActivity.invokeBeginTransportConnectAttempts(activity);
                break;
            case 23:
                MainActivity.restartVpnAfterHealthCheck(activity);
                break;
            case 24:
                MainActivity.runConnectSelected(activity);
                break;
            case 25:
                MainActivity.retryAfterVpnSettingsReturn(activity);
                break;
            // Kind 26 and any negative value reach this case; it calls a different method from
            // kind 15, which runs invokeStartClientUpdatePoll.
            default:
                MainActivity.runClientUpdatePoll(activity);
                break;
        }
    }
}
