/*
 * Collects diagnostics for playback and networking. record and network turn each event into a JSON
 * object and pass it to PlaybackJournal.event, adding the VPN state and the "network_compat"
 * setting. probe checks a fixed list of endpoints on its own thread and shows the results. export
 * runs on PlaybackJournal.writer: it builds a report from device data, journal lines and the end
 * of engine.log, writes it to the cache, stores it in prepared, and then offers Save or Share.
 * save, saveLocal and result all copy prepared, so export must finish before any of them runs.
 */
package ru.jaltador.films;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Анонимизируемый журнал воспроизведения и собственные сетевые проверки. */
final class Diagnostics {
    /**
     * Request code that save passes with ACTION_CREATE_DOCUMENT. result ignores every other code,
     * so both places must use this same value.
     */
    static final int SAVE = 2251;
    /**
     * File written by the most recent export, or null until one has finished. It is set on the
     * writer thread and read on the UI and copy threads; volatile makes that write visible to
     * them.
     */
    static volatile File prepared;

    /**
     * Builds one event and hands it to the journal. Any exception, including JSON or preference
     * errors, is swallowed, so a logging failure never reaches the caller.
     */
    static void record(Context c, String event, String detail) {
        try {
            JSONObject item = new JSONObject();
            item.put("event", event);
            item.put("vpnActive", vpnActive(c));
            item.put("reserveAccess", c.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("network_compat", false));
            // Masks secret-looking parameters without regard to case. The value ends at the next
            // space or ampersand, so "a=1&Token=abc d" becomes "a=1&Token=[redacted] d".
            item.put("detail", detail == null ? "" : detail.replaceAll("(?i)(token|password|authorization|api_key)=[^ &\\s]+", "$1=[redacted]"));
            PlaybackJournal.event(c, item);
            // Only these three event names are also mirrored to logcat under the tag BeaverNet.
            if (event.equals("http_body_error") || event.equals("http_body_ready")
                    || event.equals("catalog_request_failed"))
                Log.i("BeaverNet", event + ' ' + item.optString("detail"));
        } catch (Exception ignored) {}
    }

    /** Хост и путь безопасны для отладки; полный адрес не записывается. */
    static void network(Context c, String value, long started, int status, Exception error) {
        // started must be a System.currentTimeMillis value taken by the caller. The elapsed time
        // therefore runs up to this call, which the log line labels headersMs. A value that is not
        // a valid URL makes the constructor throw, and the whole event is dropped silently.
        try {
            URL url = new URL(value);
            JSONObject item = new JSONObject();
            item.put("event", "http");
            item.put("host", url.getHost());
            item.put("path", url.getPath());
            item.put("relay", url.getPath().equals("/api/relay"));
            item.put("vpnActive", vpnActive(c));
            item.put("reserveAccess", c.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("network_compat", false));
            // For relay requests the real origin travels in the url= parameter. It is decoded and
            // only its host is kept, so "?url=https%3A%2F%2Fexample.org%2Fv.mp4" yields sourceHost
            // "example.org". A missing query throws inside the inner try, and the event is still
            // recorded, just without sourceHost.
            if (url.getPath().equals("/api/relay")) {
                try {
                    String query = url.getQuery();
                    for (String part : query.split("&"))
                        if (part.startsWith("url="))
                            item.put("sourceHost", new URL(URLDecoder.decode(part.substring(4), "UTF-8")).getHost());
                } catch (Exception ignored) {}
            }
            item.put("status", status);
            item.put("elapsedMs", System.currentTimeMillis() - started);
            if (error != null) {
                item.put("error", error.getClass().getSimpleName());
                String message = error.getMessage();
                // Every http or https URL in the message is replaced with [URL], and the result is
                // cut to 400 characters. The length is measured on the replaced text, so substring
                // stays within range.
                if (message != null) item.put("reason", message
                        .replaceAll("https?://[^\\s]+", "[URL]")
                        .substring(0, Math.min(400, message.replaceAll("https?://[^\\s]+", "[URL]").length())));
            }
            PlaybackJournal.event(c, item);
            Log.i("BeaverNet", url.getHost() + url.getPath() + " status=" + status
                    + " headersMs=" + item.optLong("elapsedMs")
                    + (error == null ? "" : " error=" + error.getClass().getSimpleName()));
        } catch (Exception ignored) {}
    }

    /**
     * Returns true only when the active network reports VPN transport. No active network, no
     * capabilities or any exception all yield false.
     */
    static boolean vpnActive(Context c) {
        try {
            ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception error) { return false; }
    }

