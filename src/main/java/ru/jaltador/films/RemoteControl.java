/*
 * Polls the signed-in account's remote-control endpoint every three seconds while an activity is
 * visible, sending device name, platform, capabilities and a status snapshot, then runs each
 * returned command on the main thread. Commands are keyed by command_id: the running set and
 * per-user receipt stores keep a command from executing twice, and each one is acknowledged as
 * accepted and later as completed or failed. Terminal acknowledgements are persisted and resent,
 * up to three per poll, until delivery succeeds. A shared generation counter invalidates in-flight
 * preparation when the account changes or a stop, navigate or cancel_prepare arrives. Navigation
 * and player controls are confirmed by re-reading the snapshot every 150 ms until it matches,
 * reports an error or a deadline passes.
 */
package ru.jaltador.films;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteControl {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor for network calls, so poll requests and acknowledgement sends run one
     * at a time in submission order.
     */
    private static final ExecutorService POLL = Executors.newSingleThreadExecutor();
    /**
     * Runs torrent preparation for prepare commands, apart from POLL so a long preparation does
     * not stall polling or acks.
     */
    private static final ExecutorService JOBS = Executors.newSingleThreadExecutor();
    /**
     * Each play, prepare, navigate, stop, cancel_prepare or account switch increments this;
     * preparation captures the value as a ticket and check throws command_cancelled once it
     * differs.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    private static WeakReference<Activity> visible = new WeakReference<>(null);
    private static Context app;
    /**
     * started keeps tick from being posted twice; busy blocks a new poll while one is in flight;
     * preparing overrides the reported state with "preparing".
     */
    private static boolean started, busy, preparing;
    private static String account = "";
    /**
     * Ids that have been accepted but not yet acknowledged as completed or failed; acknowledge
     * removes an id on any terminal status.
     */
    private static final Set<String> running = new HashSet<>();
    private static final Map<String, RemoteCommandTiming> timings = new ConcurrentHashMap<>();
    /**
     * Keyed by "id|status" and holding the elapsedRealtime when that ack was first queued, so the
     * send can report ack_queue_ms.
     */
    private static final Map<String, Long> ackQueued = new ConcurrentHashMap<>();
    /**
     * Volatile because check reads it on the JOBS thread while execute writes it on the main
     * thread.
     */
    private static volatile long preparationDeadline;
    private static JSONObject prepared;
    private static String preparedCommand = "";
    /**
     * elapsedRealtime after which a prepared result is discarded; poll clears prepared once this
     * has passed.
     */
    private static long preparedUntil;
    /**
     * Reposts itself every 3000 ms whether or not poll did any work, so the loop keeps running
     * after the first attach.
     */
    private static final Runnable tick = new Runnable() {
        public void run() {
            poll();
            MAIN.postDelayed(this, 3000);
        }
    };

    /**
     * Keeps the application context and the latest activity; only the first call starts the
     * polling loop, later calls just switch the visible activity.
     */
    static void attach(Activity activity) {
        app = activity.getApplicationContext();
        visible = new WeakReference<>(activity);
        if (!started) {
            started = true;
            MAIN.post(tick);
        }
    }

    /**
     * Clears only when the detaching activity is the one stored, so an old screen detaching after
     * its successor attached leaves the successor visible.
     */
    static void detach(Activity activity) {
        if (visible.get() == activity) visible.clear();
    }

    /**
     * A PlayerActivity supplies the whole status; otherwise the state is "idle", with the main
     * screen's ui state added. Exceptions are swallowed, so a partly filled object can be
     * returned.
     */
    private static JSONObject snapshot() {
        Activity active = visible.get();
        JSONObject status = new JSONObject();
        try {
            if (active instanceof PlayerActivity) status = ((PlayerActivity) active).remoteStatus();
            else status.put("state", "idle");
            if (active instanceof MainActivity) status.put("ui", ((MainActivity) active).remoteUiState());
            if (preparing) status.put("state", "preparing");
        } catch (Exception ignored) {}
        return status;
    }

    private static void poll() {
        Activity active = visible.get();
        // Skips the cycle when nothing is visible, a poll is still running, or no account is
        // signed in; tick still reschedules.
        if (active == null || active.isFinishing() || busy || app == null || !AccountSync.signedIn(app)) return;
        String user = AccountSync.user(app);
        // On an account switch every per-account memory is dropped and the generation bumped, so
        // preparation started for the previous user fails its next check.
        if (!account.equals(user)) {
            generation.incrementAndGet(); prepared = null; running.clear();
            timings.clear(); ackQueued.clear(); account = user; preparing = false;
        }
        if (preparedUntil < SystemClock.elapsedRealtime()) prepared = null;
        JSONObject body = new JSONObject();
        try {
            // Built on the main thread because it reads the visible activity; a JSON failure skips
            // this cycle.
            body.put("platform", Ui.isTv(active) ? "android_tv" : "android")
                .put("name", Build.MANUFACTURER + " " + Build.MODEL)
                .put("limited", DeviceBudget.constrained(active)).put("status", snapshot())
                .put("capabilities", new JSONArray(Arrays.asList("play", "prepare", "commit",
                    "cancel_prepare", "pause", "resume", "stop", "seek", "volume", "volume_player",
                    "next", "previous", "navigate")));
        } catch (Exception ignored) { return; }

        // busy is set before the hand-off and cleared by a main-thread post in finally, so even a
        // failed request frees the next tick.
        busy = true; POLL.execute(() -> {
            try {
                // Retries undelivered terminal acks before asking for new commands.
                flushAcknowledgements(user);
                long rttStarted = SystemClock.elapsedRealtime();
                JSONObject response = AccountSync.remote(app, "poll", body);
                long rttFinished = SystemClock.elapsedRealtime();
                long receivedAt = System.currentTimeMillis();
                JSONArray items = response.optJSONArray("commands");
                // Stamps each command with receipt times for RemoteCommandTiming; e.g. a request
                // sent at tick 1000 and answered at 1250 gives _poll_rtt 250.
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject command = items.optJSONObject(i);
                    if (command != null) {
                        command.put("_received_tick", rttFinished).put("_received_at", receivedAt)
                            .put("_poll_rtt", rttFinished - rttStarted);
                        Diagnostics.record(app, "remote_command_received", "command=" + command.optString("command_id"));
                    }
                }
                // The same JSONObject instances are read again here, so the stamps added above are
                // visible; commands are dropped if the user changed during the request.
                MAIN.post(() -> {
                if (!user.equals(AccountSync.user(app))) return;
                JSONArray commands = response.optJSONArray("commands");
                if (commands != null) for (int i = 0; i < commands.length(); i++) {
                    JSONObject command = commands.optJSONObject(i);
                    if (command != null) execute(command, user);
                }
                });
            } catch (Exception ignored) {}
            finally { MAIN.post(() -> busy = false); }
        });
    }

    /**
     * Per-user store of the final ack for each finished command, replayed when the server resends
     * that id.
     */
    private static SharedPreferences receipts(String user) {
        return app.getSharedPreferences("remote-receipts-" + user, Context.MODE_PRIVATE);
    }

    /**
     * Per-user store of terminal acks that have not yet been delivered; entries leave only after a
     * successful send.
     */
    private static SharedPreferences pendingAcks(String user) {
        return app.getSharedPreferences("remote-acks-" + user, Context.MODE_PRIVATE);
    }

    /**
     * Runs on the POLL thread. The ack is deep-copied through its string form, so timing fields
     * added here never change the stored receipt or pending entry.
     */
    private static void sendAcknowledgement(String user, JSONObject ack) {
        if (!user.equals(AccountSync.user(app))) return;
        try {
            JSONObject outbound = new JSONObject(ack.toString());
            JSONObject timing = outbound.optJSONObject("timing");
            String id = ack.optString("command_id");
            String key = id + "|" + ack.optString("status");
            long sentAt = SystemClock.elapsedRealtime();
            if (timing != null) {
                timing.put("ack_sent_at_ms", System.currentTimeMillis());
                Long queuedAt = ackQueued.get(key);
                // Queue delay is measured from the first time this id and status were queued,
                // floored at zero.
                if (queuedAt != null) timing.put("ack_queue_ms", Math.max(0, sentAt - queuedAt));
            }
            AccountSync.remote(app, "ack", outbound);
            long acknowledgedAt = SystemClock.elapsedRealtime();
            Diagnostics.record(app, "remote_ack_http",
                "command=" + id + " status=" + ack.optString("status") +
                    " round_trip_ms=" + (acknowledgedAt - sentAt));
            // Reached only when the remote call did not throw; a failure jumps to the catch and
            // leaves the pending entry for the next flush.
            ackQueued.remove(key);
            // The pending entry is removed only if it still equals this ack, so a newer terminal
            // ack stored for the same id survives.
            if (!"accepted".equals(ack.optString("status")) &&
                ack.toString().equals(pendingAcks(user).getString(id, ""))) {
                pendingAcks(user).edit().remove(id).apply();
                timings.remove(id);
            }
        } catch (Exception error) {
            Diagnostics.record(app, "remote_ack_retry",
                "command=" + ack.optString("command_id") + " status=" + ack.optString("status") +
                    " error=" + error.getClass().getSimpleName());
        }
    }

    /**
     * Sends at most three entries per poll, in whatever order getAll returns them: with limit 3,
     * entries one to three are sent and the fourth hits the break.
     */
    private static void flushAcknowledgements(String user) {
        int limit = 3;
        for (Map.Entry<String, ?> entry : pendingAcks(user).getAll().entrySet()) {
            if (limit-- <= 0) break;
            try { sendAcknowledgement(user, new JSONObject(String.valueOf(entry.getValue()))); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Builds the ack on the caller's thread and sends it on POLL. Terminal statuses are also
     * written to receipts and pending acks first, so they survive a failed send or restart.
     */
    private static void acknowledge(String id, String status, String user, String error, JSONObject state) {
        if (app == null || !user.equals(AccountSync.user(app))) return;
        JSONObject ack = new JSONObject();
        try {
            ack.put("command_id", id).put("status", status).put("state", state)
                .put("error", error == null ? "" : error);
        } catch (Exception ignored) { return; }
        RemoteCommandTiming timing = timings.get(id);
        if (timing != null) try {
            // The first argument is true for completed or failed, letting the timing snapshot mark
            // the command as finished.
            ack.put("timing", timing.snapshot(!"accepted".equals(status),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        } catch (Exception ignored) {}
        // putIfAbsent keeps the earliest queue time when the same id and status is acknowledged
        // again.
        ackQueued.putIfAbsent(id + "|" + status, SystemClock.elapsedRealtime());
        if (!"accepted".equals(status)) {
            running.remove(id);
            SharedPreferences receiptStore = receipts(user);
            SharedPreferences.Editor receiptEditor = receiptStore.edit().putString(id, ack.toString());
            // Counts the committed store, which does not yet include this put; with 103 entries,
            // excess is 3 and the first three keys iterated are removed along with their timing
            // and queue stamps.
            if (receiptStore.getAll().size() > 100) {
                int excess = receiptStore.getAll().size() - 100;
                for (String old : receiptStore.getAll().keySet()) {
                    if (excess-- <= 0) break;
                    receiptEditor.remove(old); timings.remove(old);
                    ackQueued.remove(old + "|completed"); ackQueued.remove(old + "|failed");
                }
            }
            receiptEditor.apply();
            pendingAcks(user).edit().putString(id, ack.toString()).apply();
        }
        Diagnostics.record(app, "remote_command_status", "command=" + id + " status=" + status);
        POLL.execute(() -> sendAcknowledgement(user, ack));
    }

    /**
     * Sends a second accepted ack carrying preparing state once the player has opened for a
     * running command; the stored account is used as the user.
     */
    static void preparationOpened(PlayerActivity activity, String id) {
        if (id == null || id.isEmpty() || !running.contains(id)) return;
        JSONObject state = activity.remoteStatus();
        try { state.put("state", "preparing").put("preparation_opened", true); }
        catch (Exception ignored) {}
        acknowledge(id, "accepted", account, "", state);
    }

    /**
     * Completes only when the player reports playback started and its state is "playing";
     * otherwise nothing is sent.
     */
    static void confirm(PlayerActivity activity, String id) {
        if (id == null || id.isEmpty() || !running.contains(id)) return;
        JSONObject status = activity.remoteStatus();
        if (activity.remotePlaybackStarted() && "playing".equals(status.optString("state"))) {
            acknowledge(id, "completed", account, "", status);
        }
    }

    static void failed(String id, String error) {
        if (id != null && running.contains(id))
            acknowledge(id, "failed", account, error, snapshot());
    }

    /**
     * Drops commands with no id, ones already running, or ones for another user.
     */
    private static void execute(JSONObject command, String user) {
        String id = command.optString("command_id"), action = command.optString("action");
        if (id.isEmpty() || running.contains(id) || !user.equals(AccountSync.user(app))) return;
        String cached = receipts(user).getString(id, "");
        // A stored receipt means this id already finished, so its final ack is resent instead of
        // running the command again.
        if (!cached.isEmpty()) {
            POLL.execute(() -> {
                try { sendAcknowledgement(user, new JSONObject(cached)); }
                catch (Exception ignored) {}
            });
            return;
        }
        long tickNow = SystemClock.elapsedRealtime();
        // Missing stamps fall back to the current wall time and tick, and the RTT to -1.
        timings.put(id, new RemoteCommandTiming(command.optLong("_received_at", System.currentTimeMillis()),
            command.optLong("_received_tick", tickNow), System.currentTimeMillis(), tickNow,
            command.optLong("_poll_rtt", -1)));
        Diagnostics.record(app, "remote_execution_started", "command=" + id + " action=" + action);
        // The id joins running before the accepted ack, so callbacks that check running see it.
        running.add(id); acknowledge(id, "accepted", user, "", snapshot());
        JSONObject payload = command.optJSONObject("payload") == null
            ? new JSONObject() : command.optJSONObject("payload");
        if (action.equals("navigate")) {
            try {
                Activity active = visible.get();
                if (active == null) throw new IOException("device_open_required");
                // Navigation abandons any preparation and prepared result before opening the
                // screen.
                generation.incrementAndGet(); preparing = false; prepared = null;
                RemoteUi.open(active, payload, id);
                confirmNavigation(id, payload, user, SystemClock.elapsedRealtime() + 60_000);
            } catch (Exception error) {
                Log.e("BeaverRemote", "Navigation failed: " + id, error);
                acknowledge(id, "failed", user, error.getMessage(), snapshot());
            }
            return;
        }
        // play and prepare both take a fresh ticket and arm a failure timer; play launches the
        // player at once, prepare runs on JOBS.
        if (action.equals("play") || action.equals("prepare")) {
            final int ticket = generation.incrementAndGet();
            preparing = true;
            // The timeout is clamped to the time left before "expires" and floored at 1 ms;
            // without "expires" the default leaves 150000 ms, so play also gets 150 s instead of
            // 360 s.
            long timeout = action.equals("play") ? 360_000L : 150_000L;
            timeout = Math.max(1, Math.min(timeout, command.optLong("expires", System.currentTimeMillis() + 150_000) - System.currentTimeMillis()));
            // One shared deadline, so a newer play or prepare replaces the limit seen by an older
            // one.
            preparationDeadline = SystemClock.elapsedRealtime() + timeout;
            // When the timer fires for a still-running command, preparing is reset only if no
            // newer command took the generation, the player is told, and the command fails.
            MAIN.postDelayed(() -> {
                if (!running.contains(id)) return;
                if (ticket == generation.get()) {
                    generation.incrementAndGet(); preparing = false;
                }
                Activity active = visible.get();
                if (active instanceof PlayerActivity) ((PlayerActivity) active).remoteTimeout(id);
                if (running.contains(id)) {
                    acknowledge(id, "failed", user,
                        "Подготовка не завершилась вовремя. Проверьте доступность пиров или выберите другую раздачу.",
                        snapshot());
                }
            }, timeout);
            // play starts the player straight away with a pending plan built from the payload and
            // returns, so it never reaches the JOBS path below.
            if (action.equals("play")) {
                try {
                    preparing = false;
                    launch(RemoteMediaPlan.pending(payload), id, user, payload);
                } catch (Exception error) {
                    preparing = false;
                    acknowledge(id, "failed", user, error.getMessage(), snapshot());
                }
                return;
            }
            Activity active = visible.get();
            if (action.equals("play") && active instanceof PlayerActivity)
                ((PlayerActivity) active).remoteReleaseForReplacement();
            // The engine service is started before preparation calls its API.
            EngineService.start(app);
            JOBS.execute(() -> {
                try {
                    JSONObject media = prepare(payload, ticket, user);
                    MAIN.post(() -> {
                        // A result whose ticket is stale or whose user changed is reported as
                        // command_cancelled instead of being used.
                        if (ticket != generation.get() || !user.equals(AccountSync.user(app))) {
                            failed(id, "command_cancelled");
                            return;
                        }
                        preparing = false;
                        if (action.equals("prepare")) {
                            // The prepared media is kept for 180 s, awaiting a commit that names
                            // this command id.
                            prepared = media; preparedCommand = id;
                            preparedUntil = SystemClock.elapsedRealtime() + 180_000;
                            acknowledge(id, "completed", user, "", snapshot());
                        } else launch(media, id, user);
                    });
                } catch (Exception error) {
                    MAIN.post(() -> {
                        if (ticket == generation.get()) preparing = false;
                        acknowledge(id, "failed", user, error.getMessage(), snapshot());
                    });
                }
            });
            return;
        }
        try {
            if (action.equals("commit")) {
                // commit needs a prepared result whose command id equals payload.prepared_command;
                // the result is consumed once.
                if (prepared == null || !preparedCommand.equals(payload.optString("prepared_command")))
                    throw new IOException("prepared_view_missing");
                JSONObject media = prepared; prepared = null;
                if (payload.has("position_ms")) media.put("position", payload.optLong("position_ms"));
                launch(media, id, user);
                return;
            }
            // Bumping the generation makes an in-flight preparation fail its next check; the
            // command is then confirmed by confirmControl.
            if (action.equals("cancel_prepare")) { prepared = null; generation.incrementAndGet(); preparing = false; }
            else {
                if (action.equals("stop")) { generation.incrementAndGet(); prepared = null; preparing = false; }
                Activity active = visible.get();
                if (!(active instanceof PlayerActivity)) throw new IOException("player_not_open");
                ((PlayerActivity) active).remoteCommand(action, payload);
                // A stop the player already reports as ready completes at once with state idle
                // instead of waiting on confirmation.
                if (action.equals("stop") && ((PlayerActivity) active).remoteControlReady(action, payload)) {
                    acknowledge(id, "completed", user, "", new JSONObject().put("state", "idle"));
                    return;
                }
            }
            // Other controls are confirmed by polling for up to 90 s.
            confirmControl(id, action, payload, user, SystemClock.elapsedRealtime() + 90_000);
        } catch (Exception error) {
            acknowledge(id, "failed", user, error.getMessage(), snapshot());
        }
    }

    /**
     * Rechecks every 150 ms until the screen matches the request, shows an error, or the 60 s
     * deadline set by execute passes.
     */
    private static void confirmNavigation(String id, JSONObject request, String user, long deadline) {
        if (!running.contains(id) || !user.equals(AccountSync.user(app))) return;
        JSONObject state = snapshot(), ui = state.optJSONObject("ui");
        if (RemoteUi.matches(ui, request, id)) {
            acknowledge(id, "completed", user, "", state); return;
        }
        if (ui != null && !ui.optString("error").isEmpty()) {
            acknowledge(id, "failed", user, ui.optString("error"), state); return;
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            acknowledge(id, "failed", user,
                "Экран не подтвердил открытие или применение фильтров", state); return;
        }
        MAIN.postDelayed(() -> confirmNavigation(id, request, user, deadline), 150);
    }

    /**
     * cancel_prepare completes at once; stop completes when idle; other actions complete when the
     * player says ready. An "error" state fails without waiting.
     */
    private static void confirmControl(String id, String action, JSONObject payload, String user, long deadline) {
        if (!running.contains(id)) return;
        JSONObject state = snapshot();
        String status = state.optString("state");
        Activity active = visible.get();
        if (action.equals("cancel_prepare") ||
            (action.equals("stop") && status.equals("idle")) ||
            (active instanceof PlayerActivity &&
                ((PlayerActivity) active).remoteControlReady(action, payload))) {
            acknowledge(id, "completed", user, "", state); return;
        }
        if (SystemClock.elapsedRealtime() > deadline || status.equals("error")) {
            acknowledge(id, "failed", user, "player_confirmation_timeout", state); return;
        }
        MAIN.postDelayed(() -> confirmControl(id, action, payload, user, deadline), 150);
    }

    /**
     * Called between steps of prepare on the JOBS thread, so cancellation, account switch or
     * timeout stops work at the next step.
     */
    private static void check(int ticket, String user) throws IOException {
        if (ticket != generation.get() || !user.equals(AccountSync.user(app)))
            throw new IOException("command_cancelled");
        if (SystemClock.elapsedRealtime() >= preparationDeadline)
            throw new IOException("Истекло время подготовки раздачи");
    }

    /**
     * Adds the magnet as a torrent without saving it, waits for its file list, picks a file, reads
     * the start of it to fill the buffer, then returns the media description used by launch.
     */
    private static JSONObject prepare(JSONObject payload, int ticket, String user) throws Exception {
        Api.awaitConfigured(app); check(ticket, user);
        JSONObject release = payload.getJSONObject("release"), movie = payload.getJSONObject("movie");
        String magnet = release.getString("magnet");
        movie.put("selected_torrent", release);
        JSONObject add = Api.object("action", "add", "link", magnet);
        add.put("save_to_db", false);
        JSONObject torrent = new JSONObject(Api.call("/torrents", add, 15000));
        String hash = torrent.getString("hash");
        // Up to 80 rounds of 800 ms, about 64 s; the first round checks the add response itself,
        // and the ninth (i == 8, about 6.4 s in) also tries MetadataRescue.
        for (int i = 0; i < 80; i++) {
            check(ticket, user);
            JSONArray files = torrent.optJSONArray("file_stats");
            if (files != null && files.length() > 0) break;
            if (i == 8) try { MetadataRescue.load(app, movie, magnet); } catch (Exception ignored) {}
            Thread.sleep(800); torrent = Api.torrent("get", hash);
        }
        JSONArray files = torrent.optJSONArray("file_stats");
        if (files == null) throw new IOException("no_video_files");
        JSONObject best = RemoteMediaPlan.choose(files, payload);
        check(ticket, user);
        // Preload is a MiB count: the default 16 gives 16777216 bytes, capped at the chosen file's
        // length.
        long preload = app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("preload", 16)
            * 1048576L, target = Math.min(best.optLong("length", Long.MAX_VALUE), preload);
        HttpURLConnection connection = (HttpURLConnection) new URL(
            Api.stream(hash, best.optInt("id"), best.optString("path"))).openConnection();
        connection.setConnectTimeout(3000); connection.setReadTimeout(15000);
        // Asks for bytes 0 to target-1, e.g. "bytes=0-16777215"; the max keeps the range valid
        // when target is 0.
        connection.setRequestProperty("Range", "bytes=0-" + Math.max(0, target - 1));
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[65536]; long total = 0;
            while (total < target) {
                // The cast fits since the count never exceeds the 65536-byte buffer; check runs
                // after every chunk so cancellation stops the download.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, target - total));
                if (read == -1) break;
                total += read; check(ticket, user);
            }
            // A stream that yields no bytes fails preparation with buffer_empty.
            if (total == 0) throw new IOException("buffer_empty");
        } finally { connection.disconnect(); }
        return new JSONObject().put("hash", hash).put("magnet", magnet).put("title", movie.optString("title"))
            .put("poster", movie.optString("poster")).put("year", movie.optString("year"))
            .put("files", files).put("catalog_movie", movie).put("index", best.optInt("id"))
            .put("file", best.optString("path")).put("position", payload.optLong("position_ms"));
    }

    private static void launch(JSONObject media, String id, String user) {
        launch(media, id, user, null);
    }

    /**
     * Needs a live visible activity to start from. An open player releases its playback first and
     * finishes after starting the new one, so only one player stays open. pending, when given,
     * goes to the player as remote_payload.
     */
    private static void launch(JSONObject media, String id, String user, JSONObject pending) {
        Activity active = visible.get();
        if (active == null || active.isFinishing()) {
            acknowledge(id, "failed", user, "device_open_required", snapshot()); return;
        }
        try {
            if (active instanceof PlayerActivity) ((PlayerActivity) active).remoteReleaseForReplacement();
            new Library(active).save(media);
            Intent intent = new Intent(active, PlayerActivity.class)
                .putExtra("hash", media.getString("hash"))
                .putExtra("magnet", media.getString("magnet"))
                .putExtra("title", media.optString("title")).putExtra("index", media.getInt("index"))
                .putExtra("file", media.getString("file")).putExtra("position", media.optLong("position"))
                .putExtra("remote_command", id).putExtra("back_to_movie", true);
            if (pending != null) intent.putExtra("remote_payload", pending.toString());
            Diagnostics.record(active, "remote_player_launch",
                "command=" + id + " metadata_pending=" + (pending != null));
            active.startActivity(intent);
            if (active instanceof PlayerActivity) active.finish();
        } catch (Exception error) {
            acknowledge(id, "failed", user, error.getMessage(), snapshot());
        }
    }
}
