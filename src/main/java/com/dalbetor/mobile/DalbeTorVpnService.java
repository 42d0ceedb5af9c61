/*
 * Runs an Android VPN service that reads a config file, starts a native LibboxNativeBridge on a
 * single worker thread, and reports state through static flags, a broadcast limited to this app,
 * and an ongoing foreground notification. Every start, stop, revoke, destroy, failure and watchdog
 * timeout increments startGeneration under lock. A start that finishes after a newer start or a
 * stop therefore sees a mismatched generation and closes its own bridge instead of publishing it.
 * Each start arms a 40-second watchdog. An unexpected stop is restarted once, and old bridges are
 * closed on separate daemon threads.
 */
package com.dalbetor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DalbeTorVpnService extends VpnService {
    /**
     * Intent actions accepted by onStartCommand; any other action is ignored and the service is
     * not restarted.
     */
    public static final String ACTION_START = "com.dalbetor.mobile.action.START_VPN";
    public static final String ACTION_STOP = "com.dalbetor.mobile.action.STOP_VPN";

    /**
     * Status broadcast action, carrying the running, starting and message extras below.
     */
    public static final String BROADCAST_STATUS = "com.dalbetor.mobile.broadcast.VPN_STATUS";
    public static final String EXTRA_RUNNING = "running";
    public static final String EXTRA_STARTING = "starting";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CONFIG_PATH = "config_path";
    public static final String EXTRA_PROFILE_NAME = "profile_name";

    private static final String TAG = "DalbeTorVpnService";
    private static final String CHANNEL_ID = "dalbetor_vpn";
    static final int NOTIFICATION_ID = 9242;
    private static final String PREFS = "dalbetor_settings";
    /**
     * How long the watchdog waits for a start to reach the running state before it tears the
     * attempt down.
     */
    private static final long START_TIMEOUT_MS = 40_000L;

    /**
     * A single thread, so start attempts run one at a time in submission order; onDestroy
     * interrupts it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards the bridge reference together with the running, starting and startGeneration
     * transitions, so a check and the update that follows it happen as one step.
     */
    private final Object lock = new Object();

    /**
     * The currently published bridge; it is only replaced or detached while holding lock.
     */
    private LibboxNativeBridge bridge;
    private String currentProfile = "ShapeShift";
    /**
     * Saved by startTunnel so handleUnexpectedServiceStop can restart with the same config.
     */
    private volatile String lastConfigPath;
    /**
     * Start token: each attempt captures its value, and any later increment marks that attempt
     * stale.
     */
    private volatile int startGeneration;
    /**
     * Starts at 0, so the first unexpected stop is always far outside the 120-second window and
     * triggers a restart.
     */
    private volatile long lastUnexpectedReconnectMs;
    /**
     * Generation stamped by handleUnexpectedServiceStop and compared again by restartTunnel after
     * its delay.
     */
    private volatile int restartGeneration;
    /**
     * Set by stop and revoke, cleared by start; it suppresses automatic restarts and the destroy
     * warning.
     */
    private volatile boolean explicitStopRequested;

    /**
     * Static so the UI can read state without binding; they always reflect the latest instance's
     * last transition.
     */
    private static volatile boolean running;
    private static volatile boolean starting;
    private static volatile String lastMessage = "VPN stopped.";

    public static boolean isRunning() {
        return running;
    }

    public static boolean isStarting() {
        return starting;
    }

    public static String getLastMessage() {
        return lastMessage;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.init(this);
        DebugLog.add("DalbeTorVpnService.onCreate");
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action or config, so nothing is started and the system is asked
        // not to restart the service.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();
        DebugLog.add("onStartCommand action=" + action + " startId=" + startId);

        if (ACTION_STOP.equals(action)) {
            DebugLog.add("ACTION_STOP");
            explicitStopRequested = true;
            stopTunnel("VPN отключён.", true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // The trimmed profile falls back to "ShapeShift" when blank, and the generation increment
        // makes any in-flight start stale.
        if (ACTION_START.equals(action)) {
            explicitStopRequested = false;
            String configPath = intent.getStringExtra(EXTRA_CONFIG_PATH);
            String profile = intent.getStringExtra(EXTRA_PROFILE_NAME);
            currentProfile = profile == null || profile.trim().isEmpty() ? "ShapeShift" : profile.trim();
            final int generation = ++startGeneration;
            DebugLog.add("ACTION_START configPath=" + configPath + " profile=" + currentProfile + " generation=" + generation);
            // Set before the broadcast so its starting extra reads true; the service becomes
            // foreground before the slow native start runs on the worker.
            starting = true;
            running = false;
            startForegroundSafe("Запуск " + currentProfile + "...");
            broadcast(false, "Запускаю встроенный Karing-style VPN: " + currentProfile + "...");
            worker.execute(new VpnServiceTask(generation, this, configPath));
            startWatchdog(generation, currentProfile);
            // If the process is killed, the system redelivers this same intent, which repeats the
            // start with the same config path.
            return START_REDELIVER_INTENT;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        explicitStopRequested = true;
        stopTunnel("Android отозвал разрешение VPN.", true);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        final LibboxNativeBridge oldBridge;
        final boolean wasRunning;
        synchronized (lock) {
            // Captured before clearing, so the warning below only goes out when a live tunnel ends
            // without a user stop or revoke.
            wasRunning = running;
            oldBridge = detachBridgeLocked();
            running = false;
            starting = false;
            startGeneration++;
        }
        stopForegroundSafe();
        if (wasRunning && !explicitStopRequested) {
            broadcast(false, "Android остановил VPN service. Открой приложение и нажми Connect ещё раз.");
        }
        closeQuietlyAsync(oldBridge);
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. It publishes the new bridge before starting it, so a stop that
     * arrives during a blocking start can still detach and close it.
     */
    private void startTunnel(String configPath, int generation) {
        LibboxNativeBridge localBridge = null;
        try {
            DebugLog.add("startTunnel generation=" + generation + " configPath=" + configPath);
            lastConfigPath = configPath;
            if (configPath == null || configPath.trim().isEmpty()) {
                throw new IllegalArgumentException("config path is empty");
            }
            File configFile = new File(configPath);
            if (!configFile.isFile()) {
                throw new IllegalArgumentException("config file not found: " + configPath);
            }

            String config = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
            DebugLog.add("startTunnel config length=" + config.length());
            // Excluded apps come from the "excluded_apps" preference, which may be empty.
            Set<String> excludedPackages = parseExcludedPackages(getSharedPreferences(PREFS, MODE_PRIVATE).getString("excluded_apps", ""));
            localBridge = new LibboxNativeBridge(this, excludedPackages);
            localBridge.setUnexpectedStopListener(new ServiceStopCallback(this));

            LibboxNativeBridge oldBridge;
            synchronized (lock) {
                // Any previous bridge is swapped out atomically and closed off this thread.
                oldBridge = detachBridgeLocked();
                bridge = localBridge;
            }
            closeQuietlyAsync(oldBridge);

            broadcast(false, "Инициализирую Karing-style libbox CommandServer для " + currentProfile + "...");
            DebugLog.add("bridge.start begin");
            // Blocks until the native side returns or throws.
            localBridge.start(config);
            DebugLog.add("bridge.start returned");

            boolean stale;
            synchronized (lock) {
                // Example: a start with generation 3 is in progress when the user stops, which
                // makes startGeneration 4 and bridge null, so this start is stale and closes its
                // own bridge without reporting "connected".
                stale = generation != startGeneration || bridge != localBridge;
                if (!stale) {
                    starting = false;
                    running = true;
                }
            }
            if (stale) {
                closeQuietlyAsync(localBridge);
                return;
            }

            startForegroundSafe("Подключено: " + currentProfile);
            broadcast(true, "VPN подключён через встроенный Karing-style sing-box/libbox: " + currentProfile);
        } catch (Throwable error) {
            Log.e(TAG, "startTunnel failed", error);
            DebugLog.add("startTunnel failed", error);
            String message = "Ошибка native VPN: " + cleanMessage(error);
            final LibboxNativeBridge oldBridge;
            synchronized (lock) {
                // If this bridge is still the published one, or none was built, the published
                // reference is detached. Otherwise something newer already replaced it, and only
                // the local bridge is closed.
                oldBridge = (localBridge == null || bridge == localBridge) ? detachBridgeLocked() : localBridge;
                running = false;
                starting = false;
                startGeneration++;
            }
            broadcast(false, message);
            stopForegroundSafe();
            stopSelf();
            closeQuietlyAsync(oldBridge);
        }
    }

    /**
     * The daemon thread acts only if, after 40 seconds, the same generation is still starting and
     * not running. Example: start 5 reaches running at 10 seconds, so its watchdog returns without
     * doing anything.
     */
    private void startWatchdog(int generation, String profile) {
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(START_TIMEOUT_MS);
            } catch (InterruptedException ignored) {
                // Interruption cancels the watchdog.
                return;
            }
            final LibboxNativeBridge oldBridge;
            synchronized (lock) {
                if (generation != startGeneration || !starting || running) return;
                oldBridge = bridge;
                bridge = null;
                running = false;
                starting = false;
                startGeneration++;
            }
            DebugLog.add("watchdog timeout generation=" + generation + " profile=" + profile);
            broadcast(false, "Ошибка native VPN: libbox не открыл Android TUN за 40 секунд. Запуск теперь Karing-style через CommandServer в фоновых потоках; пришли Logcat + файл libbox-stderr.log, если повторится.");
            stopForegroundSafe();
            stopSelf();
            closeQuietlyAsync(oldBridge);
        }, "DalbeTorVpnStartWatchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /**
     * Detaches and closes the bridge, clears both flags and invalidates in-flight starts. A null
     * message becomes the default text.
     */
    private void stopTunnel(String message, boolean broadcast) {
        DebugLog.add("stopTunnel sendBroadcast=" + broadcast + " message=" + message);
        final LibboxNativeBridge oldBridge;
        synchronized (lock) {
            oldBridge = detachBridgeLocked();
            running = false;
            starting = false;
            startGeneration++;
        }
        if (broadcast) broadcast(false, message == null ? "VPN отключён." : message);
        stopForegroundSafe();
        closeQuietlyAsync(oldBridge);
    }

    /**
     * The caller must hold lock; this returns the old bridge, possibly null, for closing outside
     * the lock.
     */
    private LibboxNativeBridge detachBridgeLocked() {
        LibboxNativeBridge old = bridge;
        bridge = null;
        return old;
    }

    /**
     * Example of the 120-second window: a stop at time T restarts and records T. Another stop at
     * T+90s falls inside the window, so the VPN stops for good. One at T+130s restarts again.
     */
    void handleUnexpectedServiceStop() {
        if (explicitStopRequested) return;
        long nowMs = System.currentTimeMillis();
        if (nowMs - lastUnexpectedReconnectMs < 120_000L) {
            stopTunnel("sing-box снова остановился, VPN отключён.", true);
            stopSelf();
            return;
        }
        String configPath = lastConfigPath;
        // With no saved path, nothing can be restarted and the state is left as it is.
        if (configPath == null || configPath.trim().isEmpty()) return;
        lastUnexpectedReconnectMs = nowMs;
        final LibboxNativeBridge oldBridge;
        final int generation;
        synchronized (lock) {
            // Checked again under lock, because a user stop may land between the early check and
            // this point.
            if (explicitStopRequested) return;
            oldBridge = detachBridgeLocked();
            running = false;
            starting = true;
            // Both fields get the same value, so restartTunnel can tell whether anything happened
            // since.
            generation = restartGeneration = ++startGeneration;
        }
        closeQuietlyAsync(oldBridge);
        broadcast(false, "VPN перезапускается после неожиданной остановки sing-box...");
        // The restart is queued on the worker, behind any start already there.
        worker.execute(new TaskRunnable(this, configPath, 13));
        startWatchdog(generation, currentProfile);
    }

    /**
     * Waits 1.5 seconds before restarting; an interrupt restores the flag and abandons the
     * restart.
     */
    private void restartTunnel(String configPath) {
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        // The generation was taken before the delay, so a stop or a new start during the sleep,
        // which bumps startGeneration, wins and the restart is dropped.
        int generation = restartGeneration;
        if (explicitStopRequested || generation != startGeneration) return;
        startTunnel(configPath, generation);
    }

    /**
     * These static forwarders let other classes in the package reach private instance methods.
     */
    static void invokeUnexpectedStop(DalbeTorVpnService service) {
        service.handleUnexpectedServiceStop();
    }

    static void invokeStartWatchdog(int generation, DalbeTorVpnService service, String profile) {
        service.startWatchdog(generation, profile);
    }

    static void invokeStartTunnel(int generation, DalbeTorVpnService service, String configPath) {
        service.startTunnel(configPath, generation);
    }

    static void invokeCloseQuietly(DalbeTorVpnService service, LibboxNativeBridge oldBridge) {
        service.closeQuietly(oldBridge);
    }

    static void invokeRestartTunnel(DalbeTorVpnService service, String configPath) {
        service.restartTunnel(configPath);
    }

    /**
     * Failures, for example when the service is not in the foreground, are swallowed.
     */
    private void stopForegroundSafe() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * On Q and later it goes through VpnApiCompat, and on any failure it falls back to plain
     * startForeground. Errors are only logged, so the start itself goes on.
     */
    private void startForegroundSafe(String text) {
        Notification notification = buildNotification(text);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnApiCompat.startForegroundService(this, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Throwable e) {
            Log.w(TAG, "startForeground dataSync failed", e);
            DebugLog.add("startForeground dataSync failed", e);
            try {
                startForeground(NOTIFICATION_ID, notification);
            } catch (Throwable fallbackError) {
                Log.w(TAG, "startForeground fallback failed", fallbackError);
                DebugLog.add("startForeground fallback failed", fallbackError);
            }
        }
    }

    /**
     * Tapping the notification reopens MainActivity, reusing an existing top instance; a null text
     * shows a default line.
     */
    private Notification buildNotification(String text) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("ShapeShift VPN")
                .setContentText(text == null ? "Native VPN running" : text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Low importance keeps the ongoing notification quiet; creating an existing channel id again
     * has no effect on Android.
     */
    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ShapeShift VPN", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Native sing-box VPN status");
        manager.createNotificationChannel(channel);
    }

    /**
     * lastMessage is updated before sending. isRunning is passed in explicitly, while the starting
     * extra reads the static flag at send time, and setPackage restricts delivery to this app.
     */
    private void broadcast(boolean isRunning, String message) {
        lastMessage = message == null ? "" : message;
        DebugLog.add("broadcast running=" + isRunning + " starting=" + starting + " message=" + lastMessage);
        Intent intent = new Intent(BROADCAST_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_RUNNING, isRunning);
        intent.putExtra(EXTRA_STARTING, starting);
        intent.putExtra(EXTRA_MESSAGE, lastMessage);
        sendBroadcast(intent);
    }

    /**
     * Walks to the root cause. Example: a wrapper around IOException("denied") gives "IOException:
     * denied", and a blank message gives just the type name.
     */
    private static String cleanMessage(Throwable error) {
        Throwable cur = error;
        while (cur.getCause() != null) cur = cur.getCause();
        String msg = cur.getMessage();
        String type = cur.getClass().getSimpleName();
        return msg == null || msg.trim().isEmpty() ? type : type + ": " + msg;
    }

    /**
     * Splits on runs of CR, LF, comma, semicolon or space, keeps first-seen order and drops
     * duplicates. Example: "a.b, c.d\n# x" gives {a.b, c.d, x}, because only the token "#" itself
     * is skipped. A null or empty input gives an empty set.
     */
    private static Set<String> parseExcludedPackages(String raw) {
        Set<String> packages = new LinkedHashSet<>();
        if (raw == null) return packages;
        String[] lines = raw.split("[\\r\\n,; ]+");
        for (String line : lines) {
            String value = line == null ? "" : line.trim();
            if (value.isEmpty()) continue;
            if (value.startsWith("#")) continue;
            packages.add(value);
        }
        return packages;
    }

    private void closeQuietly(LibboxNativeBridge oldBridge) {
        if (oldBridge == null) return;
        try { oldBridge.close(); } catch (Throwable error) { Log.w(TAG, "bridge close failed", error); }
    }

    /**
     * Native teardown runs on its own daemon thread, so neither the caller nor anyone holding lock
     * blocks on it.
     */
    private void closeQuietlyAsync(LibboxNativeBridge oldBridge) {
        if (oldBridge == null) return;
        Thread closer = new Thread(new TaskRunnable(this, oldBridge, 12), "DalbeTorVpnBridgeCloser");
        closer.setDaemon(true);
        closer.start();
    }
}
