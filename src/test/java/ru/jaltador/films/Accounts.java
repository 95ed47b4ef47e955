package ru.jaltador.films;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Test helper: a signed-in app on the backend stand-in. signIn registers a fresh account through
 * AccountSync.login (as the account page does) and waits for it; post is another device's request
 * on the account; await runs the main looper while background work posts back to it.
 */
final class Accounts {
    static final String PASSWORD = "beaver-test-password";
    private static int count;

    private Accounts() {}

    /** Returns the new account's email; the app is signed in on return. */
    static String signIn(Context context) throws Exception {
        String email = "user" + ++count + "-" + System.nanoTime() + "@films.example";
        login(context, email, PASSWORD, true);
        return email;
    }

    /** AccountSync.login, waited for; its error is thrown. */
    static void login(Context context, String email, String password, boolean register) throws Exception {
        StandIns.web();
        String[] error = {null};
        boolean[] done = {false};
        AccountSync.login(context, email, password, register, failure -> { error[0] = failure; done[0] = true; });
        await(() -> done[0]);
        if (error[0] != null) throw new IllegalStateException(error[0]);
    }

    /** A request to films.example/api/account/<route> on this device's session, as a remote or another device sends it. */
    static JSONObject post(Context context, String route, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://films.example/api/account/" + route).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + context.getSharedPreferences("account", 0).getString("token", ""));
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        try (InputStream input = connection.getInputStream()) { return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    /** Runs the main looper, its clock included, until the condition holds (15 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (!condition.getAsBoolean()) Thread.sleep(15);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