    /**
     * Snapshot of the app version, hardware, memory, network and selected settings for the export
     * header. A failed package lookup throws out of here, and export reports that as a failed
     * export.
     */
    static JSONObject device(Context c) throws Exception {
        JSONObject item = new JSONObject();
        item.put("version", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
        item.put("model", Build.MANUFACTURER + ' ' + Build.MODEL);
        item.put("sdk", Build.VERSION.SDK_INT);
        item.put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        item.put("availableRam", memory.availMem);
        item.put("totalRam", memory.totalMem);
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // Uses the legacy type name of the active network, for example "WIFI". When there is no
        // active network it writes "offline".
        item.put("network", active == null ? "offline" : active.getTypeName());
        item.put("vpnActive", vpnActive(c));
        JSONObject settings = new JSONObject();
        // Copies only these six keys from the settings preferences. A key that was never set is
        // left out rather than written as null.
        for (String key : new String[]{"cache", "preload", "peers", "minimum_quality", "network_compat", "motion_mode"}) {
            Object value = c.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll().get(key);
            if (value != null) settings.put(key, value);
        }
        item.put("settings", settings);
        return item;
    }

    static void probe(Activity a) {
        Toast.makeText(a, "Проверка источников…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            StringBuilder out = new StringBuilder();
            String[][] targets = {
                    {"Сервер приложения", "https://catalog.example/health"},
                    {"Каталог", "https://catalog.example/api/catalog?limit=1"},
                    {"TMDB", "https://www.themoviedb.org/movie/693134?language=ru-RU"},
                    {"Cinemeta", "https://v3-cinemeta.strem.io/meta/movie/tt1160419.json"},
                    {"RuTor", "https://rutor.info/search/0/0/000/0/Sintel"}
            };
            for (String[] target : targets) {
                long started = System.currentTimeMillis();
                try {
                    // 3 << 20 is 3,145,728.
                    byte[] body = Net.get(a, target[1], 3 << 20);
                    // A success line shows the elapsed milliseconds and the body size. A failure
                    // shows only the exception class and is also journaled as source_probe_failed.
                    out.append(target[0]).append(": OK · ")
                            .append(System.currentTimeMillis() - started)
                            .append(" мс · ").append(body.length).append(" байт\n");
                } catch (Exception e) {
                    out.append(target[0]).append(": ")
                            .append(e.getClass().getSimpleName()).append('\n');
                    record(a, "source_probe_failed", target[0] + ": " + e.getClass().getSimpleName());
                }
            }
            // Skips the dialog if the activity began finishing while the checks were running.
            a.runOnUiThread(() -> { if (!a.isFinishing()) Ui.message(a,
                    "Доступность источников", out + "\nДля разбора ошибки сохрани экспорт диагностики."); });
        }, "beaver-network-probe").start();
    }

