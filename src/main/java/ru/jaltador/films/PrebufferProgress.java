/*
 * Binds one PlayerActivity to the static prebufferRead method, so it can be passed where a
 * LongConsumer of byte counts is expected.
 */
package ru.jaltador.films;

import java.util.function.LongConsumer;

/**
 * Forwards accept to PlayerActivity.prebufferRead with the held activity.
 */
final class PrebufferProgress implements LongConsumer {
    final PlayerActivity activity;

    PrebufferProgress(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(long bytes) {
        PlayerActivity.prebufferRead(activity, bytes);
    }
}
