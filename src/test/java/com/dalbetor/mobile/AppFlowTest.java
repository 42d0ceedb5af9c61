package com.dalbetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/** One test a job, driven through MainActivity as a user drives it, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    WebApiStandIn api;
    Application app;
    SharedPreferences prefs;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DalbeTorVpnService service;
    int startId;

    @Before
    public void setUp() throws Exception {
        api = new WebApiStandIn();
        api.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        // Point the app at the local api before any activity is built, so every request in the
        // test goes there.
        prefs.edit().putString("host", api.baseUrl()).apply();
    }

    @After
    public void tearDown() {
        // Stop through onStartCommand rather than destroying the service, so its own stop path
        // runs. startId keeps rising across every delivery.
        if (service != null) service.onStartCommand(new Intent(DalbeTorVpnService.ACTION_STOP), 0, ++startId);
        // Only set when a test launched the activity.
        if (controller != null) controller.pause().stop().destroy();
        api.stop();
    }

    // ----- helpers -----

    void account(String login, boolean subscribed) throws Exception {
        ControlPlaneClient client = new ControlPlaneClient();
        // The account is verified with the code the api issued for it; after that, login works.
        client.register(api.baseUrl(), 0, login, login + "@mail.test", "pw-" + login);
        client.verifyEmail(api.baseUrl(), 0, login, login + "@mail.test", api.codeFor(login));
        api.setSubscriptionActive(login, subscribed);
        // Saved credentials make the next launch sign in on its own.
        prefs.edit().putString("login", login).putString("password", "pw-" + login).apply();
    }

    MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // With saved credentials, launch also waits for the sign-in to finish. Every test expects
        // the catalog to give exactly two groups.
        boolean signedIn = !prefs.getString("login", "").isEmpty();
        settle(() -> activity.groups.size() == 2 && (!signedIn || activity.session != null));
        return activity;
    }

    /**
     * Network work finishes on other threads, so this runs the main looper and polls every 20 ms
     * for up to 15 s. On timeout, the failure message carries the visible text.
     */
    void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out; screen: " + screen(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Moves the looper clock ahead, so posts due within millis run without real waiting.
     */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        // Hidden subtrees are skipped, so shows() matches only text that is on screen.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    boolean shows(String part) {
        return screen().contains(part);
    }

    static View find(View root, String text) {
        // Matches the whole text exactly, depth first; the first match wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view " + text + " in " + screen(), view);
        view.performClick();
        // Lets work that the click posted to the main thread run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View card(String nodeId) {
        // Server cards are tagged with their node id.
        return activity.serverColumn.findViewWithTag(nodeId);
    }

    Intent nextService(String action) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Waits until something is started; that next service start must carry this action, or the
        // test fails.
        settle(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(action, next[0].getAction());
        return next[0];
    }

    void deliver(Intent intent) {
        // Built once, from the first intent. Later intents go to the same instance, so its state
        // carries over between them.
        if (service == null) service = Robolectric.buildService(DalbeTorVpnService.class, intent).create().get();
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Connect, with consent the first time, as the device would: the service gets the start intent and comes up. */
    void connect() throws Exception {
        click("Подключить");
        // prepare returns an intent only until consent is given, so later connects skip this
        // block.
        if (VpnService.prepare(activity) != null) {
            Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Clear the pending consent before returning RESULT_OK, so the activity's next prepare
            // sees it granted.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        }
        deliver(nextService(DalbeTorVpnService.ACTION_START));
        settle(DalbeTorVpnService::isRunning);
        // The activity checks the transport once this delay has passed after the tunnel is up;
        // only then does the connected text show.
        idleFor(MainActivity.TRANSPORT_CHECK_MS);
        settle(() -> shows("VPN подключён"));
    }

    JSONObject config() throws Exception {
        // The config written at each connect; tests read outbounds and route rules from it.
        File file = new File(new File(app.getFilesDir(), "sing-box"), "dalbetor-config.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    // ----- jobs -----

    @Test
    public void startShowsVpnPageWithSavedSession() throws Exception {
        account("anna", true);
        launch();
        assertTrue(activity.accountCard.getText().toString().startsWith("anna · подписка до "));
        assertEquals("Подключить", activity.connectButton.getText().toString());
        assertEquals("vpn", activity.pageName);
    }

    @Test
    public void catalogGroupsNodesAndReportsFailure() throws Exception {
        launch();
        assertEquals(2, activity.serverColumn.getChildCount());
        ServerNodeGroup amsterdam = activity.groups.get(0);
        assertEquals("nl-ams-1-trojan", amsterdam.trojan.id);
        assertEquals("nl-ams-1-vless", amsterdam.vless.id);
        assertNotNull(find(card("127.0.0.3"), "Trojan"));
        assertFalse(activity.groups.get(1).canSwitch());

        // With the api stopped, a refresh must report the load failure.
        api.stop();
        click("Обновить");
        settle(() -> shows("Не удалось загрузить серверы"));
    }

    @Test
    public void pingShowsMillisecondsOrOffline() throws Exception {
        launch();
        // Pings run in the background, so wait until both groups leave the checking state.
        settle(() -> !activity.groups.get(0).trojan.livePing.equals("checking")
                && !activity.groups.get(1).trojan.livePing.equals("checking"));
        assertTrue(activity.groups.get(0).trojan.livePing.matches("\\d+ ms"));
        // Group 0 must answer with a millisecond figure; group 1 must read offline.
        assertEquals("offline", activity.groups.get(1).trojan.livePing);
        assertTrue(shows("Trojan · offline"));
    }

    @Test
    public void chosenServerAndProtocolSurviveRestart() throws Exception {
        launch();
        // Choose the second group, then switch the first group's card from Trojan to VLESS.
        card("127.0.0.4").performClick();
        find(card("127.0.0.3"), "Trojan").performClick();
        assertNotNull(find(card("127.0.0.3"), "VLESS"));
        // Destroy fully, so the relaunch must read both choices back from storage.
        controller.pause().stop().destroy();

        launch();
        assertEquals("127.0.0.4", activity.selectedGroup.nodeId);
        assertTrue(activity.groups.get(0).useVless);
        assertEquals("nl-ams-1-vless", activity.groups.get(0).active().id);
    }

    @Test
    public void registerVerifyAndResendCode() throws Exception {
        launch();
        activity.accountCard.performClick();
        activity.nickField.setText("boris");
        activity.emailField.setText("boris@mail.test");
        click("Зарегистрироваться");
        assertTrue(shows("Заполните никнейм, e-mail и пароль."));

        activity.registerPasswordField.setText("secret");
        click("Зарегистрироваться");
        settle(() -> shows("Подтверждение e-mail"));
        click("Подтвердить");
        assertTrue(shows("Введите код из письма."));
        // A wrong code must be refused. codeFor is read only after the resend, so it yields the
        // current code.
        activity.codeField.setText("000000");
        click("Подтвердить");
        settle(() -> shows("Код не принят"));
        click("Отправить код ещё раз");
        settle(() -> shows("Новый код отправлен."));

        activity.codeField.setText(api.codeFor("boris"));
        click("Подтвердить");
        settle(() -> shows("Аккаунт: boris"));
        assertEquals("boris", prefs.getString("login", ""));
        assertEquals("secret", prefs.getString("password", ""));
    }

    @Test
    public void loginRefusesWrongPasswordAndLogsOut() throws Exception {
        account("clara", false);
        // The account exists but no credentials are saved, so launch starts as a guest.
        prefs.edit().remove("login").remove("password").apply();
        launch();
        activity.accountCard.performClick();
        activity.loginField.setText("clara");
        activity.passwordField.setText("wrong");
        click("Войти");
        settle(() -> shows("Вход не выполнен: Wrong login or password."));
        assertNull(activity.session);

        activity.passwordField.setText("pw-clara");
        click("Войти");
        settle(() -> shows("Аккаунт: clara"));
        assertTrue(shows("Подписка не активна"));

        click("Выйти");
        assertNull(activity.session);
        assertEquals("", prefs.getString("login", ""));
        assertTrue(activity.accountCard.getText().toString().startsWith("Гость"));
    }

    @Test
    public void connectNeedsSubscriptionThenBringsTunnelUpAndDown() throws Exception {
        account("dmitry", false);
        launch();
        click("Подключить");
        // Without an active subscription, connect is refused and no service is started.
        assertTrue(shows("Подписка не активна: оформите её, чтобы подключиться."));
        assertNull(shadowOf(app).getNextStartedService());

        api.setSubscriptionActive("dmitry", true);
        // A fresh launch picks up the changed subscription.
        controller.pause().stop().destroy();
        launch();
        connect();
        JSONObject proxy = config().getJSONArray("outbounds").getJSONObject(0);
        assertEquals("trojan", proxy.getString("type"));
        assertEquals("127.0.0.3", proxy.getString("server"));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
        // The tunnel takes a /30 address, and this app's own package is left out of it.
        assertTrue(tun.addresses.contains("172.19.0.1/30"));
        assertTrue(tun.disallowedApplications.contains(app.getPackageName()));
        assertEquals("Отключить", activity.connectButton.getText().toString());

        click("Отключить");
        deliver(nextService(DalbeTorVpnService.ACTION_STOP));
        settle(() -> shows("VPN отключён."));
        assertFalse(DalbeTorVpnService.isRunning());
        assertEquals("Подключить", activity.connectButton.getText().toString());
    }

    @Test
    public void sniFallsBackToNextMaskAndHealthFailureRestarts() throws Exception {
        account("egor", true);
        launch();
        // Consent counts as given for the click, so the activity sends the start without asking.
        ShadowVpnService.setPrepareResult(null);
        click("Подключить");
        // The first start does not come up: Android withholds the TUN.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        deliver(nextService(DalbeTorVpnService.ACTION_START));
        settle(() -> !DalbeTorVpnService.isStarting());
        ShadowVpnService.setPrepareResult(null);
        // After the check delay the activity retries with the next mask; the retried config must
        // carry it as server_name.
        idleFor(MainActivity.TRANSPORT_CHECK_MS);
        deliver(nextService(DalbeTorVpnService.ACTION_START));
        assertEquals("vk.com", config().getJSONArray("outbounds").getJSONObject(0).getJSONObject("tls").getString("server_name"));
        settle(DalbeTorVpnService::isRunning);
        idleFor(MainActivity.TRANSPORT_CHECK_MS);
        settle(() -> shows("маска vk.com"));
        // The mask that worked is saved for later connects.
        assertEquals("vk.com", prefs.getString("sni", ""));

        // The node in use stops answering: the watchdog stops and restarts the VPN.
        VpnServer live = activity.connectServer;
        // Closing the node makes the health check fail.
        api.closeNode(live.id);
        Intent restart = failHealthCheckAndRestart();
        deliver(restart);
        // The restart reuses the same server rather than moving to another node.
        assertEquals(live.id, activity.connectServer.id);
        settle(DalbeTorVpnService::isRunning);
        idleFor(MainActivity.RESTART_CHECK_MS);
        settle(() -> shows("VPN восстановлен."));

        // The next failed check restarts again; the user cancels while it connects, and it stays cancelled.
        restart = failHealthCheckAndRestart();
        // Cancel between the stop and the pending start. That start must not keep the VPN up, and
        // no further start may follow.
        activity.connectButton.performClick();
        deliver(restart);
        deliver(nextService(DalbeTorVpnService.ACTION_STOP));
        // Two restart check periods pass with nothing new started.
        idleFor(2 * MainActivity.RESTART_CHECK_MS);
        assertFalse(activity.connecting);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(DalbeTorVpnService.isRunning());
    }

    Intent failHealthCheckAndRestart() throws Exception {
        // The service's running broadcast arms the watchdog; the clock moves on only after it.
        settle(() -> shows("VPN подключён через встроенный"));
        // One health interval after arming, the check against the closed node fails.
        idleFor(MainActivity.HEALTH_INTERVAL_MS);
        settle(() -> shows("Проверка VPN не прошла"));
        deliver(nextService(DalbeTorVpnService.ACTION_STOP));
        settle(() -> !DalbeTorVpnService.isRunning());
        // The activity posts the new start only after this delay.
        idleFor(MainActivity.RESTART_DELAY_MS);
        return nextService(DalbeTorVpnService.ACTION_START);
    }

    @Test
    public void domainsAreAddedToggledDeletedAndRoutedDirect() throws Exception {
        account("fedor", true);
        launch();
        MainActivity.showPage(activity, "exclusions");
        // Input is normalised: scheme, path and case are dropped, which leaves example.org.
        activity.domainField.setText("https://Example.org/login");
        click("Добавить");
        assertEquals("example.org", activity.domains.get(0));
        activity.domainSearch.setText("example");
        // The search text filters the adapter.
        assertEquals(1, activity.domainAdapter.getCount());

        // A parent for getView only; the rows are never attached to the window.
        ListView list = new ListView(activity);
        View row = activity.domainAdapter.getView(0, null, list);
        ((CheckBox) row.findViewWithTag("box")).performClick();
        // The checkbox turns the domain off; clicking the row turns it back on.
        assertFalse(activity.domainEnabled.contains("example.org"));
        row.performClick();
        assertTrue(activity.domainEnabled.contains("example.org"));
        // A row that is dropped is not kept alive by the icon loader.
        WeakReference<View> dropped = new WeakReference<>(activity.domainAdapter.getView(0, null, list));
        // gc is only a request, so it is repeated up to 20 times.
        for (int i = 0; i < 20 && dropped.get() != null; i++) System.gc();
        assertNull(dropped.get());
        activity.domainSearch.setText("sberbank.ru");
        // Reuse row as convertView. Deleting must drop the domain both in memory and from the
        // saved list.
        activity.domainAdapter.getView(0, row, list).findViewWithTag("delete").performClick();
        assertFalse(activity.domains.contains("sberbank.ru"));
        // Domains are saved one per line. Padding with newlines makes the check match a whole line
        // only.
        assertFalse(("\n" + prefs.getString("domains", "") + "\n").contains("\nsberbank.ru\n"));

        MainActivity.showPage(activity, "vpn");
        connect();
        // Enabled domains go into the route rules; deleted ones must not.
        String directRules = config().getJSONObject("route").getJSONArray("rules").toString();
        assertTrue(directRules.contains("\"example.org\""));
        assertFalse(directRules.contains("\"sberbank.ru\""));
    }

    @Test
    public void pickedAppIsSavedAndExcludedFromTheTunnel() throws Exception {
        installLauncherApp("org.example.notes", "Notes");
        account("galina", true);
        launch();
        MainActivity.showPage(activity, "exclusions");
        click("Выбрать приложения");
        // The dialog does not appear at once after the click, so wait for it.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "Notes"));
        ListView list = new ListView(activity);
        View row = ((ListView) findList(dialog.getWindow().getDecorView())).getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewWithTag("box")).performClick();
        // A single pick is stored as the bare package name.
        assertEquals("org.example.notes", prefs.getString("excluded_apps", ""));
        dialog.dismiss();

        MainActivity.showPage(activity, "vpn");
        connect();
        assertTrue(ShadowVpnServiceBuilder.lastEstablished().disallowedApplications.contains("org.example.notes"));
    }

    /**
     * Registers the package together with a launcher activity, so it is listed among launchable
     * apps.
     */
    void installLauncherApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.nonLocalizedLabel = label;
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    static View findList(View root) {
        if (root instanceof ListView) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void purchaseActivatesSubscription() throws Exception {
        account("hanna", false);
        launch();
        activity.accountCard.performClick();
        click("Оформить подписку");
        // The account e-mail is handed to the payment screen.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("hanna@mail.test", request.getStringExtra("email"));
        // Built from the very intent the activity sent.
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, request).setup();
        PaymentActivity pay = payment.get();
        settle(() -> pay.planList.getChildCount() == 2);
        pay.planList.getChildAt(0).performClick();
        pay.payButton.performClick();
        // Paying without accepting the offer terms is refused.
        assertEquals("Примите условия оферты.", pay.statusView.getText().toString());

        pay.offerBox.setChecked(true);
        pay.payButton.performClick();
        settle(() -> pay.widgetPanel.getVisibility() == View.VISIBLE);
        // The widget page must carry the order the api just created.
        assertTrue(shadowOf(pay.webView).getLastLoadDataWithBaseURL().data.contains(api.lastOrderId()));
        ((PaymentActivity.WidgetBridge) shadowOf(pay.webView).getJavascriptInterface("ShapeShiftPayment")).success();
        // Widget success alone does not finish the screen; it waits until the api reports the
        // order paid.
        settle(() -> pay.statusView.getText().toString().equals("Ожидаем оплату…"));
        assertFalse(pay.isFinishing());

        api.markPaid(api.lastOrderId());
        settle(pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // The payment result is handed back to the activity here, since nothing routes it on its
        // own.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        settle(() -> activity.session.subscriptionActive);
        assertTrue(shows("Подписка активна до"));
        payment.pause().stop().destroy();
    }

    @Test
    public void newerVersionIsOfferedAndInstalledThroughFileProvider() throws Exception {
        api.setAndroidVersion("1.47");
        account("ivan", true);
        launch();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Версия 1.47"));

        File apk = new File(new File(app.getCacheDir(), "updates"), "shapeshift-vpn-1.47.apk");
        // Runs on the test thread, so the install intent has already been started by the next
        // line.
        new TaskRunnable(activity, apk, 6).run();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is served through the app's FileProvider under the updates path.
        assertEquals("content://com.dalbetor.mobile.fileprovider/updates/shapeshift-vpn-1.47.apk", install.getData().toString());
    }

    @Test
    public void expiredSubscriptionStopsTheVpn() throws Exception {
        account("julia", true);
        launch();
        connect();
        // MainActivity is created again while the VPN runs: its guard still stops the VPN.
        controller.pause().stop().destroy();
        launch();
        api.setSubscriptionActive("julia", false);
        // One guard interval lets the guard see the lapsed subscription.
        idleFor(MainActivity.GUARD_INTERVAL_MS);
        settle(() -> shows("Подписка закончилась, VPN отключён."));
        deliver(nextService(DalbeTorVpnService.ACTION_STOP));
        assertFalse(DalbeTorVpnService.isRunning());

        // Logging out while connected stops the VPN too.
        api.setSubscriptionActive("julia", true);
        controller.pause().stop().destroy();
        launch();
        connect();
        activity.accountCard.performClick();
        click("Выйти");
        deliver(nextService(DalbeTorVpnService.ACTION_STOP));
        assertFalse(DalbeTorVpnService.isRunning());
    }

    @Test
    public void serviceStopsOnRevokeAndReconnectsAfterUnexpectedStop() throws Exception {
        account("kirill", true);
        launch();
        connect();
        // Revoke stops the service at once, with no stop intent.
        service.onRevoke();
        assertFalse(DalbeTorVpnService.isRunning());
        assertEquals("Android отозвал разрешение VPN.", DalbeTorVpnService.getLastMessage());

        deliver(startIntentFromConfig());
        settle(DalbeTorVpnService::isRunning);
        new ServiceStopCallback(service).onUnexpectedServiceStop();
        // The first unexpected stop reconnects, and starting is set right away.
        assertTrue(DalbeTorVpnService.isStarting());
        settle(DalbeTorVpnService::isRunning);
        // A second unexpected stop within two minutes leaves the VPN down.
        new ServiceStopCallback(service).onUnexpectedServiceStop();
        assertFalse(DalbeTorVpnService.isRunning());
        assertEquals("sing-box снова остановился, VPN отключён.", DalbeTorVpnService.getLastMessage());

        // A start during the reconnect delay is the one that stays up.
        service = null;
        // With the reference dropped, deliver builds a new service.
        deliver(startIntentFromConfig());
        settle(DalbeTorVpnService::isRunning);
        new ServiceStopCallback(service).onUnexpectedServiceStop();
        deliver(startIntentFromConfig());
        settle(DalbeTorVpnService::isRunning);
        // Lets the pending reconnect delay pass; the tunnel from the later start must still be
        // open afterwards.
        Thread.sleep(1_000);
        assertTrue(ShadowVpnServiceBuilder.lastEstablished().descriptor.getFileDescriptor().valid());

        deliver(new Intent(DalbeTorVpnService.ACTION_STOP));
        assertFalse(DalbeTorVpnService.isRunning());
        assertEquals("VPN отключён.", DalbeTorVpnService.getLastMessage());
    }

    Intent startIntentFromConfig() {
        return new Intent(DalbeTorVpnService.ACTION_START).putExtra(DalbeTorVpnService.EXTRA_CONFIG_PATH,
                new File(new File(app.getFilesDir(), "sing-box"), "dalbetor-config.json").getAbsolutePath());
    }

    @Test
    public void drawerOpensEachPage() throws Exception {
        launch();
        // Drawer item text paired with the page name it opens.
        String[][] items = {{"Исключения", "exclusions"}, {"Аккаунт", "account"}, {"VPN", "vpn"}};
        for (String[] item : items) {
            click("☰");
            // Lets the drawer animation finish before its position is checked.
            idleFor(300);
            assertEquals(View.VISIBLE, activity.drawer.getVisibility());
            assertEquals(0f, activity.drawer.getTranslationX(), 0.01f);
            click(item[0]);
            idleFor(300);
            assertEquals(item[1], activity.pageName);
            assertEquals(View.GONE, activity.drawer.getVisibility());
        }
    }
}
