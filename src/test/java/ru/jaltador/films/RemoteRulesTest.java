/*
 * Checks two helpers, each called directly with hand-built JSON and numbers. RemoteMediaPlan turns
 * a remote prepare or play command into a pending-playback object and picks a video file.
 * RemoteCommandTiming reports the timings an ack carries.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A remote "prepare"/"play" command's media and the timings its ack reports. */
public class RemoteRulesTest {
    @Test public void pendingPlaybackCarriesTheReleaseAndLeavesTheCommandAlone() throws Exception {
        String magnet = "magnet:?xt=urn:btih:" + LinkRulesTest.BASE32 + "&dn=Film";
        JSONObject command = new JSONObject().put("position_ms", 61_000L).put("index", 2)
                .put("movie", new JSONObject().put("title", "Фильм").put("year", 2020).put("poster", "https://p.example/a.jpg"))
                .put("release", new JSONObject().put("magnet", magnet).put("title", "Film 1080p"));
        // The btih hash is expected as LinkRulesTest.HEX, the year as a string, and position_ms
        // under position.
        JSONObject pending = RemoteMediaPlan.pending(command);
        assertEquals(LinkRulesTest.HEX, pending.getString("hash"));
        assertEquals(magnet, pending.getString("magnet"));
        assertEquals("2020", pending.getString("year"));
        assertEquals(61_000L, pending.getLong("position"));
        assertEquals(2, pending.getInt("index"));
        // The release appears as catalog_movie.selected_torrent, while the command's own movie
        // object stays unchanged, as the next line checks.
        assertEquals("Film 1080p", pending.getJSONObject("catalog_movie").getJSONObject("selected_torrent").getString("title"));
        assertFalse(command.getJSONObject("movie").has("selected_torrent"));
        // A btmh multihash link is refused with this message.
        command.getJSONObject("release").put("magnet", "magnet:?xt=urn:btmh:1220" + LinkRulesTest.HEX);
        assertEquals("Некорректная ссылка раздачи", assertThrows(IOException.class, () -> RemoteMediaPlan.pending(command)).getMessage());
        assertEquals("no_video_files", assertThrows(IOException.class,
                () -> RemoteMediaPlan.choose(new JSONArray().put("not an object"), command)).getMessage());
    }

    @Test public void timingFixesTheFirstFinishAndClampsDurations() throws Exception {
        // Here the fourth value, 400, is below the second, 500, and -1 leaves the poll round trip
        // out of the snapshots.
        RemoteCommandTiming timing = new RemoteCommandTiming(1000, 500, 1200, 400, -1);
        JSONObject open = timing.snapshot(false, 9, 9);
        // 400 - 500 comes out clamped to 0.
        assertEquals(0, open.getLong("ui_queue_ms"));
        // An unfinished snapshot has no finish time, execution time or round trip.
        assertFalse(open.has("poll_round_trip_ms") || open.has("finished_at_ms") || open.has("execution_ms"));
        timing.snapshot(true, 5000, 300);
        JSONObject done = timing.snapshot(true, 7000, 900);
        // The first finish, 5000, is kept, and later snapshots do not move it.
        assertEquals(5000, done.getLong("finished_at_ms"));
        // 300 - 400 is clamped to 0, and the later 900 does not replace it.
        assertEquals(0, done.getLong("execution_ms"));
        JSONObject measured = new RemoteCommandTiming(1000, 500, 1200, 650, 80).snapshot(true, 2000, 1650);
        // 650 - 500 = 150 and 1650 - 650 = 1000 match the values asserted here.
        assertEquals(150, measured.getLong("ui_queue_ms"));
        assertEquals(80, measured.getLong("poll_round_trip_ms"));
        assertEquals(1000, measured.getLong("execution_ms"));
    }
}
