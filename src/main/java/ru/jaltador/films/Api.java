/*
 * Talks to a local HTTP engine at the loopback address in BASE. call sends JSON by POST or issues
 * a GET and returns the body text; the other helpers use it to query torrents, probe readiness and
 * wait until the engine reports the stored settings. Torrent cache drops are counted per owner
 * through TorrentCacheOwners under the class lock and run one by one on a single-thread executor,
 * and the latest Future is kept so callers can wait for it. The remaining static methods format
 * sizes, durations, quality labels and stream URLs.
 */
package ru.jaltador.films;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Wrapper for the local engine's HTTP API. */
public final class Api {
    public static final String BASE = "http://127.0.0.1:18090";
    static final String DEFAULT_TRACKERS =
        "udp://tracker.opentrackr.org:1337/announce\n" +
        "udp://open.stealth.si:80/announce\n" +
        "udp://tracker.torrent.eu.org:451/announce\n" +
        "udp://open.demonii.com:1337/announce\n" +
        "udp://open.tracker.cl:1337/announce\n" +
        "udp://tracker.qu.ax:6969/announce\n" +
        "udp://tracker-udp.gbitt.info:80/announce\n" +
        "udp://explodie.org:6969/announce\n" +
        "udp://tracker.dler.org:6969/announce\n" +
        "http://tracker.dler.com:6969/announce\n" +
        "http://tracker.renfei.net:8080/announce\n" +
        "udp://tracker.opentrackr.com:6969/announce";
    /**
     * awaitConfigured requires the engine to report exactly this value as TrackersListURL.
     */
    static final String TRACKERS_URL =
        "https://catalog.example/api/trackers";
    // Torrent cache may be shared by concurrent sessions; it is dropped only
    // once its last owner releases it.
    private static final ExecutorService CACHE_CLEANUP = Executors.newSingleThreadExecutor();
    private static final TorrentCacheOwners CACHE_OWNERS = new TorrentCacheOwners();
    /**
     * volatile because awaitCacheCleanup reads it without the class lock; it holds only the most
     * recently submitted drop.
     */
    private static volatile Future<?> cacheCleanup;

