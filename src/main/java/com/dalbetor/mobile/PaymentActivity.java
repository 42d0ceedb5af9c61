package com.dalbetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Buys a subscription: plan list, e-mail, offer and auto-renewal boxes, the CloudPayments widget in
 * a WebView. The result is RESULT_OK with "login" and "key" extras only once the server says paid.
 */
public class PaymentActivity extends Activity {
    static final String BG = "#071A1C";
    static final String PANEL = "#0E2628";
    static final String STROKE = "#16454A";
    static final String TEXT = "#F4FFFF";
    static final String MUTED = "#8BA3A8";
    static final String ACCENT = "#26D7CB";
    static final String ERROR = "#FF6B6B";
    static final int POLL_SECONDS = 3;
    static final int MAX_POLLS = 40;
    static final int PLANS_RETRY_SECONDS = 5;

    /**
     * One thread runs every network step, so plan loads, the payment request and status polls
     * never overlap. onDestroy shuts it down, and schedule() then drops new steps.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    ScrollView formView;
    TextView statusView;
    LinearLayout planList;
    EditText emailField;
    CheckBox offerBox;
    CheckBox recurrentBox;
    Button payButton;
    Button closeButton;
    LinearLayout widgetPanel;
    Button hideWidgetButton;
    WebView webView;

    ControlPlaneClient.PaymentPlan selectedPlan;
    /**
     * Written on the main thread in startPayment and read on the executor in startPaymentRequest,
     * hence volatile.
     */
    volatile boolean recurrentChosen;
    /**
     * Set on the main thread in openWidget and read on the executor by pollStatusCall. It stays
     * empty if the page JSON had no orderId.
     */
    volatile String orderId = "";
    /**
     * Touched only from main-thread steps. Together with polls it keeps a single poll loop running
     * at a time.
     */
    boolean polling;
    int polls;

    /** Called from the widget page; the methods run on a JavaScript thread, so they only post. */
    public static final class WidgetBridge {
        final PaymentActivity activity;

        WidgetBridge(PaymentActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void success() {
            activity.mainHandler.post(new ActivityTask(3, this));
        }

        @JavascriptInterface
        public void fail(String reason) {
            activity.mainHandler.post(new TaskRunnable(this, reason, 2));
        }

        static void forwardSuccess(WidgetBridge bridge) {
            bridge.activity.startPolling();
        }

        static void forwardFail(WidgetBridge bridge, String reason) {
            bridge.activity.showError("Оплата не прошла: " + (reason == null ? "" : reason));
            bridge.activity.hideWidget();
        }
    }

    public static final class WidgetWebClient extends WebViewClient {
        final PaymentActivity activity;

        WidgetWebClient(PaymentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a failed main page is reported. Failed scripts, images or other subresources
            // are ignored.
            if (request.isForMainFrame()) {
                activity.mainHandler.post(new TaskRunnable(this, error, 1));
            }
        }

        static void forwardReceivedError(WidgetWebClient client, WebResourceError error) {
            client.activity.showError("Не удалось загрузить форму оплаты: " + error.getDescription());
        }
    }

    // Entry points for the helper classes.
    static void forwardStartPayment(PaymentActivity a, View v) { a.startPayment(); }
    static void forwardHideWidget(PaymentActivity a, View v) { a.hideWidget(); }
    /**
     * The close button always ends with RESULT_CANCELED and no extras, even while polling is in
     * progress.
     */
    static void forwardClose(PaymentActivity a, View v) { a.setResult(RESULT_CANCELED); a.finish(); }
    static void forwardPollTimeout(PaymentActivity a) { a.pollTimeout(); }
    static void forwardLoadPlansCall(PaymentActivity a) { a.loadPlansCall(); }
    static void forwardLoadPlansFallback(PaymentActivity a) { a.loadPlansFallback(); }
    static void forwardStartPaymentRequest(PaymentActivity a, String planId, String email) { a.startPaymentRequest(planId, email); }
    static void forwardOpenWidget(PaymentActivity a, String json) { a.openWidget(json); }
    static void forwardStatus(PaymentActivity a, String text) { a.setStatus(text, MUTED); }
    static void forwardFinishPaid(PaymentActivity a, ControlPlaneClient.PaymentStatusResult result, String message) { a.finishPaid(result); }
    static void forwardStartPaidFinish(PaymentActivity a, ControlPlaneClient.PaymentStatusResult result, String message) { a.startPaidFinish(result, message); }
    static void forwardPlanClick(PaymentActivity a, ControlPlaneClient.PaymentPlan plan, View v) { a.selectPlan(plan); }
    static void forwardPollResult(PaymentActivity a, ControlPlaneClient.PaymentStatusResult result) { a.pollResult(result); }
    static void forwardStartPaymentError(PaymentActivity a, Exception error) { a.showError(MainActivity.errorText(error)); }
    static void forwardLoadPlansResult(PaymentActivity a, List<?> plans) { a.showPlans(plans); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
        String email = getIntent().getStringExtra("email");
        if (email != null) {
            emailField.setText(email);
        }
        setStatus("Загружаем тарифы…", MUTED);
        // Plans load on the executor right away. The same task is rescheduled by loadPlansFallback
        // after a failure.
        schedule(new ActivityTask(1, this), 0);
    }

