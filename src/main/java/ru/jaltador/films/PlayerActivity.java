/*
 * Plays one file of a torrent through the local engine's stream. open() asks the engine to add the
 * torrent on a background thread and waits for the file list when a remote payload must choose the
 * file. It then prebuffers the head and tail of the file, and on the main thread runs the preroll
 * and builds the ExoPlayer. Every open, stop and remote timeout bumps a generation counter, and
 * each background step or posted callback compares its ticket with it so stale work never touches
 * the current open. The position is saved to the library on pause, episode switches, playback end
 * and leaving. Remote commands act on the current player and report its state.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays a file of a torrent streamed by the local engine: prebuffers the head and tail of the file
 * through RangePreloader, runs the preroll, then plays with ExoPlayer, saving the position to the
 * library, and returns to MainActivity on the page it came from.
 */
public class PlayerActivity extends LuxActivity implements Player.Listener {
    /**
     * Set in onResume and cleared in onPause.
     */
    boolean active;
    ExoPlayer player;
    long journalAt;
    TextView stats, bufferBadge;
    /**
     * One thread, so the preparation steps of successive opens run one after another; onDestroy
     * shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the io thread reads it to learn whether its open has been superseded.
     */
    volatile int generation;
    String hash;
    /**
     * The file's id in the torrent's file_stats, not its position in the list; defaults to 1.
     */
    int index;
    final Handler main = new Handler(Looper.getMainLooper());
    private String magnet, file, remoteCommand;
    private Library library;
    private JSONObject record;
    private FrameLayout root;
    private SurfaceView surface;
    private TextView title, toggle;
    private View previous, next;
    private LuxUi.Preparation preparation;
    private Preroll preroll;
    private PlaybackMetrics metrics;
    private Runnable ticker;
    /**
     * Written from the prebuffer's thread and read by cut() on the main thread, hence volatile.
     */
    private volatile HttpURLConnection preloading;
    /**
     * Bytes prebuffered so far and the plan's total, shown on the preparation screen; open()
     * resets both.
     */
    private volatile long buffered, bufferTotal;
    /**
     * started becomes true on the first play after an open and is reset by each open. leaving
     * makes leave() run once.
     */
    private boolean started, leaving;
    /**
     * Empty means no error; a non-empty value makes remoteStatus report "error".
     */
    private String error = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lux_player);
        surface = findViewById(R.id.lux_video);
        root = (FrameLayout) surface.getParent();
        title = findViewById(R.id.lux_title);
        stats = findViewById(R.id.lux_stats);
        bufferBadge = findViewById(R.id.lux_buffer);
        toggle = findViewById(R.id.lux_play);
        previous = findViewById(R.id.lux_previous);
        next = findViewById(R.id.lux_next);
        toggle.setOnClickListener(v -> { if (player != null) { if (player.getPlayWhenReady()) player.pause(); else player.play(); } });
        // Retry reopens from the player's current position, or from the intent's start position
        // when no player exists.
        findViewById(R.id.lux_retry).setOnClickListener(v -> open(player == null ? getIntent().getLongExtra("position", 0) : player.getCurrentPosition()));
        previous.setOnClickListener(v -> episode(-1));
        next.setOnClickListener(v -> episode(1));
        Intent intent = getIntent();
        hash = intent.getStringExtra("hash");
        magnet = intent.getStringExtra("magnet");
        index = intent.getIntExtra("index", 1);
        file = intent.getStringExtra("file");
        remoteCommand = intent.getStringExtra("remote_command");
        library = new Library(this);
        record = library.find(hash);
        preparation = new LuxUi.Preparation(this, ProgramProgress.series(record, ProgramProgress.videos(record).size()));
        // Inserted as child 1 of the surface's parent layout, filling it.
        root.addView(preparation, 1, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ticker = new PlayerTicker(this);
        RemoteControl.preparationOpened(this, remoteCommand);
        open(intent.getLongExtra("position", 0));
    }

    /** Prepares the current file from position: engine, file list, prebuffer, preroll, playback. */
    private void open(long position) {
        // The ticket ties everything this open schedules to this generation.
        int ticket = ++generation;
        // Read on every open. After the file is chosen the extra is removed, so the reopen takes
        // the normal path.
        String payload = getIntent().getStringExtra("remote_payload");
        started = false; error = ""; buffered = 0; bufferTotal = 0;
        // Any previous player is released before a new one is prepared.
        release();
        if (preroll != null) { preroll.close(); preroll = null; }
        preparation.reset();
        preparation.setVisibility(View.VISIBLE);
        labels();
        // Paired with releaseTorrentCache in stop().
        Api.acquireTorrentCache(hash, this);
        io.execute(() -> {
            try {
                Api.awaitConfigured(this);
                // Without a magnet the hash serves as the link.
                JSONObject add = Api.object("action", "add", "link", magnet == null || magnet.isEmpty() ? hash : magnet);
                add.put("save_to_db", false);
                JSONObject torrent = new JSONObject(Api.call("/torrents", add, 15000));
                // A remote play hands over the release only: wait for the file list and pick the file.
                for (int i = 0; payload != null && i < 80 && empty(torrent.optJSONArray("file_stats")); i++) {
                    if (ticket != generation) return;
                    double speed = torrent.optDouble("download_speed", 0); int peers = torrent.optInt("active_peers");
                    main.post(() -> { if (ticket == generation) preparation.waiting("Получаем список файлов…", speed, peers); });
                    Thread.sleep(800);
                    torrent = Api.torrent("get", hash);
                }
                JSONArray files = torrent.optJSONArray("file_stats");
                // No file list, even after waiting, ends the open with the "no_video_files" error.
                if (empty(files)) throw new IOException("no_video_files");
                if (payload != null) {
                    // The chosen file is stored in the library record, then the open restarts on
                    // the main thread with the same position.
                    JSONObject best = RemoteMediaPlan.choose(files, new JSONObject(payload));
                    JSONObject item = library.find(hash);
                    item.put("files", files).put("index", best.optInt("id")).put("file", best.optString("path"));
                    library.save(item);
                    main.post(() -> {
                        if (ticket != generation) return;
                        record = item; index = best.optInt("id"); file = best.optString("path");
                        getIntent().removeExtra("remote_payload");
                        open(position);
                    });
                    return;
                }
                long size = 0;
                // Size of the file whose id equals index; it stays 0 when none matches.
                for (int i = 0; i < files.length(); i++)
                    if (files.getJSONObject(i).optInt("id") == index) size = files.getJSONObject(i).optLong("length");
                // The prebuffer fills the engine's cache with the head and the tail (where MP4 and MKV
                // keep their index) before the player asks for them.
                PrebufferPlan plan = new PrebufferPlan(size, 1048576L * getSharedPreferences("settings", MODE_PRIVATE).getInt("preload", 16));
                bufferTotal = plan.total;
                String url = Api.stream(hash, index, name());
                // Head and then tail are loaded in turn on this thread; each stops once the ticket
                // is stale.
                RangePreloader.load(url, 0, plan.startBytes, 90_000, 15_000, () -> ticket == generation,
                        new PrebufferProgress(this), new PrebufferConnection(this));
                RangePreloader.load(url, plan.tailOffset, plan.tailBytes, 90_000, 15_000, () -> ticket == generation,
                        new PrebufferProgress(this), new PrebufferConnection(this));
                main.post(() -> { if (ticket == generation) content(ticket, position); });
            } catch (Exception failure) {
                // Shows the exception's message, or its class name when it has none.
                main.post(() -> { if (ticket == generation) fail(failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()); });
            }
        });
    }

    /** The file's own name, the title segment of its stream address. */
    private String name() { return file == null ? "" : file.substring(file.lastIndexOf('/') + 1); }

    private static boolean empty(JSONArray files) { return files == null || files.length() == 0; }

    /** Prebuffer progress: bytes of one read. */
    static void prebufferRead(PlayerActivity activity, long bytes) {
        // Called on the prebuffer's thread. It adds to the running count and posts the pair to the
        // screen; two 65536-byte reads show 131072 of the total.
        long done = activity.buffered += bytes, total = activity.bufferTotal;
        activity.main.post(() -> activity.preparation.buffered(done, total));
    }

    /** The prebuffer's open connection, null once closed; kept so leaving can cut it at once. */
    static void prebufferConnection(PlayerActivity activity, HttpURLConnection connection) {
        activity.preloading = connection;
    }

    private void content(int ticket, long position) {
        preroll = new Preroll(this, root);
        // The preroll is keyed by the record and the file index; play() runs only if this open is
        // still current.
        preroll.begin(SyncPayload.key(record), String.valueOf(index), () -> { if (ticket == generation) play(position); });
    }

    private void play(long position) {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        DefaultTrackSelector tracks = new DefaultTrackSelector(this);
        // The preferred audio language is the "audio_language" setting, "ru" by default.
        tracks.setParameters(tracks.buildUponParameters().setPreferredAudioLanguage(settings.getString("audio_language", "ru")));
        player = new ExoPlayer.Builder(this, AudioCompat.renderers(getApplicationContext(), AudioCompat.enabled(this)))
                .setTrackSelector(tracks)
                .setLoadControl(new DefaultLoadControl.Builder().setTargetBufferBytes(DeviceBudget.playerBytes(this)).build())
                .build();
        metrics = new PlaybackMetrics(SystemClock.elapsedRealtime());
        player.addListener(this);
        player.setVideoSurfaceView(surface);
        PlayerVolume.restore(this, player);
        player.setMediaItem(MediaItem.fromUri(Api.stream(hash, index, name())));
        // Seeks only for a positive position; 0 starts from the beginning.
        if (position > 0) player.seekTo(position);
        player.prepare();
        player.play();
        journal("open");
    }

    private void fail(String message) {
        // Kept so journal() and remoteStatus() report it.
        error = message;
        journal("error");
        preparation.setVisibility(View.VISIBLE);
        preparation.stage.setText("Не удалось воспроизвести: " + message);
        RemoteControl.failed(remoteCommand, message);
    }

    private void release() {
        if (player == null) return;
        // The listener is removed before release, so callbacks from the old player no longer reach
        // this activity.
        player.removeListener(this);
        player.release();
        player = null;
    }

    /** Title, episode label and the previous/next buttons for the current file. */
    private void labels() {
        String episode = ProgramProgress.episode(record, index, file);
        String name = getIntent().getStringExtra("title");
        title.setText(MainActivity.cleanTitle(name == null ? "" : name) + (episode.isEmpty() ? "" : " · " + episode));
        ArrayList<JSONObject> videos = ProgramProgress.videos(record);
        // A current file missing from the list gives -1, which hides both buttons.
        int at = position(videos);
        boolean series = ProgramProgress.series(record, videos.size());
        // With three videos and the first playing (at 0), previous is hidden and next is shown.
        previous.setVisibility(series && at > 0 ? View.VISIBLE : View.GONE);
        next.setVisibility(series && at >= 0 && at < videos.size() - 1 ? View.VISIBLE : View.GONE);
    }

    private int position(ArrayList<JSONObject> videos) {
        for (int i = 0; i < videos.size(); i++) if (videos.get(i).optInt("id") == index) return i;
        return -1;
    }

    /** Moves step episodes along the sorted file list; false when there is none there. */
    private boolean episode(int step) {
        ArrayList<JSONObject> videos = ProgramProgress.videos(record);
        int from = position(videos), at = from + step;
        // With three videos, from 2 and a step of 1 gives 3, out of range, so nothing changes and
        // false is returned.
        if (from < 0 || at < 0 || at >= videos.size()) return false;
        // Saved before index changes, so the position belongs to the file being left.
        save(false);
        index = videos.get(at).optInt("id");
        file = videos.get(at).optString("path");
        boolean resume = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("resume", true);
        // With "resume" on (the default), EpisodeTree picks the start from the record, given the
        // 1-based episode number at + 1; otherwise playback starts at 0.
        open(resume ? EpisodeTree.resume(record, new EpisodeTree.Entry(videos.get(at), at + 1)) : 0);
        return true;
    }

    void save(boolean periodic) {
        // Nothing is saved before playback has started. Periodic saves also skip while paused or
        // buffering.
        if (player == null || !started || periodic && !player.isPlaying()) return;
        // Position and duration are clamped at 0, since media3 gives a negative duration while it
        // is unknown.
        library.progress(hash, index, Math.max(0, player.getCurrentPosition()), Math.max(0, player.getDuration()), file);
        // Reloaded so labels and episode moves see the saved progress.
        record = library.find(hash);
    }

    void logPlayback(String event) {
        if (player == null || metrics == null) return;
        long now = SystemClock.elapsedRealtime();
        Log.i("BeaverPlayer", event + " position=" + player.getCurrentPosition() + " buffered=" + player.getBufferedPosition()
                + " rebuffers=" + metrics.rebuffers + " bufferMs=" + metrics.bufferTotal(now) + " playMs=" + metrics.playTotal(now));
    }

    void journal(String event) {
        try {
            // Event names are prefixed with "player_".
            JSONObject item = new JSONObject().put("event", "player_" + event).put("hash", hash).put("index", index).put("appPssKb", 0);
            if (player != null) item.put("state", player.getPlaybackState()).put("position", player.getCurrentPosition())
                    .put("bufferedPosition", player.getBufferedPosition());
            if (metrics != null) {
                long now = SystemClock.elapsedRealtime();
                item.put("firstFrameMs", metrics.firstFrame).put("rebuffers", metrics.rebuffers)
                        .put("bufferMs", metrics.bufferTotal(now)).put("playMs", metrics.playTotal(now));
            }
            if (!error.isEmpty()) item.put("error", error);
            PlaybackJournal.event(this, item);
        } catch (Exception ignored) {}
    }

    @Override public void onPlaybackStateChanged(int state) {
        metrics.state(state == Player.STATE_BUFFERING, player.getPlayWhenReady(), SystemClock.elapsedRealtime());
        // The preparation overlay hides once the player is ready.
        if (state == Player.STATE_READY) preparation.setVisibility(View.GONE);
        if (state != Player.STATE_ENDED) return;
        preroll.event("content_complete");
        journal("end");
        save(false);
        // With "autonext" off (the default), or with no next episode, the end of a file leaves the
        // player.
        if (!getSharedPreferences("settings", MODE_PRIVATE).getBoolean("autonext", false) || !episode(1)) leave();
    }

    @Override public void onIsPlayingChanged(boolean playing) {
        metrics.playing(playing, SystemClock.elapsedRealtime());
        toggle.setText(playing ? "Пауза" : "Продолжить");
        // Only the first switch to playing after an open counts as the start.
        if (!playing || started) return;
        started = true;
        preroll.event("content_start");
        journal("start");
        RemoteControl.confirm(this, remoteCommand);
    }

    @Override public void onRenderedFirstFrame() { metrics.frame(SystemClock.elapsedRealtime()); }

    @Override public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) metrics.seeking = true;
    }

    @Override public void onPlayerError(PlaybackException failure) {
        fail(failure.getErrorCodeName() + (failure.getMessage() == null ? "" : ": " + failure.getMessage()));
    }

    JSONObject remoteStatus() {
        JSONObject status = new JSONObject();
        try {
            int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();
            // An error wins. Idle and ended report "idle", and otherwise playWhenReady decides, so
            // buffering while meant to play reports "playing".
            status.put("state", !error.isEmpty() ? "error" : state == Player.STATE_IDLE || state == Player.STATE_ENDED ? "idle"
                    : player.getPlayWhenReady() ? "playing" : "paused");
            status.put("position", player == null ? 0 : player.getCurrentPosition())
                    .put("duration", player == null ? 0 : Math.max(0, player.getDuration()))
                    .put("volume", DeviceVolume.percent(this))
                    .put("player_volume", player == null ? 0 : PlayerVolume.percent(player))
                    .put("hash", hash).put("index", index).put("title", getIntent().getStringExtra("title"));
            if (!error.isEmpty()) status.put("error", error);
        } catch (Exception ignored) {}
        return status;
    }

    boolean remotePlaybackStarted() { return started; }

    void remoteTimeout(String id) {
        // Acts only on the current command before playback starts. The bump drops pending
        // preparation results, and the prebuffer is cut, but the player is not released.
        if (id == null || !id.equals(remoteCommand) || started) return;
        generation++;
        cut();
        error = "Подготовка не завершилась вовремя";
        preparation.stage.setText(error);
    }

    /** Lets go of the stream before another player (or the main screen) takes over. */
    void remoteReleaseForReplacement() {
        save(false);
        stop();
    }

    /** Cuts the preparation, the preroll and the player, and lets go of the torrent's cache. */
    private void stop() {
        // Bumped first, so results the io thread posts later are ignored.
        generation++;
        cut();
        if (preroll != null) preroll.close();
        release();
        Api.releaseTorrentCache(hash, this);
    }

    private void cut() {
        HttpURLConnection connection = preloading;
        // Disconnecting breaks the blocking prebuffer read on the io thread.
        if (connection != null) connection.disconnect();
    }

    void remoteCommand(String action, JSONObject payload) throws Exception {
        // Commands that need no player are handled first. "volume_player" goes to the preroll
        // while one is pending, and otherwise falls through to the player.
        switch (action) {
            case "stop": leave(); return;
            case "volume": DeviceVolume.set(this, payload.getInt("volume")); return;
            case "next": case "previous":
                if (!episode(action.equals("next") ? 1 : -1)) throw new IOException("episode_not_found");
                return;
            case "volume_player":
                if (preroll != null && preroll.pending()) { preroll.volume(payload.getInt("volume")); return; }
                break;
        }
        // The remaining commands need a player, and unknown ones throw "unsupported_command".
        if (player == null) throw new IOException("player_not_ready");
        switch (action) {
            case "pause": player.pause(); break;
            case "resume": player.play(); break;
            case "seek": player.seekTo(Math.max(0, payload.getLong("position_ms"))); break;
            case "volume_player": PlayerVolume.set(this, player, payload.getInt("volume")); break;
            default: throw new IOException("unsupported_command");
        }
    }

    boolean remoteControlReady(String action, JSONObject payload) {
        switch (action) {
            // Reports whether a command's effect can already be seen, not whether it was sent.
            case "stop": return leaving || isFinishing();
            case "volume": return DeviceVolume.matches(this, payload.optInt("volume"));
            case "next": case "previous": return started;
            case "volume_player":
                if (preroll != null && preroll.pending())
                    return getSharedPreferences("player", MODE_PRIVATE).getInt("volume_percent", 100) == PlayerVolume.clamp(payload.optInt("volume"));
                return player != null && PlayerVolume.percent(player) == PlayerVolume.clamp(payload.optInt("volume"));
        }
        if (player == null) return false;
        switch (action) {
            case "pause": return !player.getPlayWhenReady();
            case "resume": return player.isPlaying();
            // A seek counts as done when ready within 2000 ms of the target: for a target of
            // 60000, 61500 is ready.
            case "seek": return player.getPlaybackState() == Player.STATE_READY && Math.abs(player.getCurrentPosition() - payload.optLong("position_ms")) < 2000;
            default: return false;
        }
    }

    /** Back to MainActivity, which keeps the page it was on or rebuilds it from these extras. */
    private void leave() {
        // Back, the end of playback and the remote "stop" can all call this; only the first goes
        // on.
        if (leaving) return;
        leaving = true;
        save(false);
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of stacking a new
        // one.
        Intent back = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("return_from_player", true).putExtra("return_hash", hash).putExtra("return_index", index)
                .putExtra("return_episodes", getIntent().getBooleanExtra("back_to_episodes", false));
        JSONObject movie = record.optJSONObject("catalog_movie");
        // The movie is passed back only when asked for and present in the record.
        if (getIntent().getBooleanExtra("back_to_movie", false) && movie != null) back.putExtra("return_movie", movie.toString());
        if (getIntent().hasExtra("return_search_query")) back.putExtra("return_search_query", getIntent().getStringExtra("return_search_query"));
        startActivity(back);
        finish();
    }

    @Override public void onBackPressed() { leave(); }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        // Removing before posting keeps a single ticker chain, however often the activity resumes.
        main.removeCallbacks(ticker);
        main.post(ticker);
    }

    @Override protected void onPause() {
        active = false;
        main.removeCallbacks(ticker);
        save(false);
        super.onPause();
    }

    @Override protected void onStop() {
        // Pauses when hidden; onPause has already saved the position.
        if (player != null) player.pause();
        super.onStop();
    }

    @Override protected void onDestroy() {
        stop();
        // shutdownNow interrupts the io thread, such as a sleep between file-list polls.
        io.shutdownNow();
        super.onDestroy();
    }
}
