/*
 * Binds one PlayerActivity to the static prebufferConnection method, so code that takes a Consumer
 * of HttpURLConnection can pass connections to that activity.
 */
package ru.jaltador.films;

import java.net.HttpURLConnection;
import java.util.function.Consumer;

/**
 * Forwards accept to PlayerActivity.prebufferConnection with the held activity.
 */
final class PrebufferConnection implements Consumer<HttpURLConnection> {
    final PlayerActivity activity;

    PrebufferConnection(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(HttpURLConnection connection) {
        PlayerActivity.prebufferConnection(activity, connection);
    }
}
