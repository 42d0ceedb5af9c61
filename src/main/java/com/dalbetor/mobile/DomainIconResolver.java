/*
 * Resolves a small square icon for a web host and shows it in ImageViews. loadInto normalizes the
 * domain and records the binding both ways: view to host, and host to the views waiting on it. It
 * shows a letter placeholder at once, then either applies a memory-cached icon or starts at most
 * one background fetch per host, guarded by inFlight. fetchForHost tries the host and then its
 * parent domain against three icon sources and keeps the first bitmap that passes isGoodIcon.
 * fetchAndPublish caches a found bitmap and posts the outcome to the main-looper handler.
 * finishLoad clears the in-flight mark and applies the icon, or the placeholder, only to views
 * still bound to that host, so a reused view never shows a stale host's icon.
 */
package com.dalbetor.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads site favicons for domains, with a memory cache and a dedicated thread pool.
 */
final class DomainIconResolver {
    /**
     * Single shared instance; the cache, the in-flight set and the view bindings all live on it.
     */
    private static final DomainIconResolver INSTANCE = new DomainIconResolver();
    /**
     * Every icon is this size: drawn placeholders, scaled downloads and the size asked of the
     * Google source.
     */
    private static final int ICON_SIZE_PX = 64;
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    /**
     * Keyed by the host string as passed; nothing in this class removes entries, so it grows by
     * one bitmap per distinct host.
     */
    private static final Map<String, Bitmap> PLACEHOLDERS = new ConcurrentHashMap<>();

    /**
     * Fixed pool of four threads for the blocking network work.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Android views may only be touched on the main thread, so results are posted through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only successful fetches are stored, so a host that failed is fetched again on a later
     * loadInto.
     */
    private final Map<String, Bitmap> memoryCache = new ConcurrentHashMap<>();
    /**
     * A host stays here from the moment its fetch is queued until finishLoad, and blocks duplicate
     * fetches meanwhile.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    // Views are held weakly, so a row or screen that is dropped without clearPending is not kept.
    private final Map<ImageView, String> pendingViewDomain = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Host entries are never removed from this map; only views leave the weak sets.
     */
    private final Map<String, Set<ImageView>> hostSubscribers = new ConcurrentHashMap<>();

    private DomainIconResolver() {
    }

    public static DomainIconResolver get() {
        return INSTANCE;
    }

