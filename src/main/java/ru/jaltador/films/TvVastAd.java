package ru.jaltador.films;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.function.Consumer;

/**
 * The native VAST player Preroll falls back to: fetches the tag, follows wrappers with
 * VastDocument, plays the chosen MP4 with ExoPlayer in the surface and reports the ad events.
 */
final class TvVastAd {
    TvVastAd(Activity activity, FrameLayout surface, String tagUrl, Consumer<String> event, Runnable finish) { throw new UnsupportedOperationException("TODO issue 4"); }
    void start() { throw new UnsupportedOperationException("TODO issue 4"); }
    void volume(int percent) { throw new UnsupportedOperationException("TODO issue 4"); }
    void close() { throw new UnsupportedOperationException("TODO issue 4"); }
}
