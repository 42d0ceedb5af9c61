/*
 * Defers a MainActivity call with one string: kind 0 runs runRestartVpnAfterHealthFailure and any
 * other value runs beginTransportConnect, each passed the activity and the text.
 */
package com.dalbetor.mobile;

public final class StringRunnable
    implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public StringRunnable(final MainActivity activity, final String text, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // The text is forwarded as it is, null included.
        switch (kind) {
            case 0:
                MainActivity.runRestartVpnAfterHealthFailure(activity, text);
                break;
            default:
                MainActivity.beginTransportConnect(activity, text);
                break;
        }
    }
}
