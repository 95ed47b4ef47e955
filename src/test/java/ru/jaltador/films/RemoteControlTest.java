/*
 * Drives the real MainActivity through remote commands sent on the account's backend session. Each
 * test resets RemoteControl's static started and busy flags, then calls its private poll method by
 * reflection, so a command queued with "send" is picked up at once. run() polls that command's
 * acks until a final one arrives and returns it, and each test checks its status, error and state
 * snapshot. The tests cover navigation on TV and phone, prepare, commit, cancel and play of a
 * release without video files, and player controls on a running series episode.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote commands queued on the backend stand-in the way a remote does, run by the app's poll. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * The Robolectric application, shared by sign-in, the remote calls and the launched activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch() and closed after each test.
     */
    private Host host;
    /**
     * Resolved once per test and invoked with a null receiver, since poll is static.
     */
    private Method poll;

    @Before public void signedIn() throws Exception {
        // The poll chain is started once per process; each test has a fresh main looper.
        for (String name : new String[]{"started", "busy"}) {
            Field field = RemoteControl.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields take a null instance. Without the reset, a later test would find the
            // flags left set to true.
            field.setBoolean(null, false);
        }
        // Polled at once rather than on the next 3 s tick, so a 5 s episode outlasts the controls.
        poll = RemoteControl.class.getDeclaredMethod("poll");
        poll.setAccessible(true);
        // Installed before sign-in and launch so that the controls test can play video.
        Decoders.install();
        Accounts.signIn(app);
    }

    @After public void close() { if (host != null) host.close(); }

    /**
     * setClass overwrites the component, so callers pass only an action and data.
     */
    private void launch(Intent intent) { host = Host.launch(intent.setClass(app, MainActivity.class)); }

    /** A remote's request on the account's session: send queues a command, acks reads its acks. */
    private JSONObject remote(String route, JSONObject body) throws Exception { return Accounts.post(app, "remote/" + route, body); }

    /** Queues a command and runs the app until its final ack, which it returns. */
    private JSONObject run(String action, JSONObject payload) throws Exception {
        // The send reply carries the command_id used to read that command's acks.
        String id = remote("send", new JSONObject().put("action", action).put("payload", payload)).getString("command_id");
        poll.invoke(null);
        // Single-element arrays let the lambda below keep values between its calls.
        JSONArray[] acks = {new JSONArray()};
        long[] asked = {0};
        assertTrue(action, host.until(() -> {
            // Skips backend reads until 250 ms have passed since the last one, while host.until
            // keeps running the app.
            if (System.currentTimeMillis() - asked[0] < 250) return false;
            asked[0] = System.currentTimeMillis();
            // Checked exceptions cannot leave the lambda, so they are wrapped and rethrown.
            try { acks[0] = remote("acks", new JSONObject().put("command_id", id)).getJSONArray("acks"); } catch (Exception e) { throw new IllegalStateException(e); }
            // Done once there are at least two acks and the last is no longer "accepted".
            return acks[0].length() > 1 && !"accepted".equals(acks[0].optJSONObject(acks[0].length() - 1).optString("status"));
        }, 60_000));
        // The first ack of every command must be the acceptance.
        assertEquals("accepted", acks[0].getJSONObject(0).getString("status"));
        return acks[0].getJSONObject(acks[0].length() - 1);
    }

    private static JSONObject movie(String id) throws Exception { return new JSONObject().put("catalog_id", id).put("title", "Бобровая плотина").put("type", "movie"); }

    @Test public void navigateOpensSectionWithFiltersAndDetailsOnTv() throws Exception {
        // The leanback feature makes the app use its TV layout.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        launch(new Intent());
        JSONObject filters = new JSONObject().put("genre_id", 18).put("years", new JSONArray().put(2023)).put("sort", "rating");
        JSONObject ack = run("navigate", new JSONObject().put("screen", "movies").put("filters", filters));
        assertEquals("completed", ack.getString("status"));
        // The ack's state.ui reports the screen now shown.
        assertEquals("movies", ack.getJSONObject("state").getJSONObject("ui").getString("screen"));
        ack = run("navigate", new JSONObject().put("screen", "details").put("movie", movie("m1")));
        assertEquals("completed", ack.getString("status"));
        assertEquals("m1", ack.getJSONObject("state").getJSONObject("ui").getString("content_id"));
    }

    @Test public void navigateToDetailsOnPhoneFailsForUnknownSectionAndSignedOutApp() throws Exception {
        launch(new Intent());
        JSONObject ack = run("navigate", new JSONObject().put("screen", "details").put("movie", movie("m1")));
        assertEquals("completed", ack.getString("status"));
        assertEquals("m1", ack.getJSONObject("state").getJSONObject("ui").getString("content_id"));
        ack = run("navigate", new JSONObject().put("screen", "nowhere"));
        assertEquals("failed", ack.getString("status"));
        // An unknown screen name fails with this error text instead of being ignored.
        assertEquals("Неизвестный раздел", ack.getString("error"));
        boolean[] done = {false};
        // Logout reports through the callback, and the test waits for it before calling
        // RemoteUi.open.
        AccountSync.logout(app, ignored -> done[0] = true);
        host.until(() -> done[0], 10_000);
        assertEquals("app_session_required", assertThrows(IOException.class,
                () -> RemoteUi.open(host.top(), new JSONObject().put("screen", "movies"), "c0")).getMessage());
    }

    @Test public void prepareAndPlayEndFailedCommitNeedsAPreparationCancelCompletes() throws Exception {
        launch(new Intent());
        JSONObject media = new JSONObject().put("movie", movie("m1")).put("release", new JSONObject().put("magnet", PlaybackTest.FEATURE));
        JSONObject prepared = run("prepare", media);
        // The release has no video files, so preparation ends with this error code.
        assertEquals("no_video_files", prepared.getString("error"));
        JSONObject ack = run("commit", new JSONObject().put("prepared_command", prepared.getString("command_id")));
        // A commit that names a failed preparation finds no prepared view.
        assertEquals("prepared_view_missing", ack.getString("error"));
        // Cancelling completes even when nothing is prepared.
        assertEquals("completed", run("cancel_prepare", new JSONObject()).getString("status"));
        ack = run("play", media);
        assertEquals("failed", ack.getString("status"));
        assertEquals("no_video_files", ack.getString("error"));
    }

    @Test public void controlsDrivePlayingPlayerAndFailWhenItIsClosed() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(PlaybackTest.SERIES)));
        // Waits up to 30 s for the series page to show its episode list.
        assertTrue(host.until(() -> host.screen().contains("Серия 2"), 30_000));
        host.click("Серия 2");
        PlayerActivity player = PlaybackTest.playing(host, 40_000);
        // Each control's final ack carries the player's state after the command.
        assertEquals("paused", run("pause", new JSONObject()).getJSONObject("state").getString("state"));
        assertEquals("completed", run("seek", new JSONObject().put("position_ms", 1000)).getString("status"));
        assertEquals(40, run("volume", new JSONObject().put("volume", 40)).getJSONObject("state").getInt("volume"));
        assertEquals(60, run("volume_player", new JSONObject().put("volume", 60)).getJSONObject("state").getInt("player_volume"));
        assertEquals("playing", run("resume", new JSONObject()).getJSONObject("state").getString("state"));
        // Episode 2 was playing at index 2, so next moves to 3 and previous returns to 2.
        assertEquals(3, run("next", new JSONObject()).getJSONObject("state").getInt("index"));
        assertEquals(2, run("previous", new JSONObject()).getJSONObject("state").getInt("index"));
        assertEquals("idle", run("stop", new JSONObject()).getJSONObject("state").getString("state"));
        // Stop reports idle and finishes the player activity.
        assertTrue(player.isFinishing());
        JSONObject ack = run("pause", new JSONObject());
        // With the player closed, a control fails with this code.
        assertEquals("player_not_open", ack.getString("error"));
    }
}
