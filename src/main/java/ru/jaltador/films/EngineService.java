/*
 * Runs a bundled native engine binary as a child process on localhost port 18090 and pushes cache,
 * preload and peer settings to it through the Api helper. start copies saved preferences into
 * intent extras. onStartCommand then posts a foreground notification, takes a wake lock and queues
 * the launch-and-configure job on one background thread. The job's outcome is written to
 * engine-state.json as ready or error, and a watcher thread also writes error if the process exits
 * while the service is not stopped. Binding cancels a 30-second idle stop that unbinding
 * schedules, and onDestroy sets stopped, ends the process and releases the lock.
 */
package ru.jaltador.films;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EngineService extends Service {
    /**
     * One thread runs the queued jobs one after another, so two start requests can never launch
     * two engine processes at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    private final Runnable idleStop = this::stopSelf;
    /**
     * Volatile because it is written on the io thread and read by onDestroy on the main thread and
     * by the watcher thread.
     */
    private volatile Process process;
    private PowerManager.WakeLock wake;
    /**
     * Set only in onDestroy; the queued job checks it before and after launching, so a stop during
     * startup does not leave an engine running.
     */
    private volatile boolean stopped;

    /**
     * onStartCommand reads these values from the intent, not from preferences, so the defaults
     * here (64, 16, 20, false) must match the ones used there.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, EngineService.class);
        SharedPreferences prefs = context.getSharedPreferences("settings", MODE_PRIVATE);
        intent.putExtra("cache", prefs.getInt("cache", 64));
        intent.putExtra("preload", prefs.getInt("preload", 16));
        intent.putExtra("peers", prefs.getInt("peers", 20));
        intent.putExtra("disk", prefs.getBoolean("disk", false));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    @Override public IBinder onBind(Intent intent) {
        // A new client cancels any pending idle stop, so the service keeps running while something
        // is bound.
        idleHandler.removeCallbacks(idleStop);
        return new Binder();
    }

    @Override public boolean onUnbind(Intent intent) {
        // The service stops itself 30 seconds after the last client unbinds unless a client binds
        // again first; returning false means a later bind goes through onBind, not onRebind.
        idleHandler.postDelayed(idleStop, 30000);
        return false;
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The notification's stop button sends this action, and the service stops before any
        // notification or work is set up.
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "playback", "Просмотр Beaver Films", NotificationManager.IMPORTANCE_LOW));
        // Request codes 0 and 1 keep the activity and service pending intents distinct.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, EngineService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "playback") : new Notification.Builder(this))
                .setSmallIcon(R.drawable.beaver_lux)
                .setContentTitle("Beaver Films")
                .setContentText("Встроенный торрент-движок · локальный доступ")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Остановить", stop)
                .build();
        // A service started with startForegroundService must call startForeground soon after, so
        // this runs on every start before any slow work.
        startForeground(41, notice);
        // The lock is taken once per service instance; its timeout of 3 h, or 10,800,000 ms,
        // bounds how long it can be held.
        if (wake == null) {
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeaverFilms:stream");
            wake.acquire(3 * 60 * 60 * 1000L);
        }
        // A null intent falls back to the same defaults as start.
        int cache = intent != null ? intent.getIntExtra("cache", 64) : 64;
        int preload = intent != null ? intent.getIntExtra("preload", 16) : 16;
        int peers = intent != null ? intent.getIntExtra("peers", 20) : 20;
        boolean disk = intent != null && intent.getBooleanExtra("disk", false);
        io.execute(() -> {
            try {
                if (stopped) return;
                // An engine that is still running is reused; only a missing or exited process
                // leads to a new launch.
                if (!alive()) launch();
                // A stop during launch found no process to end, so the new one is ended here.
                if (stopped) { process.destroy(); return; }
                Api.awaitReady();
                JSONObject cfg = new JSONObject(Api.call("/settings", Api.object("action", "get"), 6000));
                // Cache is given in MiB: 64 becomes 67,108,864 bytes.
                long cacheBytes = (long) cache * 1024 * 1024;
                // Preload as a percent of cache, clamped to 5–90: 16 of 64 gives 25, 2 of 64 gives
                // 3 and is raised to 5. A cache of 0 makes the division throw, and the catch below
                // turns that into an error state.
                int preloadPercent = Math.max(5, Math.min(90, preload * 100 / cache));
                // Settings are pushed to the engine only when the current ones differ.
                boolean current = cfg.optLong("CacheSize") == cacheBytes
                        && cfg.optInt("PreloadCache") == preloadPercent
                        && cfg.optInt("ConnectionsLimit") == peers
                        && cfg.optBoolean("UseDisk") == disk
                        && cfg.optBoolean("DisableUTP") == Api.tcpOnly(this)
                        && !cfg.optBoolean("DisableTCP") && cfg.optBoolean("DisableUpload")
                        && !cfg.optBoolean("EnableBonjour") && !cfg.optBoolean("EnableRutorSearch")
                        && !cfg.optBoolean("DisableDHT") && !cfg.optBoolean("DisablePEX")
                        && cfg.optInt("RetrackersMode") == 1
                        && Api.TRACKERS_URL.equals(cfg.optString("TrackersListURL"))
                        && Api.DEFAULT_TRACKERS.equals(cfg.optString("DefaultTrackers"));
                // Only the fields compared above decide whether to push. ReaderReadAHead, DLNA,
                // Torznab, debug, UPnP and IPv6 are written here but not checked, so a change to
                // only those takes effect when a compared field differs as well.
                if (!current) {
                    cfg.put("CacheSize", cacheBytes);
                    cfg.put("PreloadCache", preloadPercent);
                    cfg.put("ReaderReadAHead", 75);
                    cfg.put("ConnectionsLimit", peers);
                    cfg.put("DisableUTP", Api.tcpOnly(this));
                    cfg.put("DisableTCP", false);
                    cfg.put("DisableDHT", false);
                    cfg.put("DisablePEX", false);
                    cfg.put("RetrackersMode", 1);
                    cfg.put("TrackersListURL", Api.TRACKERS_URL);
                    cfg.put("DefaultTrackers", Api.DEFAULT_TRACKERS);
                    cfg.put("DisableUpload", true);
                    cfg.put("UseDisk", disk);
                    cfg.put("EnableDLNA", false);
                    cfg.put("EnableBonjour", false);
                    cfg.put("EnableRutorSearch", false);
                    cfg.put("EnableTorznabSearch", false);
                    cfg.put("EnableDebug", false);
                    cfg.put("DisableUPNP", true);
                    cfg.put("EnableIPv6", false);
                    // The set request carries the whole object the engine returned, so fields not
                    // touched here go back to it unchanged.
                    JSONObject set = Api.object("action", "set");
                    set.put("sets", cfg);
                    Api.call("/settings", set, 10000);
                }
                // Ready is written only after every step succeeds; an exception from launch, the
                // readiness wait or either settings call writes error with its message instead.
                writeState("ready", "");
            } catch (Exception error) {
                writeState("error", error.getMessage());
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Picks the asset for the device's first ABI, copies it to app storage when needed, and starts
     * it with two helper threads: one drains output into a log and one watches for exit.
     */
    private void launch() throws Exception {
        String abi = Build.SUPPORTED_ABIS[0];
        // Only ABIs containing arm64 or x86_64 get their own asset; every other ABI uses the arm7
        // asset.
        String assetName = abi.contains("arm64") ? "torrserver-arm64"
                : abi.contains("x86_64") ? "torrserver-amd64" : "torrserver-arm7";
        File binary = new File(getFilesDir(), abi.contains("arm64") ? "torrserver-147.1-arm64"
                : abi.contains("x86_64") ? "torrserver-147.1-amd64" : "torrserver-147.1");
        // A binary under 1,000,000 bytes counts as an incomplete copy and is copied again;
        // otherwise the existing file is reused.
        if (!binary.exists() || binary.length() < 1_000_000) {
            try (InputStream input = getAssets().open(assetName); OutputStream output = new FileOutputStream(binary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            // Makes the file executable for its owner only; if that fails, the exception reaches
            // the job's catch and becomes an error state.
            if (!binary.setExecutable(true, true))
                throw new IOException("Нет прав на запуск движка");
        }
        File data = new File(getFilesDir(), "engine");
        data.mkdirs();
        File log = new File(getFilesDir(), "engine.log");
        // The log is removed when it passes 1 MiB before a launch, and the reader stops writing
        // once the size reaches 2 MiB, so it ends up at most 2 MiB plus one 4095-byte read.
        if (log.length() > 1024 * 1024) log.delete();
        ProcessBuilder builder = new ProcessBuilder(binary.getAbsolutePath(), "--port", "18090",
                "--ip", "127.0.0.1", "--path", data.getAbsolutePath());
        // Merging stderr into stdout lets one thread drain both; if the pipe were never read, the
        // process could block once it filled.
        builder.redirectErrorStream(true);
        // Go runtime settings: a 100 MiB soft memory limit, and a collection when the heap grows
        // by 35% instead of the default 100%.
        builder.environment().put("GOMEMLIMIT", "100MiB");
        builder.environment().put("GOGC", "35");
        File certificates = new File(getFilesDir(), "cacert.pem");
        // The CA bundle is rewritten on every launch, and SSL_CERT_FILE points the engine at it.
        try (InputStream input = getAssets().open("cacert.pem"); OutputStream output = new FileOutputStream(certificates)) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        builder.environment().put("SSL_CERT_FILE", certificates.getAbsolutePath());
        // Both the field and a local are set; the log thread reads from the local.
        Process process = this.process = builder.start();
        new Thread(() -> {
            try (InputStream output = process.getInputStream(); FileOutputStream file = new FileOutputStream(log, true)) {
                byte[] buffer = new byte[4096]; int read; long size = log.length();
                while ((read = output.read(buffer)) != -1) {
                    // Reading continues past the cap and the data is just dropped, so the pipe
                    // keeps draining.
                    if (size < 2 * 1024 * 1024) { file.write(buffer, 0, read); size += read; }
                }
            } catch (Exception ignored) {}
        }, "engine-log").start();
        new Thread(() -> {
            try {
                int code = this.process.waitFor();
                // onDestroy sets stopped before ending the process, so a deliberate stop writes no
                // error here.
                if (!stopped) writeState("error", "Движок завершился: " + code);
            } catch (Exception ignored) {}
        }, "engine-watch").start();
    }

    private boolean alive() {
        if (process == null) return false;
        // exitValue throws IllegalThreadStateException while the process still runs, which is how
        // a live process is detected.
        try { process.exitValue(); return false; } catch (IllegalThreadStateException ignored) { return true; }
    }

    private void writeState(String state, String error) {
        try {
            // The file is overwritten with a state and error pair, a null error becomes an empty
            // string, and write failures are ignored.
            JSONObject value = Api.object("state", state, "error", error == null ? "" : error);
            try (FileOutputStream output = new FileOutputStream(new File(getFilesDir(), "engine-state.json"))) {
                output.write(value.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {
        // Set first so the watcher and any queued job see it before the process is ended.
        stopped = true;
        idleHandler.removeCallbacksAndMessages(null);
        if (process != null) process.destroy();
        // Interrupts the running job and drops any queued ones.
        io.shutdownNow();
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(true);
        super.onDestroy();
    }
}
