/*
 * Checks how EpisodeTree groups a torrent's files, picks the starting episode and its resume
 * position, and how EpisodeLabels names episodes, cuts release tags and builds natural sort keys,
 * all from plain JSON file lists.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Seasons, episode order and labels of a torrent's files (EpisodeTree, EpisodeLabels). */
public class EpisodeTreeTest {
    /**
     * Gives each path the id 11 plus its index, so expected strings can name files by id: the
     * first path is 11, the tenth 20.
     */
    static JSONArray files(String... paths) throws Exception {
        JSONArray files = new JSONArray();
        for (int i = 0; i < paths.length; i++) files.put(new JSONObject().put("id", 11 + i).put("path", paths[i]));
        return files;
    }

    static String titles(EpisodeTree.Group group) {
        ArrayList<String> titles = new ArrayList<>();
        for (EpisodeTree.Entry entry : group.entries) titles.add(entry.id + ":" + entry.episode + ":" + entry.title);
        return String.join(", ", titles);
    }

    @Test public void groupsSeasonsThenSpecialsSeriesAndOtherVideos() throws Exception {
        EpisodeTree tree = new EpisodeTree(files(
                "Show/Season 2/201.mkv", "Show/Season 1/Show.S01E02.Pilot.1080p.WEB-DL.mkv",
                "Show/Season 1/Show.S01E01.mkv", "Show/Season 2/Show - e03 - Finale.mp4",
                "Show/Specials/Ep 1.mkv", "Show/sample.mkv", "Show/readme.txt", "Show/Extras/Making of.avi",
                "Show\\Серия 5.MKV", "Show/10 сезон/Серия 2.mkv"));
        ArrayList<String> heads = new ArrayList<>();
        for (EpisodeTree.Group group : tree.groups) heads.add(group.title() + " (" + group.count() + ")");
        // Seasons sort by number, so 10 follows 2, then specials, loose episodes and other videos;
        // readme.txt, id 17, is no video and joins no group.
        assertEquals("[Сезон 1 (2 серии), Сезон 2 (2 серии), Сезон 10 (1 серия), Спецвыпуски (1 серия), "
                + "Серии (1 серия), Другие видео (2 видео)]", heads.toString());
        // Entries go by episode number, not path order; an episode with nothing after its tag is
        // titled Серия with its number.
        assertEquals("13:1:Серия 1, 12:2:Pilot", titles(tree.groups.get(0)));
        assertEquals("11:1:201, 14:3:Finale", titles(tree.groups.get(1)));
        assertEquals("15:1:Серия 1", titles(tree.groups.get(3)));
        assertEquals("18:-1:Making of, 16:-1:sample", titles(tree.groups.get(5)));
        assertNull(tree.find(17));
        // group returns the very Group holding the entry, here the loose file with a backslash
        // path.
        assertSame(tree.groups.get(4), tree.group(tree.find(19)));
    }

    @Test public void russianPluralOfTheEpisodeCount() {
        EpisodeTree.Group group = new EpisodeTree.Group(1);
        StringBuilder counts = new StringBuilder();
        // Only the list size matters to count, so null entries suffice; 1 and 21 take серия, 4 and
        // 22 серии, and 5, 11, 14 and 112 серий, the teens whatever their last digit.
        for (int count = 1; count <= 112; count++) {
            group.entries.add(null);
            if (count == 1 || count == 4 || count == 5 || count == 11 || count == 14 || count == 21 || count == 22 || count == 112)
                counts.append(group.count()).append(';');
        }
        assertEquals("1 серия;4 серии;5 серий;11 серий;14 серий;21 серия;22 серии;112 серий;", counts.toString());
    }

    @Test public void startsAtTheRequestedEpisodeAndResumesItsOwnPosition() throws Exception {
        EpisodeTree tree = new EpisodeTree(new JSONArray()
                .put(new JSONObject().put("path", "S01E02.mkv")).put(new JSONObject().put("path", "S01E01.mkv"))
                .put(new JSONObject().put("path", "S01E03.mkv")));
        JSONObject item = new JSONObject().put("index", 3).put("position", 900).put("episode_progress", new JSONObject()
                .put("1", new JSONObject().put("position", 50).put("watched", true))
                .put("2", new JSONObject().put("position", -5)));
        // With no id field, entries are numbered by file position from 1; an existing requested id
        // wins, an unknown one falls back to the item's index 3, and with neither the first
        // episode in order, S01E01 at id 2, is chosen.
        assertEquals(1, tree.initial(item, 1).id);
        assertEquals(3, tree.initial(item, 99).id);
        assertEquals(2, tree.initial(new JSONObject(), 99).id);
        assertNull(new EpisodeTree(null).initial(item, 1));
        // A watched episode resumes at 0 despite its stored 50, a negative position gives 0, and
        // only the entry matching the item's index takes the item's own 900.
        assertEquals(0, EpisodeTree.resume(item, tree.find(1)));
        assertEquals(0, EpisodeTree.resume(item, tree.find(2)));
        assertEquals(900, EpisodeTree.resume(item, tree.find(3)));
        assertEquals(0, EpisodeTree.resume(new JSONObject(), tree.find(3)));
    }

    @Test public void labelsNameSeasonAndEpisodeAndCutReleaseTags() {
        // The file name's season 3 wins over the folder's Сезон 2.
        assertArrayEquals(new int[] {3, 7}, EpisodeTree.parts("Show/Сезон 2/s3.e07.avi"));
        // A bare three-digit number stays one episode, 104, marked SERIES rather than split.
        assertArrayEquals(new int[] {EpisodeTree.SERIES, 104}, EpisodeTree.parts("Show/104.mkv"));
        assertEquals("1×2 · Pilot", EpisodeLabels.display("Show.S01E02.Pilot.1080p.WEB-DL.mkv", 9));
        assertEquals("Сезон 1 · Серия 2", EpisodeLabels.display("dir\\1x02.mkv", 9));
        assertEquals("Серия 4 · Name", EpisodeLabels.title("Серия_04_Name_x264.mkv", 9));
        // When only release tags remain, the second argument gives the fallback episode number.
        assertEquals("Серия 9", EpisodeLabels.title("1080p.mkv", 9));
        assertEquals("Film 1920x1080", EpisodeLabels.title("Film.1920x1080.mkv", 9));
        assertEquals("Сезон 2 · Серия 1", EpisodeLabels.numberLabel("Show/Season 2/201.mkv", 9));
        assertEquals("Серия 7", EpisodeLabels.numberLabel("Show/007.mkv", 9));
        assertEquals("Сезон 1 · Серия 3", EpisodeLabels.numberLabel("Show/S01E03.trailer.mkv", 9));
        assertEquals("Серия 9", EpisodeLabels.numberLabel("Show/trailer.mkv", 9));
        assertEquals("a.b", EpisodeLabels.basename("x/y\\a.b.Mkv"));
        assertTrue(EpisodeLabels.order("ep2.mkv").compareTo(EpisodeLabels.order("EP10.mkv")) < 0);
        // Ordering is natural and ignores case, ep2 before EP10; a twenty-digit number orders the
        // same as 0.
        assertEquals(EpisodeLabels.order("a0"), EpisodeLabels.order("a99999999999999999999"));
    }
}
