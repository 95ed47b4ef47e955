package ru.jaltador.films;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: a signed-in app on the backend stand-in. signIn registers a fresh account through
 * AccountSync.login (as the account page does) and waits for it; await runs the main looper while
 * background work posts back to it.
 */
final class Accounts {
    static final String PASSWORD = "beaver-test-password";
    private static int count;

    private Accounts() {}

    /** Returns the new account's email; the app is signed in on return. */
    static String signIn(Context context) throws Exception {
        StandIns.web();
        String email = "user" + ++count + "-" + System.nanoTime() + "@films.example";
        String[] error = {null};
        boolean[] done = {false};
        AccountSync.login(context, email, PASSWORD, true, failure -> { error[0] = failure; done[0] = true; });
        await(() -> done[0]);
        if (error[0] != null) throw new IllegalStateException(error[0]);
        return email;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
