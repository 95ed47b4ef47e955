package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.xml.sax.SAXException;

/**
 * The native VAST player Preroll falls back to: fetches the tag, follows wrappers with
 * VastDocument, plays the chosen MP4 with ExoPlayer in the surface and reports the ad events.
 */
final class TvVastAd {
    // VAST allows a chain of at most five wrappers before the inline ad.
    private static final int WRAPPERS = 5;
    private static final String[] QUARTILES = {"firstQuartile", "midpoint", "thirdQuartile"};
    private static final String[] EVENTS = {"ad_first_quartile", "ad_midpoint", "ad_third_quartile"};
    // One thread for the tag and the tracking calls, so trackers leave in the order they fire.
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final FrameLayout surface;
    private final String tagUrl;
    private final Consumer<String> event;
    private final Runnable finish;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Tracking of every document in the chain: wrappers' URLs fire together with the inline ad's.
    // Filled on the network thread before play() or failed() is posted, read on the main thread after.
    private final Map<String, List<String>> tracking = new HashMap<>();
    private ExoPlayer player;
    private SurfaceView view;
    private boolean closed, started;
    private int quartiles;

    TvVastAd(Activity activity, FrameLayout surface, String tagUrl, Consumer<String> event, Runnable finish) {
        this.activity = activity; this.surface = surface; this.tagUrl = tagUrl; this.event = event; this.finish = finish;
    }

    void start() {
        NETWORK.execute(() -> {
            try {
                String media = resolve();
                main.post(() -> play(media));
            } catch (Exception error) {
                main.post(() -> failed(error));
            }
        });
    }

    /** Follows the wrapper chain to the inline ad and returns its MP4 URL. */
    private String resolve() throws Exception {
        String url = tagUrl;
        for (int depth = 0; ; depth++) {
            VastDocument.Plan plan = VastDocument.pod(Net.get(activity, url, 512 * 1024)).get(0);
            plan.tracking.forEach((name, urls) -> tracking.computeIfAbsent(name, ignored -> new ArrayList<>()).addAll(urls));
            if (!plan.failure.isEmpty()) throw new IllegalStateException(plan.failure);
            if (plan.wrapper.isEmpty()) return plan.media;
            if (depth == WRAPPERS) throw new IllegalStateException("wrapper_limit");
            url = plan.wrapper;
        }
    }

    private void play(String media) {
        if (closed) return;
        view = new SurfaceView(activity);
        surface.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        player = new ExoPlayer.Builder(activity).build();
        player.setVideoSurfaceView(view);
        PlayerVolume.restore(activity, player);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                if (!playing || started || closed) return;
                started = true;
                emit("ad_start", "creativeView", 0);
                emit("ad_impression", "impression", 0);
                track("start", 0);
                main.post(TvVastAd.this::progress);
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state != Player.STATE_ENDED || closed) return;
                // A short ad can end between two progress ticks: the quartiles it passed still count.
                while (quartiles < 3) quartile();
                emit("ad_complete", "complete", 0);
                end();
            }
            @Override public void onPlayerError(PlaybackException error) { fail("ad_error", 405); }
        });
        player.setMediaItem(MediaItem.fromUri(media));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    private void progress() {
        if (closed || player == null) return;
        long duration = player.getDuration();
        if (duration > 0) while (quartiles < 3 && player.getCurrentPosition() * 4 >= duration * (quartiles + 1)) quartile();
        main.postDelayed(this::progress, 250);
    }

    private void quartile() {
        emit(EVENTS[quartiles], QUARTILES[quartiles], 0);
        quartiles++;
    }

    /**
     * An empty answer anywhere in the chain is no fill (VAST 303); otherwise the VAST error code
     * of the failure: 100 unreadable XML, 302 too many wrappers, 403 no playable MP4, 900 the rest.
     */
    private void failed(Exception error) {
        if (error instanceof NoSuchElementException) { fail("ad_no_fill", 303); return; }
        String reason = String.valueOf(error.getMessage());
        fail("ad_error", error instanceof SAXException || reason.equals("unsafe_vast_xml") ? 100
            : reason.equals("wrapper_limit") ? 302 : reason.equals("no_linear_tv_creative") ? 403 : 900);
    }

    private void fail(String name, int code) {
        if (closed) return;
        emit(name, "error", code);
        end();
    }

    private void emit(String name, String kind, int code) {
        if (closed) return;
        event.accept(name);
        track(kind, code);
    }

    private void track(String kind, int code) {
        for (String url : tracking.getOrDefault(kind, List.of())) {
            String filled = url.replace("[ERRORCODE]", String.valueOf(code))
                .replace("[CACHEBUSTING]", String.format(Locale.ROOT, "%08d", ThreadLocalRandom.current().nextInt(100_000_000)));
            NETWORK.execute(() -> { try { Net.get(activity, filled, 65536); } catch (Exception ignored) {} });
        }
    }

    /** Runs finish once; Preroll closes this player from it, and close() makes sure either way. */
    private void end() {
        if (closed) return;
        finish.run();
        close();
    }

    void volume(int percent) {
        if (player != null) player.setVolume(PlayerVolume.clamp(percent) / 100f);
    }

    void close() {
        if (closed) return;
        closed = true;
        main.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        if (view != null) { surface.removeView(view); view = null; }
    }
}
