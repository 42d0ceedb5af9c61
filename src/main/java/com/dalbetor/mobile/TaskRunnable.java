/*
 * Defers a one-argument static call on one of several classes, chosen by kind, so background work
 * can post a result or a follow-up as a plain Runnable. Target and argument are stored untyped and
 * cast only in run, where the kind decides both the static method and the types it expects. Kinds
 * 0 to 12 each name one call, and every other value calls DalbeTorVpnService.invokeRestartTunnel.
 */
package com.dalbetor.mobile;

import android.webkit.WebResourceError;

import java.io.File;
import java.util.List;

public final class TaskRunnable
    implements Runnable {
    public final int kind;
    /**
     * Its runtime type must match the kind; for example, kinds 4 to 8 need a MainActivity, and
     * kind 12 and the default need a DalbeTorVpnService.
     */
    public final Object target;
    /**
     * Kind 3 passes this on uncast, so only startCommandServerFrom decides what it may be, while
     * every other kind casts it first.
     */
    public final Object argument;

    public TaskRunnable(
        final Object target,
        final Object argument,
        final int kind
    ) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        // A mismatched target or argument throws ClassCastException when run executes, on whatever
        // thread runs the task, not where the task was built.
        switch (kind) {
            case 0:
                DomainIconResolver.fetchAndPublish(
                    ((DomainIconResolver) target),
                    ((String) argument));
                break;
            case 1:
                PaymentActivity.WidgetWebClient.forwardReceivedError(
                    ((PaymentActivity.WidgetWebClient) target),
                    ((WebResourceError) argument));
                break;
            case 2:
                PaymentActivity.WidgetBridge.forwardFail(
                    ((PaymentActivity.WidgetBridge) target),
                    ((String) argument));
                break;
            case 3:
                LibboxNativeBridge.startCommandServerFrom(
                    ((LibboxNativeBridge) target),
                    argument);
                break;
            case 4:
                MainActivity.onVersionInfoLoaded(
                        ((MainActivity) target),
                        ((ControlPlaneClient.ClientVersionsInfo) argument));
                break;
            case 5:
                MainActivity.onResendEmailCodeResult(
                        ((MainActivity) target),
                        ((ControlPlaneClient.ResendResult) argument));
                break;
            case 6:
                MainActivity.applyVersionUpdate(
                        ((MainActivity) target),
                        ((File) argument));
                break;
            case 7:
                MainActivity.handleEmailVerificationRequired(
                        ((MainActivity) target),
                        ((ControlPlaneClient.EmailVerificationRequiredException) argument));
                break;
            case 8:
                MainActivity.pingServer(
                        ((MainActivity) target),
                        ((VpnServer) argument));
                break;
            case 9:
                PaymentActivity.forwardPollResult(
                        ((PaymentActivity) target),
                        ((ControlPlaneClient.PaymentStatusResult) argument));
                break;
            case 10:
                PaymentActivity.forwardStartPaymentError(
                        ((PaymentActivity) target),
                        ((Exception) argument));
                break;
            case 11:
                PaymentActivity.forwardLoadPlansResult(
                        ((PaymentActivity) target),
                        ((List<?>) argument));
                break;
            case 12:
                DalbeTorVpnService.invokeCloseQuietly(
                        ((DalbeTorVpnService) target),
                        ((LibboxNativeBridge) argument));
                break;
            // Kind 13, or any negative value, reaches this case and needs a String argument.
            default:
                DalbeTorVpnService.invokeRestartTunnel(
                        ((DalbeTorVpnService) target),
                        ((String) argument));
                break;
        }
    }
}
