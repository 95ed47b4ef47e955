package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The preroll before content: played through PlayerActivity from a magnet link, its other branches
 * through Preroll.begin as the player calls it, ready standing for the content. Robolectric's
 * WebView runs no script, so the HTML5 page never starts and Preroll falls back to TvVastAd after
 * its timeout. The first launch of an account only fetches its ad policy.
 */
@RunWith(RobolectricTestRunner.class)
public class PrerollTest {
    /**
     * Session events of an ad played through, in the order they are recorded.
     */
    private static final List<String> PLAYED = List.of("ad_start", "ad_impression", "ad_first_quartile", "ad_midpoint", "ad_third_quartile", "ad_complete");
    private static final String[] TRACKERS = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    private Activity activity;
    private FrameLayout root;

    @Before public void player() throws Exception {
        StandIns.web();
        Decoders.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // root is the container the preroll draws into, and tests inspect its children for an ad
        // surface.
        activity.setContentView(root = new FrameLayout(activity));
    }

    @Test public void adPlaysToTheEndBeforeContent() throws Exception {
        Accounts.signIn(activity);
        // Tracker counts once the policy is cached, so the counts below are rises over this
        // snapshot.
        JSONObject before = warm();
        Host host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(PlaybackTest.FEATURE)).setClass(activity, MainActivity.class));
        try {
            assertTrue(host.until(() -> host.top() instanceof PlayerActivity, 40_000));
            PlayerActivity player = (PlayerActivity) host.top();
            // The player's preroll, the page's 12 s wait included, on the faster clock of run().
            run(player::remotePlaybackStarted);
            // The session is keyed by SyncPayload.key of the saved entry, and the wait is for the
            // six ad events plus content_start.
            JSONArray events = events(SyncPayload.key(new Library(activity).find(player.hash)), PLAYED.size() + 1);
            for (int i = 0; i < PLAYED.size(); i++) assertEquals(PLAYED.get(i), events.getString(i));
            assertEquals("content_start", events.getString(PLAYED.size()));
            // Each spring tracker rose by exactly one.
            for (String tracker : TRACKERS) assertEquals(1, counted("spring/" + tracker, before));
        } finally {
            host.close();
        }
    }

    @Test public void wrapperLeadsToTheInlineAdAndFiresBothTrackers() throws Exception {
        Accounts.login(activity, "partner-ads@films.example", "beaver-partner-2025", false);
        JSONObject before = warm();
        play("m2");
        // The wrapper's ad records the same six events, and the partner's and spring's trackers
        // each fire once.
        assertEquals(new JSONArray(PLAYED).toString(), events("m2", 6).toString());
        for (String tracker : TRACKERS) {
            assertEquals(1, counted("partner/" + tracker, before));
            assertEquals(1, counted("spring/" + tracker, before));
        }
    }

    @Test public void noFillGoesStraightToContent() throws Exception {
        Accounts.login(activity, "no-fill@films.example", "beaver-no-fill-2025", false);
        warm();
        play("t1");
        // No fill leaves a single event and no ad.
        assertEquals("[\"ad_no_fill\"]", events("t1", 1).toString());
    }

    @Test public void adsDisabledByPolicyStartContentAtOnce() throws Exception {
        Accounts.login(activity, "no-ads@films.example", "beaver-no-ads-2025", false);
        warm();
        boolean[] ready = {false};
        // ready is checked without pumping the looper, so begin must call it synchronously.
        new Preroll(activity, root).begin("m3", "1", () -> ready[0] = true);
        assertTrue(ready[0]);
        assertEquals(0, root.getChildCount());
        JSONObject launch = launch("m3", 0);
        // The launch is still recorded, flagged with ads off and holding no events.
        assertFalse(launch.getBoolean("client_ad_enabled"));
        assertEquals(0, launch.getJSONArray("events").length());
    }

    @Test public void signedOutHasNoAd() {
        boolean[] ready = {false};
        // No account is signed in, so the content starts at once with no ad.
        new Preroll(activity, root).begin("m1", "1", () -> ready[0] = true);
        assertTrue(ready[0]);
        assertEquals(0, root.getChildCount());
    }

    @Test public void leavingDuringTheAdCancelsItAndNothingFollows() throws Exception {
        Accounts.signIn(activity);
        JSONObject before = warm();
        boolean[] ready = {false};
        Preroll preroll = new Preroll(activity, root);
        preroll.begin("m4", "1", () -> ready[0] = true);
        // ad_start turns the surface black.
        run(() -> root.getChildCount() > 0 && ((ColorDrawable) root.getChildAt(0).getBackground()).getColor() == 0xff000000);
        // Closes the preroll mid-ad.
        preroll.close();
        // Long enough, on both clocks, for the rest of the ad to have played.
        for (int i = 0; i < 300; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // ready never ran, the surface is gone, the last event is ad_cancel, and spring's complete
        // count did not move.
        assertFalse(ready[0]);
        assertEquals(0, root.getChildCount());
        JSONArray events = events("m4", 3);
        assertEquals("ad_cancel", events.getString(events.length() - 1));
        assertEquals(before.optInt("spring/complete"), stats().getJSONObject("tracking").optInt("spring/complete"));
    }

    @Test public void emptyAnswerBehindAWrapperIsNoFillReportedToTheWrapper() throws Exception {
        List<String> events = new ArrayList<>();
        boolean[] finished = {false};
        JSONObject before = stats().getJSONObject("tracking");
        // Drives TvVastAd alone against the reseller wrapper, whose answer is empty.
        new TvVastAd(activity, root, "https://ads.example/vast/reseller", events::add, () -> finished[0] = true).start();
        run(() -> finished[0]);
        assertEquals(List.of("ad_no_fill"), events);
        // The wrapper's error tracker under code 303 is hit once.
        assertEquals(1, counted("reseller/error/303", before));
    }

    /** The account's first launch: no policy is cached yet, so content starts and the policy comes. */
    private JSONObject warm() throws Exception {
        play("warm-up");
        // Waits until AdDelivery holds the policy, so the snapshot taken next already includes the
        // warm-up.
        run(() -> AdDelivery.cached(activity) != null);
        return stats().getJSONObject("tracking");
    }

    private void play(String content) throws Exception {
        boolean[] ready = {false};
        new Preroll(activity, root).begin(content, "1", () -> ready[0] = true);
        run(() -> ready[0]);
    }

    private JSONArray events(String content, int count) throws Exception {
        return launch(content, count).getJSONArray("events");
    }

    /** The stand-in's record of this account's launch of the content, once it holds that many events. */
    private JSONObject launch(String content, int events) throws Exception {
        // A one-element array lets the lambda hand the match back out.
        JSONObject[] launch = {null};
        String account = AccountSync.user(activity);
        run(() -> {
            JSONArray sessions = stats().getJSONArray("sessions");
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                // A later match in the list replaces an earlier one.
                if (session.getString("content_id").equals(content) && session.getString("account").equals(account)) launch[0] = session;
            }
            // Keeps polling until the session exists and holds at least that many events.
            return launch[0] != null && launch[0].getJSONArray("events").length() >= events;
        });
        return launch[0];
    }

    private int counted(String tracker, JSONObject before) throws Exception {
        int[] now = {0};
        // Returns as soon as the count rises above the snapshot, and the rise seen at that moment
        // is the result, so an assert of 1 rejects a jump of more.
        run(() -> (now[0] = stats().getJSONObject("tracking").optInt(tracker)) > before.optInt(tracker));
        return now[0] - before.optInt(tracker);
    }

    private JSONObject stats() throws Exception {
        return new JSONObject(new String(Net.get(activity, "https://ads.example/stats", 1 << 20), "UTF-8"));
    }

    /** Runs the main looper in 100 ms steps of the host's clock while background work goes on. */
    static void run(Callable<Boolean> done) throws Exception {
        // Up to 60 s of wall time; each pass gives the main looper 100 ms of emulated time, then
        // sleeps 5 ms so background threads can run.
        for (long until = System.currentTimeMillis() + 60_000; !done.call(); Thread.sleep(5)) {
            // Fails the test when the condition never holds.
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