    /**
     * Each channel is 45 plus a hash remainder below 140, so it falls in 45 to 184. For example,
     * hash 1000 gives r = 45 + 20 = 65, g = 45 + 333 % 140 = 98 and b = 45 + 142 % 140 = 47.
     */
    public static Bitmap placeholderBitmap(String host) {
        Bitmap cached = PLACEHOLDERS.get(host);
        if (cached != null) {
            return cached;
        }
        Bitmap bitmap =
                Bitmap.createBitmap(ICON_SIZE_PX, ICON_SIZE_PX, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        int hash = Math.abs(host.hashCode());
        int r = 45 + (hash % 140);
        int g = 45 + ((hash / 3) % 140);
        int b = 45 + ((hash / 7) % 140);
        bg.setColor(Color.rgb(r, g, b));
        canvas.drawRoundRect(0, 0, ICON_SIZE_PX, ICON_SIZE_PX, 12, 12, bg);
        // An empty host gets "?"; the ROOT locale keeps the uppercase letter the same on every
        // device language.
        String letter = host.isEmpty() ? "?" : host.substring(0, 1).toUpperCase(Locale.ROOT);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        text.setTextSize(28f);
        Rect bounds = new Rect();
        text.getTextBounds(letter, 0, letter.length(), bounds);
        // The baseline sits half the glyph height below the centre, so a 20 px tall letter is
        // drawn at y = 32 + 10 = 42 and looks vertically centred.
        canvas.drawText(
                letter,
                ICON_SIZE_PX / 2f,
                ICON_SIZE_PX / 2f + bounds.height() / 2f,
                text);
        PLACEHOLDERS.put(host, bitmap);
        return bitmap;
    }

    public static Drawable placeholderDrawable(String host) {
        // Each call makes a new drawable, but all of them wrap the one cached bitmap for the host.
        return new BitmapDrawable(placeholderBitmap(host));
    }

    /** Normalizes values like *.example.com to example.com for icon lookup. */
    public static String normalizeHost(String raw) {
        if (raw == null) {
            return "";
        }
        String h = raw.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("*.")) {
            h = h.substring(2);
        }
        if (h.startsWith("http://")) {
            h = h.substring(7);
        }
        if (h.startsWith("https://")) {
            h = h.substring(8);
        }
        int slash = h.indexOf('/');
        if (slash >= 0) {
            h = h.substring(0, slash);
        }
        int q = h.indexOf('?');
        if (q >= 0) {
            h = h.substring(0, q);
        }
        if (h.startsWith("www.")) {
            h = h.substring(4);
        }
        while (h.startsWith(".")) {
            h = h.substring(1);
        }
        while (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        return h;
    }

    /**
     * Does nothing for null or an unbound view. Otherwise it drops the view from its old host's
     * subscribers, so a late result for that host cannot overwrite whatever the view shows next.
     */
    public void clearPending(ImageView view) {
        if (view == null) {
            return;
        }
        String old = pendingViewDomain.remove(view);
        if (old != null) {
            Set<ImageView> subs = hostSubscribers.get(old);
            if (subs != null) {
                subs.remove(view);
            }
        }
    }

    /**
     * Sets images directly, so call it on the main thread.
     */
    public void loadInto(ImageView view, String domain) {
        if (view == null) {
            return;
        }
        // Unbinding first moves a recycled view off its previous host before it joins the new one.
        clearPending(view);
        String host = normalizeHost(domain);
        if (host.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        // The binding stays after the icon arrives and ends only on clearPending or a rebind.
        pendingViewDomain.put(view, host);
        hostSubscribers.computeIfAbsent(host, h -> newSubscriberSet(h)).add(view);

        view.setImageBitmap(placeholderBitmap(host));

        Bitmap cached = memoryCache.get(host);
        if (cached != null) {
            // This updates every view bound to the host, not just this one.
            applyBitmapToSubscribers(host, cached);
            return;
        }

        // Later callers for the same host only subscribe and receive the result of the first
        // fetch.
        if (!inFlight.add(host)) {
            return;
        }
        pool.execute(new TaskRunnable(this, host, 0));
    }

    private void applyBitmapToSubscribers(String host, Bitmap bitmap) {
        Set<ImageView> subs = hostSubscribers.get(host);
        if (subs == null) {
            return;
        }
        // Iterates over a copy so changes to the set during the loop do no harm, and skips views
        // since rebound to another host.
        for (ImageView view : new ArrayList<>(subs)) {
            String still = pendingViewDomain.get(view);
            if (!host.equals(still)) {
                continue;
            }
            view.setImageBitmap(bitmap);
        }
    }

    static Set<ImageView> newSubscriberSet(String host) {
        // Backed by a weak map, so views that are no longer referenced drop out of the set by
        // themselves.
        return Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    }

    static void fetchAndPublish(DomainIconResolver resolver, String host) {
        // This blocks on the network, and Android rejects network calls on the main thread.
        Bitmap bitmap = resolver.fetchForHost(host);
        if (bitmap != null) {
            resolver.memoryCache.put(host, bitmap);
        }
        resolver.mainHandler.post(new DispatchRunnable(resolver, host, bitmap, 0));
    }

    static void finishLoadOn(DomainIconResolver resolver, String host, Bitmap bitmap) {
        resolver.finishLoad(host, bitmap);
    }

    private void finishLoad(String host, Bitmap bitmap) {
        // Clearing the mark first lets a later request for a failed host start a new fetch.
        inFlight.remove(host);
        // On failure the placeholder is applied again rather than leaving the image unchanged.
        Bitmap toApply = bitmap != null ? bitmap : placeholderBitmap(host);
        applyBitmapToSubscribers(host, toApply);
    }

    /** Tries the host, then its parent domain, against each icon source in turn. */
    private Bitmap fetchForHost(String host) {
        // Up to four requests per attempt, since the site source may make two. With two attempts
        // that is at most eight, each with 4 s connect and 4 s read timeouts.
        for (String attempt : hostsToTry(host)) {
            Bitmap google = tryGoogle(attempt);
            if (isGoodIcon(google, attempt)) {
                return google;
            }
            Bitmap ddg = tryDuckDuckGo(attempt);
            if (isGoodIcon(ddg, attempt)) {
                return ddg;
            }
            Bitmap favicon = trySiteFavicon(attempt);
            if (isGoodIcon(favicon, attempt)) {
                return favicon;
            }
        }
        return null;
    }

    private static List<String> hostsToTry(String host) {
        ArrayList<String> out = new ArrayList<>();
        if (host.isEmpty()) {
            return out;
        }
        out.add(host);
        int dot = host.indexOf('.');
        // Drops only the first label, e.g. mail.example.com also tries example.com; a bare name
        // like example.com has no second attempt, as "com" is no site.
        if (dot > 0 && host.indexOf('.', dot + 1) > dot + 1) {
            String apex = host.substring(dot + 1);
            if (!apex.equals(host)) {
                out.add(apex);
            }
        }
        return out;
    }

    private static Bitmap tryGoogle(String host) {
        String url =
                String.format(
                        "https://www.google.com/s2/favicons?domain=%s&sz=%d",
                        host, ICON_SIZE_PX);
        return downloadIcon(url);
    }

    private static Bitmap tryDuckDuckGo(String host) {
        return downloadIcon("https://icons.duckduckgo.com/ip3/" + host + ".ico");
    }

    private static Bitmap trySiteFavicon(String host) {
        Bitmap apexFirst = downloadIcon("https://" + host + "/favicon.ico");
        if (isGoodIcon(apexFirst, host)) {
            return apexFirst;
        }
        return downloadIcon("https://www." + host + "/favicon.ico");
    }

    /**
     * Returns a 64 px square bitmap, or null for a non-2xx reply, a body over 256 KiB or under 32
     * bytes, an image under 8 px on a side, a failed decode, or any exception.
     */
    private static Bitmap downloadIcon(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Accept", "image/*,*/*");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            byte[] bytes;
            try (InputStream in = conn.getInputStream()) {
                bytes = readAll(in, 256 * 1024);
            }
            if (bytes == null || bytes.length < 32) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass reads only the dimensions, so tiny images are rejected before any pixels
            // are allocated.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth < 8 || bounds.outHeight < 8) {
                return null;
            }
            bounds.inJustDecodeBounds = false;
            bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (raw == null) {
                return null;
            }
            // Scaled to a square whatever the aspect ratio.
            return scaleToIcon(raw);
        } catch (Exception ignored) {
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Rejects blank-looking icons by sampling up to the top-left 32 by 32 pixels in about eight
     * steps per axis. A 64 px bitmap gets step 4, so x and y take 0, 4 up to 28, giving 64
     * samples.
     */
    private static boolean isGoodIcon(Bitmap bitmap, String host) {
        if (bitmap == null
                || bitmap.getWidth() < 12
                || bitmap.getHeight() < 12
                || host == null
                || host.isEmpty()) {
            return false;
        }
        int sampleW = Math.min(bitmap.getWidth(), 32);
        int sampleH = Math.min(bitmap.getHeight(), 32);
        int step = Math.max(1, sampleW / 8);
        int stepY = Math.max(1, sampleH / 8);
        int minR = 255;
        int minG = 255;
        int minB = 255;
        int maxR = 0;
        int maxG = 0;
        int maxB = 0;
        int sumR = 0;
        int sumG = 0;
        int sumB = 0;
        int n = 0;
        for (int y = 0; y < sampleH; y += stepY) {
            for (int x = 0; x < sampleW; x += step) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) >= 40) {
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    sumR += r;
                    sumG += g;
                    sumB += b;
                    minR = Math.min(minR, r);
                    minG = Math.min(minG, g);
                    minB = Math.min(minB, b);
                    maxR = Math.max(maxR, r);
                    maxG = Math.max(maxG, g);
                    maxB = Math.max(maxB, b);
                    n++;
                }
            }
        }
        // Only samples with alpha at least 40 count, so a mostly transparent image with fewer than
        // four such samples fails.
        if (n < 4) {
            return false;
        }
        // This sums the three channel ranges. Ranges of 10, 5 and 2 give 17, which is rejected as
        // one flat colour.
        int spread = (maxR - minR) + (maxG - minG) + (maxB - minB);
        if (spread < 18) {
            return false;
        }
        int avgR = sumR / n;
        int avgG = sumG / n;
        int avgB = sumB / n;
        // A near-white image with little variation is rejected too, for example averages of 250
        // with a spread of 30.
        if (avgR > 240 && avgG > 240 && avgB > 240 && spread < 40) {
            return false;
        }
        return true;
    }

    private static byte[] readAll(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        int total = 0;
        // Returns null as soon as the running total passes the limit rather than handing back
        // truncated data.
        while ((n = in.read(buf)) != -1) {
            total += n;
            if (total > maxBytes) {
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Bitmap scaleToIcon(Bitmap source) {
        // An image already at the target size is returned as is; otherwise a filtered scaled copy
        // is made.
        if (source.getWidth() == ICON_SIZE_PX && source.getHeight() == ICON_SIZE_PX) {
            return source;
        }
        return Bitmap.createScaledBitmap(source, ICON_SIZE_PX, ICON_SIZE_PX, true);
    }
}