    @Override
    protected void onDestroy() {
        // The order matters. Stop queued executor steps first, then drop results already posted to
        // the main thread, so nothing touches views after destroy.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        webView.destroy();
        super.onDestroy();
    }

    // --- UI ---

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor(BG));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(18), dp(18), dp(18), dp(18));
        formView = new ScrollView(this);
        formView.addView(form);
        root.addView(formView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take the leftover width and pushes the close button
        // to the right.
        header.addView(text("Оформление подписки", 20, TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        closeButton = button("Закрыть", false);
        closeButton.setOnClickListener(new ActivityClickListener(this, 2));
        header.addView(closeButton);
        form.addView(header);

        statusView = text("", 13, MUTED, false);
        statusView.setPadding(0, dp(10), 0, dp(10));
        form.addView(statusView);

        form.addView(text("Тариф", 14, MUTED, false));
        planList = new LinearLayout(this);
        planList.setOrientation(LinearLayout.VERTICAL);
        form.addView(planList);

        form.addView(text("E-mail для чека", 14, MUTED, false), spaced(12));
        emailField = new EditText(this);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("name@example.com");
        emailField.setTextColor(Color.parseColor(TEXT));
        emailField.setHintTextColor(Color.parseColor(MUTED));
        emailField.setBackground(panel(PANEL, STROKE, 12));
        emailField.setPadding(dp(12), dp(10), dp(12), dp(10));
        form.addView(emailField, spaced(6));

        offerBox = checkBox("Я принимаю условия оферты");
        form.addView(offerBox, spaced(10));
        recurrentBox = checkBox("Автопродление");
        form.addView(recurrentBox);

        payButton = button("Оплатить", true);
        payButton.setOnClickListener(new ActivityClickListener(this, 0));
        form.addView(payButton, spaced(16));

        widgetPanel = new LinearLayout(this);
        widgetPanel.setOrientation(LinearLayout.VERTICAL);
        widgetPanel.setBackground(panel(PANEL, STROKE, 16));
        widgetPanel.setPadding(dp(8), dp(8), dp(8), dp(8));
        // The panel starts hidden. showWidget always flips it and the form together, so exactly
        // one of them is visible.
        widgetPanel.setVisibility(View.GONE);
        hideWidgetButton = button("Скрыть форму оплаты", false);
        hideWidgetButton.setOnClickListener(new ActivityClickListener(this, 1));
        widgetPanel.addView(hideWidgetButton);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // This name must match the ShapeShiftPayment calls in widgetHtml, or the page's callbacks
        // fail.
        webView.addJavascriptInterface(new WidgetBridge(this), "ShapeShiftPayment");
        webView.setWebViewClient(new WidgetWebClient(this));
        // Height 0 with weight 1 lets the WebView fill the panel below the hide button.
        widgetPanel.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        panelParams.setMargins(dp(8), dp(8), dp(8), dp(8));
        root.addView(widgetPanel, panelParams);

        setContentView(root);
    }

    private void showPlans(List<?> plans) {
        planList.removeAllViews();
        // Rows are rebuilt on each load, so the old selection is cleared and the user has to pick
        // again.
        selectedPlan = null;
        for (Object item : plans) {
            // Every element must be a PaymentPlan, or this cast throws.
            ControlPlaneClient.PaymentPlan plan = (ControlPlaneClient.PaymentPlan) item;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackground(panel(PANEL, STROKE, 12));
            row.setTag(plan);
            row.setClickable(true);
            row.setOnClickListener(new PickerClickListener(this, plan, 1));
            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(text(plan.label, 15, TEXT, true));
            labels.addView(text(plan.days + " дн.", 12, MUTED, false));
            row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(text(plan.priceLabel(), 16, ACCENT, true));
            planList.addView(row, spaced(6));
        }
        // An empty list is shown in the error color.
        setStatus(plans.isEmpty() ? "Нет доступных тарифов." : "Выберите тариф.", plans.isEmpty() ? ERROR : MUTED);
    }

    private void selectPlan(ControlPlaneClient.PaymentPlan plan) {
        selectedPlan = plan;
        for (int i = 0; i < planList.getChildCount(); i++) {
            View row = planList.getChildAt(i);
            // This is an identity comparison. Only the exact plan object stored as a row tag is
            // highlighted.
            row.setBackground(panel(PANEL, row.getTag() == plan ? ACCENT : STROKE, 12));
        }
    }

    private void showWidget(boolean shown) {
        widgetPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
        formView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    private void hideWidget() {
        showWidget(false);
    }

    void setStatus(String text, String colorHex) {
        statusView.setText(text);
        statusView.setTextColor(Color.parseColor(colorHex));
    }

    void showError(String text) {
        setStatus(text, ERROR);
    }

    // --- Steps ---

    /** Runs on the executor. */
    private void loadPlansCall() {
        try {
            List<ControlPlaneClient.PaymentPlan> plans = new ControlPlaneClient().getPaymentPlans(host(), port());
            mainHandler.post(new TaskRunnable(this, plans, 11));
        } catch (Exception e) {
            // Any failure, including a parse error, leads to a retry every PLANS_RETRY_SECONDS
            // with no cap until the executor is shut down.
            mainHandler.post(new ActivityTask(2, this));
        }
    }

    private void loadPlansFallback() {
        showError("Не удалось загрузить тарифы. Повторяем через " + PLANS_RETRY_SECONDS + " с…");
        schedule(new ActivityTask(1, this), PLANS_RETRY_SECONDS);
    }

    private void startPayment() {
        // The address is only trimmed and checked for emptiness. Its format is not validated.
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            showError("Укажите e-mail для чека.");
            return;
        }
        if (selectedPlan == null) {
            showError("Выберите тариф.");
            return;
        }
        if (!offerBox.isChecked()) {
            showError("Примите условия оферты.");
            return;
        }
        // The checkbox is read here on the main thread, because the executor must not touch views.
        recurrentChosen = recurrentBox.isChecked();
        setStatus("Создаём заказ…", MUTED);
        // The plan id is captured now, so a different selection made later does not change this
        // request.
        schedule(new DispatchRunnable(this, selectedPlan.id, email, 3), 0);
    }

    /** Runs on the executor; the offer box was checked before this was dispatched. */
    private void startPaymentRequest(String planId, String email) {
        try {
            ControlPlaneClient client = new ControlPlaneClient();
            ControlPlaneClient.PaymentConfig config = client.getPaymentConfig(host(), port());
            // Read once so the recurrent flag and the "recurrent"/"single" mode always agree.
            boolean recurrent = recurrentChosen;
            ControlPlaneClient.PaymentCreateResult created = client.createPayment(
                    host(), port(), planId, email, true, recurrent, recurrent ? "recurrent" : "single");
            // In mock mode the server completes the order directly, and the WebView is never
            // shown.
            if (config.mockInDevelopment) {
                ControlPlaneClient.PaymentStatusResult result = client.completeMockPayment(host(), port(), created.orderId);
                mainHandler.post(new PaymentTask(this, result, result.message, 1));
                return;
            }
            JSONObject page = new JSONObject();
            page.put("orderId", created.orderId);
            // widgetPayload wins over paymentUrl. With neither, the exception below is shown
            // through the catch.
            if (created.widgetPayload != null) {
                page.put("widgetPayload", created.widgetPayload);
            } else if (!created.paymentUrl.isEmpty()) {
                page.put("paymentUrl", created.paymentUrl);
            } else {
                throw new IllegalStateException("Сервер не вернул данные для оплаты.");
            }
            mainHandler.post(new PaymentRunnable(this, page.toString(), 0));
        } catch (Exception e) {
            mainHandler.post(new TaskRunnable(this, e, 10));
        }
    }

    private void openWidget(String json) {
        try {
            JSONObject page = new JSONObject(json);
            // orderId must be stored before polling starts, because pollStatusCall sends it.
            orderId = page.optString("orderId", "");
            JSONObject payload = page.optJSONObject("widgetPayload");
            showWidget(true);
            setStatus("Завершите оплату в форме CloudPayments.", MUTED);
            if (payload != null) {
                // The inline page is given the widget's origin as its base URL instead of an
                // opaque data origin.
                webView.loadDataWithBaseURL("https://widget.cloudpayments.ru/", widgetHtml(payload), "text/html", "UTF-8", null);
            } else {
                // A hosted payment page cannot call the bridge, so the status check starts now.
                webView.loadUrl(page.getString("paymentUrl"));
                startPolling();
            }
        } catch (Exception e) {
            showError(MainActivity.errorText(e));
        }
    }

    /**
     * The JSONObject's string form is inserted as a JavaScript object literal. Both callbacks and
     * a throw during setup end in the bridge.
     */
    static String widgetHtml(JSONObject payload) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<script src=\"https://widget.cloudpayments.ru/bundles/cloudpayments.js\"></script>"
                + "</head><body style=\"background:" + BG + "\"><script>\n"
                + "try {\n"
                + "  new cp.CloudPayments().pay('charge', " + payload + ", {\n"
                + "    onSuccess: function (options) { ShapeShiftPayment.success(); },\n"
                + "    onFail: function (reason, options) { ShapeShiftPayment.fail(String(reason)); }\n"
                + "  });\n"
                + "} catch (e) { ShapeShiftPayment.fail(String(e && e.message || e)); }\n"
                + "</script></body></html>";
    }

    private void startPaidFinish(ControlPlaneClient.PaymentStatusResult result, String message) {
        if (result.paid) {
            finishPaid(result);
        } else {
            // An empty or null server message is replaced with a generic one.
            showError(message == null || message.isEmpty() ? "Оплата не подтверждена." : message);
        }
    }

    private void finishPaid(ControlPlaneClient.PaymentStatusResult result) {
        polling = false;
        Intent data = new Intent();
        data.putExtra("login", result.login);
        data.putExtra("key", result.key);
        setResult(RESULT_OK, data);
        finish();
    }

    private void startPolling() {
        // Guards against a second loop, for example if success fires twice.
        if (polling) {
            return;
        }
        polling = true;
        // A fresh budget of MAX_POLLS. The first check runs immediately and the rest run
        // POLL_SECONDS apart, so 40 checks span about 39 × 3 = 117 s plus request time.
        polls = 0;
        setStatus("Проверяем оплату…", MUTED);
        schedule(this::pollStatusCall, 0);
    }

    /** Runs on the executor. */
    private void pollStatusCall() {
        try {
            ControlPlaneClient.PaymentStatusResult status = new ControlPlaneClient().getPaymentStatus(host(), port(), orderId);
            mainHandler.post(new TaskRunnable(this, status, 9));
        } catch (Exception e) {
            // The main Handler runs posts in FIFO order, so this message is shown before the null
            // result below is handled.
            mainHandler.post(new PaymentRunnable(this, "Проверка оплаты: " + MainActivity.errorText(e), 1));
            // null: no answer this time, poll again without replacing the message above
            mainHandler.post(new TaskRunnable(this, null, 9));
        }
    }

    private void pollResult(ControlPlaneClient.PaymentStatusResult status) {
        // null means the request failed. It still counts toward MAX_POLLS but does not overwrite
        // the error text.
        if (status != null && status.paid) {
            mainHandler.post(new PaymentTask(this, status, status.message, 0));
            return;
        }
        if (status != null) {
            setStatus("Ожидаем оплату…", MUTED);
        }
        if (++polls >= MAX_POLLS) {
            mainHandler.post(new ActivityTask(0, this));
            return;
        }
        schedule(this::pollStatusCall, POLL_SECONDS);
    }

    private void pollTimeout() {
        // Clearing the flag lets a later success callback start a new round of polls.
        polling = false;
        showError("Оплата пока не подтверждена. Если деньги списаны, доступ появится после подтверждения — откройте оплату позже.");
    }

    // --- Helpers ---

    private void schedule(Runnable step, int delaySeconds) {
        // Scheduling on a shut-down executor would throw RejectedExecutionException, so steps
        // arriving after onDestroy are dropped.
        if (!executor.isShutdown()) {
            executor.schedule(step, delaySeconds, TimeUnit.SECONDS);
        }
    }

    private String host() {
        // Both host and port fall back to defaults when MainActivity has stored nothing in PREFS.
        return getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getString("host", "vpn-service.example");
    }

    private int port() {
        return getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getInt("port", 443);
    }

    private int dp(int value) {
        // Rounds to whole pixels. For example, 18 dp at density 2.75 is 49.5, which rounds to 50
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable panel(String fillHex, String strokeHex, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(fillHex));
        drawable.setStroke(dp(1), Color.parseColor(strokeHex));
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private TextView text(String value, int sp, String colorHex, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.parseColor(colorHex));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor(primary ? BG : TEXT));
        button.setBackground(panel(primary ? ACCENT : PANEL, primary ? ACCENT : STROKE, 12));
        return button;
    }

    private CheckBox checkBox(String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(Color.parseColor(TEXT));
        box.setButtonTintList(ColorStateList.valueOf(Color.parseColor(ACCENT)));
        return box;
    }

    private LinearLayout.LayoutParams spaced(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }
}
