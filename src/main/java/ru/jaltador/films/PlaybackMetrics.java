/*
 * Accumulates timing for one playback from a caller-supplied clock: time to the first frame after
 * started, the rebuffer count with buffered time, and played time. A value of -1 means not yet
 * reached or not in progress, and the totals add any open interval up to now.
 */
package ru.jaltador.films;

final class PlaybackMetrics {
    final long started;
    long firstFrame = -1;
    long bufferStarted = -1;
    long bufferMs;
    int rebuffers;
    boolean seeking;
    long playStarted = -1;
    long playMs;

    PlaybackMetrics(long started) {
        this.started = started;
    }

    void frame(long now) {
        if (firstFrame < 0) firstFrame = now - started;
    }

    void state(boolean buffering, boolean playing, long now) {
        // A stall counts as a rebuffer only while playing, after the first frame, outside a seek,
        // and once per stall. Seeking is cleared whenever buffering stops.
        if (buffering && playing && firstFrame >= 0 && !seeking && bufferStarted < 0) {
            bufferStarted = now;
            rebuffers++;
        }
        if (!buffering && bufferStarted >= 0) {
            bufferMs += Math.max(0, now - bufferStarted);
            bufferStarted = -1;
        }
        if (!buffering) seeking = false;
    }

    void playing(boolean playing, long now) {
        if (playing && playStarted < 0) playStarted = now;
        if (!playing && playStarted >= 0) {
            playMs += Math.max(0, now - playStarted);
            playStarted = -1;
        }
    }

    long bufferTotal(long now) {
        return bufferMs + (bufferStarted >= 0 ? Math.max(0, now - bufferStarted) : 0);
    }

    long playTotal(long now) {
        return playMs + (playStarted >= 0 ? Math.max(0, now - playStarted) : 0);
    }
}
