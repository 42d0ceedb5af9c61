/*
 * Defers one of four calls on other classes, picked by kind, so the call can be posted to a thread
 * or handler as a plain Runnable. The target, a string and an untyped payload are held until run
 * casts them to the types the chosen call needs.
 */
package com.dalbetor.mobile;

import android.graphics.Bitmap;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final String text;

    /**
     * Shortcut for the email verification task: kind is fixed at 2, so run passes the session and
     * email to verifyEmailSession.
     */
    public DispatchRunnable(final MainActivity activity, final ControlPlaneClient.AuthSession session, final String email) {
        this.kind = 2;
        this.target = activity;
        this.payload = session;
        this.text = email;
    }

    public DispatchRunnable(final Object target, final String text, final Object payload, final int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Casts happen inside run, so a target or payload of the wrong type fails with
        // ClassCastException only when the task runs, not when it is built.
        switch (kind) {
            case 0:
                DomainIconResolver.finishLoadOn(
                    ((DomainIconResolver) target),
                    text,
                    ((Bitmap) payload));
                break;
            case 1:
                LibboxNativeBridge.runServiceLifecycle(
                        ((LibboxNativeBridge) target),
                        text,
                        ((LibboxNativeBridge.ThrowingRunnable) payload));
                break;
            case 2:
                MainActivity.verifyEmailSession(
                        ((MainActivity) target),
                        ((ControlPlaneClient.AuthSession) payload),
                        text);
                break;
            default:
                PaymentActivity.forwardStartPaymentRequest(
                        ((PaymentActivity) target),
                        text,
                        (String) payload);
                break;
        }
    }
}
