/*
 * Keeps a debug log in a bounded in-memory buffer and also appends it to a file in the app's files
 * directory. On request it assembles a text report from app and device details, VPN service state,
 * saved panel settings, network details, the ends of several files and the memory buffer. LOCK
 * guards every access to the buffer and the file. Both logging and reporting act only when
 * BuildConfig.DEBUG is true. Entries reach the file only after init has run; buildReport calls
 * init itself.
 */
package com.dalbetor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DebugLog {
    private static final int MAX_MEMORY_CHARS = 64 * 1024;
    private static final int MAX_REPORT_FILE_CHARS = 48 * 1024;
    /**
     * Guards MEMORY and logFile together, so a single entry lands in the buffer and in the file
     * without another thread's entry in between.
     */
    private static final Object LOCK = new Object();
    private static final StringBuilder MEMORY = new StringBuilder();
    /**
     * Stays null until init runs; until then entries go to memory only.
     */
    private static File logFile;

    private DebugLog() {}

    public static void init(Context context) {
        if (context == null) return;
        synchronized (LOCK) {
            // Repeat calls keep the first file, so init is safe to call from several entry points.
            if (logFile != null) return;
            logFile = new File(context.getFilesDir(), "dalbetor-debug.log");
        }
    }

    public static void add(String line) {
        if (!BuildConfig.DEBUG) return;
        // A null line still produces a timestamped entry with empty text.
        String safe = line == null ? "" : line;
        String entry = timestamp() + " " + safe + "\n";
        synchronized (LOCK) {
            MEMORY.append(entry);
            trimMemoryLocked();
            if (logFile != null) {
                // Opens the file in append mode for each entry and swallows write errors, so
                // logging never throws to its caller.
                try (FileOutputStream out = new FileOutputStream(logFile, true)) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void add(String label, Throwable error) {
        add(label + ": " + throwableSummary(error));
    }

    public static String buildReport(Context context) {
        // In release builds it returns fixed text and reads nothing.
        if (!BuildConfig.DEBUG) return "Debug report is disabled in release builds.";
        init(context);
        StringBuilder report = new StringBuilder();
        report.append("=== ShapeShift Android Debug Report ===\n");
        report.append("time=").append(timestamp()).append('\n');
        report.append("app=").append(appVersion(context)).append('\n');
        report.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" sdk=").append(Build.VERSION.SDK_INT)
                .append(" android=").append(Build.VERSION.RELEASE).append('\n');
        report.append("vpn.running=").append(DalbeTorVpnService.isRunning())
                .append(" vpn.starting=").append(DalbeTorVpnService.isStarting()).append('\n');
        report.append("vpn.lastMessage=").append(DalbeTorVpnService.getLastMessage()).append('\n');
        appendPrefs(report, context);
        appendNetworks(report, context);

        File configFile = new File(new File(context.getFilesDir(), "sing-box"), "dalbetor-config.json");
        // Each file contributes at most its last MAX_REPORT_FILE_CHARS characters, with secrets
        // masked.
        appendFile(report, "generated config redacted", configFile, true);
        appendFile(report, "libbox stderr redacted", new File(context.getFilesDir(), "libbox-stderr.log"), true);
        appendFile(report, "app debug log file redacted", logFile, true);

        // Copies the buffer under the lock so a concurrent add cannot change it while it is being
        // appended.
        synchronized (LOCK) {
            report.append("\n--- app debug memory ---\n");
            report.append(MEMORY);
        }
        return report.toString();
    }

    public static String redactSecrets(String text) {
        if (text == null) return "";
        return text
                .replaceAll("(?i)(\"password\"\\s*:\\s*\")[^\"]+\"", "$1***\"")
                .replaceAll("(?i)(\"uuid\"\\s*:\\s*\")[^\"]+\"", "$1***\"")
                .replaceAll("(?i)(\"private_key\"\\s*:\\s*\")[^\"]+\"", "$1***\"")
                .replaceAll("(?i)(\"short_id\"\\s*:\\s*\")[^\"]+\"", "$1***\"")
                .replaceAll("(?i)(trojan://)[^@\\s]+@", "$1***@");
    }

    private static void trimMemoryLocked() {
        // The caller must hold LOCK. For example, at 70000 characters it deletes the first 4464
        // and keeps the newest 65536.
        if (MEMORY.length() <= MAX_MEMORY_CHARS) return;
        MEMORY.delete(0, MEMORY.length() - MAX_MEMORY_CHARS);
    }

    private static void appendPrefs(StringBuilder report, Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("dalbetor_settings", Context.MODE_PRIVATE);
            // Missing settings print as an empty host and port 0.
            report.append("panel.host=").append(prefs.getString("host", "")).append('\n');
            report.append("panel.port=").append(prefs.getInt("port", 0)).append('\n');
        } catch (Throwable error) {
            report.append("panel.error=").append(throwableSummary(error)).append('\n');
        }
    }

    @SuppressWarnings("deprecation")
    private static void appendNetworks(StringBuilder report, Context context) {
        report.append("\n--- android networks ---\n");
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getSystemService can return null, and the report records that instead of failing.
            if (manager == null) {
                report.append("ConnectivityManager=null\n");
                return;
            }
            Network active = manager.getActiveNetwork();
            report.append("active=").append(active).append('\n');
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                LinkProperties links = manager.getLinkProperties(network);
                report.append("network=").append(network)
                        .append(" iface=").append(links == null ? "" : links.getInterfaceName())
                        .append(" caps=").append(caps == null ? "" : caps.toString())
                        .append('\n');
                // DNS and route lines appear only for networks that have link properties.
                if (links != null) {
                    report.append("  dns=").append(links.getDnsServers()).append('\n');
                    report.append("  routes=").append(links.getRoutes()).append('\n');
                }
            }
        } catch (Throwable error) {
            report.append("networks.error=").append(throwableSummary(error)).append('\n');
        }
    }

    private static void appendFile(StringBuilder report, String title, File file, boolean redact) {
        report.append("\n--- ").append(title).append(" ---\n");
        // A null or absent file is reported as "missing" rather than as an error.
        if (file == null || !file.isFile()) {
            report.append("missing\n");
            return;
        }
        try {
            String text = readTail(file, MAX_REPORT_FILE_CHARS);
            report.append(redact ? redactSecrets(text) : text);
            // Ensures the next section header starts on its own line.
            if (!text.endsWith("\n")) report.append('\n');
        } catch (Throwable error) {
            report.append("read.error=").append(throwableSummary(error)).append('\n');
        }
    }

    private static String readTail(File file, int maxChars) throws IOException {
        // Reads the whole file into memory, decodes it as UTF-8, then keeps the tail. A
        // 50000-character file with a limit of 49152 becomes the trim marker followed by its last
        // 49152 characters.
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            String all = output.toString("UTF-8");
            if (all.length() <= maxChars) return all;
            return "...trimmed...\n" + all.substring(all.length() - maxChars);
        }
    }

    @SuppressWarnings("deprecation")
    private static String appVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Throwable error) {
            return "unknown: " + throwableSummary(error);
        }
    }

    private static String timestamp() {
        // Creates a new SimpleDateFormat on each call because that class must not be shared
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Walks to the deepest cause. For example, a RuntimeException wrapping an IOException with the
     * message "disk full" gives "IOException: disk full". A null error gives an empty string, and
     * a blank message is left out.
     */
    private static String throwableSummary(Throwable error) {
        if (error == null) return "";
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null || message.trim().isEmpty() ? "" : ": " + message);
    }
}
