/*
 * Checks the numbers behind the playback screens with hand-built JSON and timestamps:
 * ProgramProgress' percentages and episode labels, PlaybackMetrics' first-frame, stall and play
 * timings, PrebufferPlan's split of a byte request, the reserve and preparation percentages, and
 * which TorrentCacheOwners holder may release a cache. program builds the shape ProgramProgress
 * reads, a files array of paths plus a catalog type.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Progress shown for a program, the player's stats and the prebuffer badge's figures. */
public class PlaybackRulesTest {
    static final long MB = 1 << 20;

    static JSONObject program(String type, String... paths) throws Exception {
        JSONArray files = new JSONArray();
        for (String path : paths) files.put(new JSONObject().put("path", path));
        return new JSONObject().put("files", files).put("catalog_movie", new JSONObject().put("type", type));
    }

    @Test public void programProgressAveragesEpisodesOfASeries() throws Exception {
        JSONObject series = program("", "Show/Серия 10.mkv", "Show/notes.txt", "Show/Серия 2.mkv", "Show/Серия 1.mkv")
                .put("index", 2).put("position", 50).put("duration", 100).put("episode_progress", new JSONObject()
                        .put("1", new JSONObject().put("watched", true))
                        .put("3", new JSONObject().put("position", 300).put("duration", 200)));
        // Three video files count and notes.txt does not; index 2 takes the top-level 50 of 100,
        // and episode 3's position past its duration is held at 1.
        assertEquals(83, ProgramProgress.percent(series)); // (1 + 0.5 + 1) / 3, floored
        // A movie uses only the top-level position, however many files it has; a missing duration
        // gives 0.
        assertEquals(50, ProgramProgress.percent(program("movie", "a.mkv", "b.mkv").put("position", 50).put("duration", 100)));
        assertEquals(0, ProgramProgress.percent(program("tv", "a.mkv").put("position", 50)));
        assertEquals(75, ProgramProgress.total(new double[] {1, 0.5}));
        // As a double, 0.57 times 100 is just under 57, so a plain floor would give 56; negative
        // fractions clamp to 0, and watched with no duration counts as whole.
        assertEquals(57, ProgramProgress.total(new double[] {0.57}));
        assertEquals(0, ProgramProgress.total(new double[] {-3}));
        assertEquals(1, ProgramProgress.fraction(0, 0, true), 0);
    }

    @Test public void episodeLabelOnlyForSeries() throws Exception {
        JSONObject series = program("", "Show/Серия 3.mkv", "Show/Серия 4.mkv");
        assertEquals("Серия 4", ProgramProgress.episode(series, 2, ""));
        // A matching path outweighs the index; with the index out of range and an unknown path,
        // the label is Серия 1.
        assertEquals("Серия 3", ProgramProgress.episode(series, 0, "Show/Серия 3.mkv"));
        assertEquals("Серия 1", ProgramProgress.episode(series, 9, "elsewhere.mkv"));
        assertEquals("", ProgramProgress.episode(program("movie", "a.mkv", "b.mkv"), 1, ""));
        // One video beside a subtitle is not a series, while a top-level series type is one even
        // with a single file.
        assertEquals("", ProgramProgress.episode(program("", "a.mkv", "a.srt"), 1, ""));
        assertEquals("Серия 1", ProgramProgress.episode(new JSONObject().put("type", "series")
                .put("files", new JSONArray().put(new JSONObject().put("path", "a.mkv"))), 1, ""));
    }

    @Test public void metricsCountOnlyStallsAfterTheFirstFrame() {
        // Times in ms from a start at 1000. The buffering at 1100 comes before the first frame and
        // is not counted; 2000 opens a stall, which 2100 repeats, closed at 2500 for 500; the
        // stall while seeking and the call at 3300 add nothing; 4000 opens one still running at
        // 4300 for 300, giving 800 and two rebuffers.
        PlaybackMetrics metrics = new PlaybackMetrics(1000);
        metrics.state(true, true, 1100);
        metrics.frame(1500);
        metrics.frame(1700);
        metrics.playing(true, 1500);
        metrics.state(true, true, 2000);
        metrics.state(true, true, 2100);
        metrics.state(false, true, 2500);
        metrics.seeking = true;
        metrics.state(true, true, 3000);
        metrics.state(false, true, 3200);
        metrics.state(true, false, 3300);
        metrics.state(true, true, 4000);
        assertEquals(500, metrics.firstFrame);
        assertEquals(2, metrics.rebuffers);
        assertEquals(800, metrics.bufferTotal(4300));
        // Play runs from 1500 to 5000, and the second pause adds nothing, so the total at 7000 is
        // 3500.
        metrics.playing(false, 5000);
        metrics.playing(false, 6000);
        assertEquals(3500, metrics.playTotal(7000));
    }

    @Test public void prebufferSplitsTheRequestBetweenStartAndTail() {
        // On 100 MB a 16 MB request splits 8 and 8, with the tail ending at the file's end; at 64
        // MB the tail stays 8 and the start takes the rest; a file smaller than the request is
        // taken whole from the start.
        PrebufferPlan plan = new PrebufferPlan(100 * MB, 16 * MB);
        assertEquals(8 * MB, plan.startBytes);
        assertEquals(92 * MB, plan.tailOffset);
        assertEquals(8 * MB, plan.tailBytes);
        plan = new PrebufferPlan(100 * MB, 64 * MB);
        assertEquals(56 * MB, plan.startBytes);
        assertEquals(8 * MB, plan.tailBytes);
        plan = new PrebufferPlan(10 * MB, 16 * MB);
        assertEquals(10 * MB, plan.startBytes);
        assertEquals(0, plan.tailBytes);
        assertEquals(0, new PrebufferPlan(10 * MB, -1).total);
    }

    @Test public void reserveAndPreparationPercentages() {
        BitSet ready = new BitSet();
        // Pieces 10 to 14 and 16 to 39 are ready, and the run from the first piece decides: the
        // gap at 15 holds it at 50, from 16 it reaches 100, a missing piece 9 gives 0, and a last
        // before the first gives -1.
        ready.set(10, 15);
        ready.set(16, 40);
        assertEquals(50, CacheReserve.percent(10, 30, 16 * MB, 128 * MB, ready::get));
        assertEquals(100, CacheReserve.percent(16, 39, 16 * MB, 128 * MB, ready::get));
        assertEquals(0, CacheReserve.percent(9, 30, 16 * MB, 128 * MB, ready::get));
        assertEquals(-1, CacheReserve.percent(12, 11, 16 * MB, 128 * MB, ready::get));
        // Floored, capped at 100, and 0 when the total is 0.
        assertEquals(99, PreparationProgress.percent(999, 1000));
        assertEquals(100, PreparationProgress.percent(5000, 1000));
        assertEquals(0, PreparationProgress.percent(500, 0));
    }

    @Test public void onlyTheLatestOwnerReleasesATorrentCache() {
        TorrentCacheOwners owners = new TorrentCacheOwners();
        Object first = new Object(), second = new Object();
        // The second acquire takes the hash over and the empty hash is ignored, so only the latest
        // holder releases it, and only once.
        owners.acquire("h", first);
        owners.acquire("h", second);
        owners.acquire("", first);
        assertFalse(owners.release("h", first));
        assertFalse(owners.release("", first));
        assertTrue(owners.release("h", second));
        assertFalse(owners.release("h", second));
    }
}