    static void export(Activity a) {
        // Running on the journal's writer executor places the export in that executor's queue
        // alongside any other tasks submitted to it.
        PlaybackJournal.writer.execute(() -> {
            try {
                JSONObject root = new JSONObject();
                root.put("schema", 1);
                root.put("createdAt", System.currentTimeMillis());
                root.put("device", device(a));
                JSONArray events = new JSONArray();
                // Pruning and reading happen under the PlaybackJournal class lock. That keeps them
                // from interleaving with other code that locks the same class. The file is looked
                // up again after prune before it is read.
                synchronized (PlaybackJournal.class) {
                    File source = PlaybackJournal.file(a);
                    PlaybackJournal.prune(source);
                    source = PlaybackJournal.file(a);
                    if (source.exists()) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                                new FileInputStream(source), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Each line is parsed on its own, and lines that are not valid
                                // JSON are skipped, so one damaged line does not cancel the
                                // export.
                                try { events.put(new JSONObject(line)); }
                                catch (JSONException ignored) {}
                            }
                        }
                    }
                }
                root.put("events", events);
                File engine = new File(a.getFilesDir(), "engine.log");
                if (engine.exists()) try (RandomAccessFile file = new RandomAccessFile(engine, "r")) {
                    // Keeps at most the last 65,536 bytes (64 << 10). A 100,000-byte log seeks to
                    // 34,464 and reads 65,536 bytes; a 10,000-byte log is read whole from 0.
                    long start = Math.max(0, file.length() - (64 << 10));
                    file.seek(start);
                    byte[] tail = new byte[(int) (file.length() - start)];
                    file.readFully(tail);
                    root.put("engineLogTail", new String(tail, StandardCharsets.UTF_8)
                            .replaceAll("(?im)^.*(?:authorization|cookie|api[_-]?key|token|password|secret).*$", "[redacted]")
                            .replaceAll("(?i)(https?://[^?\\s]+)\\?[^\\s]+", "$1?[redacted]")
                            .replaceAll("(?i)(https?://)[^\\s/@]+:[^\\s/@]+@", "$1[redacted]@"));
                }
                File dir = new File(a.getCacheDir(), "diagnostics");
                dir.mkdirs();
                // The name is fixed, so each export overwrites the previous file.
                File target = new File(dir, "Beaver-Films-diagnostics.json");
                try (FileOutputStream stream = new FileOutputStream(target)) {
                    stream.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
                }
                // Published only after the stream has been written and closed, so readers never
                // see a partial file.
                prepared = target;
                a.runOnUiThread(() -> {
                    LinearLayout panel = Ui.column(a);
                    panel.setPadding(Ui.dp(a, 20), Ui.dp(a, 18),
                            Ui.dp(a, 20), Ui.dp(a, 14));
                    panel.addView(LuxUi.heading(a, "Экспорт диагностики", 18));
                    Ui.gap(panel, 10);
                    panel.addView(Ui.text(a,
                            "Ошибки сети, движка и просмотра за 24 часа. Автоматической отправки нет.",
                            13, Ui.MUTED));
                    Ui.gap(panel, 14);
                    // The buttons start with empty actions. Their listeners are attached once the
                    // dialog exists, because every listener has to dismiss it.
                    TextView save = Ui.button(a, "Сохранить файл", () -> {});
                    TextView share = Ui.button(a, "Поделиться", () -> {});
                    TextView cancel = Ui.button(a, "Отмена", () -> {});
                    for (TextView button : new TextView[]{save, share, cancel}) {
                        panel.addView(button, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(a, 44)));
                        Ui.gap(panel, 4);
                    }
                    AlertDialog dialog = new AlertDialog.Builder(a).setView(panel).create();
                    save.setOnClickListener(v -> { dialog.dismiss(); save(a); });
                    share.setOnClickListener(v -> { dialog.dismiss(); share(a, target); });
                    cancel.setOnClickListener(v -> dialog.dismiss());
                    Ui.dialogStyle(dialog, a);
                    dialog.show();
                    // Gives Save initial focus, so key-driven navigation starts on it.
                    save.requestFocus();
                });
            } catch (Exception e) {
                // Any failure, including device() or an I/O error, is shown only by its exception
                // class.
                a.runOnUiThread(() -> Ui.message(a, "Экспорт",
                        "Не удалось создать файл: " + e.getClass().getSimpleName()));
            }
        });
    }

    static void save(Activity a) {
        // TV devices go straight to the app-local copy. Other devices open the system document
        // creator, and an ActivityNotFoundException falls back to the local copy. The chosen
        // destination is handled by result with request code SAVE.
        if (Ui.isTv(a)) { saveLocal(a); return; }
        try {
            a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "Beaver-Films-diagnostics.json"), SAVE);
        } catch (ActivityNotFoundException e) { saveLocal(a); }
    }

    static void saveLocal(Activity a) {
        // Read once into a local variable, so the copy thread uses the same file even if a new
        // export replaces prepared meanwhile.
        File source = prepared;
        if (source == null) {
            Ui.message(a, "Экспорт", "Сначала подготовь диагностику.");
            return;
        }
        new Thread(() -> {
            try {
                // getExternalFilesDir returns null when shared storage is not currently available;
                // that case is turned into an IOException.
                File directory = a.getExternalFilesDir(null);
                if (directory == null) throw new IOException("External storage unavailable");
                directory = new File(directory, "diagnostics");
                // mkdirs failing is treated as an error only if the directory still does not
                // exist.
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("Cannot create directory");
                File target = new File(directory, "Beaver-Films-diagnostics.json");
                try (FileInputStream input = new FileInputStream(source);
                     FileOutputStream output = new FileOutputStream(target)) {
                    byte[] data = new byte[8192];
                    int read;
                    while ((read = input.read(data)) != -1) output.write(data, 0, read);
                }
                a.runOnUiThread(() -> { if (!a.isFinishing()) Ui.message(a,
                        "Диагностика сохранена", "Файл доступен через файловый менеджер или ADB:\n\n"
                                + target.getAbsolutePath()); });
            } catch (Exception e) {
                a.runOnUiThread(() -> { if (!a.isFinishing()) Ui.message(a,
                        "Экспорт", "Не удалось сохранить файл: " + e.getClass().getSimpleName()); });
            }
        }, "beaver-diagnostic-save").start();
    }

    static void share(Activity a, File target) {
        try {
            // The authority is the package name plus ".updates", and it must match a FileProvider
            // declared by the app. The target must also sit under one of that provider's
            // configured paths.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".updates", target);
            Intent intent = new Intent(Intent.ACTION_SEND).setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read-grant flag covers URIs in the intent data or ClipData, so the stream URI is
            // also put into ClipData for the receiving app.
            intent.setClipData(ClipData.newRawUri("Диагностика", uri));
            a.startActivity(Intent.createChooser(intent, "Экспорт диагностики"));
        } catch (ActivityNotFoundException e) {
            Ui.message(a, "Экспорт",
                    "На устройстве нет приложения для сохранения или отправки файла. "
                            + "Журнал сохранён локально; доступен через ADB.");
        }
    }

    static void result(Activity a, int requestCode, int resultCode, Intent data) {
        // Does nothing for other request codes, a cancelled picker, a missing URI, or when no
        // export has been prepared.
        if (requestCode != SAVE || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null || prepared == null) return;
        File source = prepared;
        Uri destination = data.getData();
        new Thread(() -> {
            try (FileInputStream input = new FileInputStream(source);
                 OutputStream output = a.getContentResolver()
                         .openOutputStream(destination)) {
                // openOutputStream may return null; that is turned into an IOException so the
                // error dialog appears.
                if (output == null) throw new IOException("Destination unavailable");
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                a.runOnUiThread(() -> Toast.makeText(a,
                        "Диагностика сохранена", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                a.runOnUiThread(() -> Ui.message(a, "Экспорт",
                        "Не удалось сохранить файл: " + e.getClass().getSimpleName()));
            }
        }, "beaver-diagnostic-export").start();
    }
}
