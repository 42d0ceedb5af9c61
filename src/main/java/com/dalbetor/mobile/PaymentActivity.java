package com.dalbetor.mobile;

import android.app.Activity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import java.util.List;

/** TEMPORARY SKELETON: signatures only, the real activity replaces it. */
public class PaymentActivity extends Activity {
    public static final class WidgetBridge {
        static void forwardSuccess(WidgetBridge bridge) { throw new UnsupportedOperationException(); }
        static void forwardFail(WidgetBridge bridge, String reason) { throw new UnsupportedOperationException(); }
    }

    public static final class WidgetWebClient extends WebViewClient {
        static void forwardReceivedError(WidgetWebClient client, WebResourceError error) { throw new UnsupportedOperationException(); }
    }

    static void forwardStartPayment(PaymentActivity a, View v) { throw new UnsupportedOperationException(); }
    static void forwardHideWidget(PaymentActivity a, View v) { throw new UnsupportedOperationException(); }
    static void forwardClose(PaymentActivity a, View v) { throw new UnsupportedOperationException(); }
    static void forwardPollTimeout(PaymentActivity a) { throw new UnsupportedOperationException(); }
    static void forwardLoadPlansCall(PaymentActivity a) { throw new UnsupportedOperationException(); }
    static void forwardLoadPlansFallback(PaymentActivity a) { throw new UnsupportedOperationException(); }
    static void forwardStartPaymentRequest(PaymentActivity a, String planId, String email) { throw new UnsupportedOperationException(); }
    static void forwardOpenWidget(PaymentActivity a, String json) { throw new UnsupportedOperationException(); }
    static void forwardResult(PaymentActivity a, String text) { throw new UnsupportedOperationException(); }
    static void forwardFinishPaid(PaymentActivity a, ControlPlaneClient.PaymentStatusResult result, String message) { throw new UnsupportedOperationException(); }
    static void forwardStartPaidFinish(PaymentActivity a, ControlPlaneClient.PaymentStatusResult result, String message) { throw new UnsupportedOperationException(); }
    static void forwardPlanClick(PaymentActivity a, ControlPlaneClient.PaymentPlan plan, View v) { throw new UnsupportedOperationException(); }
    static void forwardPollResult(PaymentActivity a, ControlPlaneClient.PaymentStatusResult result) { throw new UnsupportedOperationException(); }
    static void forwardStartPaymentError(PaymentActivity a, Exception error) { throw new UnsupportedOperationException(); }
    static void forwardLoadPlansResult(PaymentActivity a, List<?> plans) { throw new UnsupportedOperationException(); }
}