    /**
     * Arguments alternate key and value, so object("action", "get") gives {"action":"get"}; an odd
     * count indexes past the array end and throws.
     */
    public static JSONObject object(String... values) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < values.length; i += 2) result.put(values[i], values[i + 1]);
        return result;
    }

    /**
     * The connect timeout is fixed at 2.5 s and timeout sets only the read timeout. A null body
     * leaves the default GET, otherwise the JSON is POSTed as UTF-8.
     */
    public static String call(String route, JSONObject body, int timeout) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(BASE + route).openConnection();
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        try {
            int code = connection.getResponseCode();
            // Status 400 or higher reads the error stream, which may be null, and then throws; the
            // body is appended to the message only when it is shorter than 180 chars.
            java.io.InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = stream == null ? "" : read(stream);
            if (code >= 400) throw new java.io.IOException("Движок: HTTP " + code + (text.length() < 180 ? " " + text : ""));
            return text;
        } finally {
            // The connection is disconnected whether the call returned or threw.
            connection.disconnect();
        }
    }

    public static synchronized void acquireTorrentCache(String hash, Object owner) {
        CACHE_OWNERS.acquire(hash, owner);
    }

    public static synchronized void releaseTorrentCache(String hash, Object owner) {
        // Drops the cache only when release returns true; acquire and release share the class
        // lock, so the owner check and the scheduling of the drop cannot interleave.
        if (CACHE_OWNERS.release(hash, owner)) clearTorrentCache(hash);
    }

    public static synchronized void clearTorrentCache(String hash) {
        if (hash == null || hash.isEmpty()) return;
        // Drops run on one thread, so they reach the engine in submission order; failures are only
        // logged and never reach the caller.
        cacheCleanup = CACHE_CLEANUP.submit(() -> {
            try {
                call("/torrents", object("action", "drop", "hash", hash), 5000);
                Log.i("BeaverCache", "Torrent cache released: " + hash);
            } catch (Exception error) {
                Log.w("BeaverCache", "Cache cleanup: " + error.getClass().getSimpleName());
            }
        });
    }

    /** Waits up to 7 seconds for the last scheduled cache cleanup to finish. */
    public static void awaitCacheCleanup() throws Exception {
        Future<?> pending = cacheCleanup;
        // The executor runs tasks in order, so waiting on the latest Future also covers every
        // earlier drop; get throws TimeoutException when the wait runs out.
        if (pending != null) pending.get(7, TimeUnit.SECONDS);
    }

    public static String read(java.io.InputStream input) throws java.io.IOException {
        try (java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            // Reads 8 KB chunks until end of stream, then decodes the whole buffer as UTF-8; input
            // is closed even on failure.
            for (int count; (count = input.read(data)) != -1; ) buffer.write(data, 0, count);
            return buffer.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    public static JSONObject torrent(String action, String hash) throws Exception {
        return new JSONObject(call("/torrents", object("action", action, "hash", hash), 10000));
    }

    public static boolean ready() {
        // Any non-empty body within the 1.5 s read timeout counts as ready, and any exception
        // counts as not ready.
        try { return !call("/echo", null, 1500).isEmpty(); } catch (Exception ignored) { return false; }
    }

    public static void awaitReady() throws Exception {
        // Up to 50 probes with 400 ms pauses, about 20 s of sleeping plus probe time, before it
        // gives up.
        for (int i = 0; i < 50; i++) {
            if (ready()) return;
            Thread.sleep(400);
        }
        throw new java.io.IOException("Не удалось запустить встроенный движок. Откройте настройки → Диагностика.");
    }

    /** Waits until the engine reports the settings stored in preferences. */
    public static void awaitConfigured(Context context) throws Exception {
        awaitReady();
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int cacheMb = preferences.getInt("cache", 64);
        int preloadMb = preferences.getInt("preload", 16);
        int peerCount = preferences.getInt("peers", 20);
        // Up to 40 polls 300 ms apart; a failed or mismatching poll simply tries again.
        for (int i = 0; i < 40; i++) {
            try {
                JSONObject response = new JSONObject(call("/settings", object("action", "get"), 2000));
                // Every field must match. CacheSize is in bytes (64 MB gives 67,108,864), and
                // PreloadCache is the preload as a percentage of the cache, clamped to 5..90 (16
                // of 64 MB gives 25). Upload must be off and TCP, DHT and PEX on, with uTP off
                // exactly when tcpOnly is true.
                if (response.optLong("CacheSize") == cacheMb * 1024L * 1024L
                    && response.optInt("PreloadCache") == Math.max(5, Math.min(90, preloadMb * 100 / cacheMb))
                    && response.optInt("ConnectionsLimit") == peerCount
                    && response.optBoolean("DisableUTP") == tcpOnly(context)
                    && !response.optBoolean("DisableTCP")
                    && response.optBoolean("DisableUpload")
                    && !response.optBoolean("DisableDHT")
                    && !response.optBoolean("DisablePEX")
                    && response.optInt("RetrackersMode") == 1
                    && TRACKERS_URL.equals(response.optString("TrackersListURL"))) {
                    return;
                }
            } catch (Exception ignored) {}
            Thread.sleep(300);
        }
        throw new java.io.IOException(
            "Движок не подтвердил безопасный профиль памяти. Открой настройки и попробуй ещё раз.");
    }

    static boolean tcpOnly(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("torrent_tcp_only", Ui.isTv(context));
    }

    public static String stream(String link, int index, String title) {
        try {
            // Only the title is URL-encoded, into the path, where spaces become +. link and index
            // go into the query as given, and the trailing play flag has no value.
            return BASE + "/stream/" + URLEncoder.encode(title, "UTF-8") + "?link=" + link + "&index=" + index + "&play";
        } catch (Exception ignored) {
            // If encoding throws, the title is left out of the path.
            return BASE + "/stream?link=" + link + "&index=" + index + "&play";
        }
    }

    public static boolean video(String name) {
        // Matches the final extension without regard to case: Movie.MKV passes, movie.mkv.part
        // does not.
        return name.toLowerCase(Locale.ROOT).matches(".*\\.(mkv|mp4|avi|mov|m4v|ts|webm|m2ts)$");
    }

    public static String size(long bytes) {
        // From 1 GiB up it shows one decimal in gigabytes (1,610,612,736 bytes gives 1.5); below
        // that it shows whole megabytes. Locale.US keeps the decimal point a dot.
        return bytes >= 1024L * 1024L * 1024L ? String.format(Locale.US, "%.1f ГБ", bytes / 1073741824D) : String.format(Locale.US, "%.0f МБ", bytes / 1048576D);
    }

    public static String clock(long milliseconds) {
        long total = milliseconds / 1000L;
        // Hours appear only from 3600 s: 3,725,000 ms gives 1:02:05 and 125,000 ms gives 2:05, and
        // leftover milliseconds are dropped.
        return total >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60) : String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    public static String quality(String title) {
        String upper = title.toUpperCase(Locale.ROOT);
        // Labels are checked in order, so a title with both 2160P and 4K reports 2160p; the
        // matched P is lowercased, 4K stays 4K, and no match yields TORRENT.
        for (String item : new String[]{"2160P", "1080P", "720P", "480P", "4K"})
            if (upper.contains(item)) return item.replace('P', 'p');
        return "TORRENT";
    }
}
