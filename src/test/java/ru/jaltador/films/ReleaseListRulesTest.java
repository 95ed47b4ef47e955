/*
 * Checks the release-list rules of a details screen and of folding in search results.
 * TorrentScreen is built with empty movie data, then its translation, bytes and accepts methods
 * are called directly. Its public filter fields are set one at a time and reset to their off value
 * before the next filter is tried. TorrentSearch.merge folds found rows into the listed row that
 * shares their info hash, and its static helpers label sources and read quality and size.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How a details page filters a release list (TorrentScreen) and folds in found releases (TorrentSearch). */
@RunWith(RobolectricTestRunner.class)
public class ReleaseListRulesTest {
    /**
     * Two magnet links with distinct 40-character btih hashes, so rows can be told apart by hash
     * alone.
     */
    static final String A = "magnet:?xt=urn:btih:" + "a".repeat(40), B = "magnet:?xt=urn:btih:" + "b".repeat(40);

    static JSONObject row(String name, String size) throws Exception {
        return new JSONObject().put("name", name).put("size", size);
    }

    @Test public void filtersReadTranslationSizeLanguageAndHdrFromTheName() throws Exception {
        TorrentScreen screen = new TorrentScreen(Robolectric.buildActivity(Activity.class).get(), new JSONObject(), new JSONArray(), null);
        // The name lists Дубляж before MVO, and the expected result is Дубляж.
        assertEquals("Дубляж", screen.translation(row("Фильм (2020) 1080p | Дубляж, MVO", "")));
        assertEquals("Многоголосый", screen.translation(row("Film.2020.1080p.MVO", "")));
        assertEquals("Закадровый", screen.translation(row("Film 2020 AVO", "")));
        assertEquals("Не указан", screen.translation(row("Film.2020.Video", "")));
        // With no translation word in the name, the audio_language field decides.
        assertEquals("Русский", screen.translation(row("Film", "").put("audio_language", "ru")));
        // Sizes use binary units and accept a comma decimal: 1.5 × 2^30 = 1610612736.
        assertEquals(1610612736L, screen.bytes(row("", "1,5 GB")));
        assertEquals(2199023255552L, screen.bytes(row("", "2 TB")));
        // A bare number is read as megabytes: 700 × 1048576.
        assertEquals(700L * 1048576, screen.bytes(row("", "700")));
        // An unreadable size gives 0.
        assertEquals(0, screen.bytes(row("", "—")));

        screen.maxGb = 10;
        assertTrue(screen.accepts(row("Film.2020.1080p", "9.9 GB")));
        assertFalse(screen.accepts(row("Film.2020.1080p", "10.1 GB")));
        // While a size limit is set, a row without a size is rejected rather than passed.
        assertFalse(screen.accepts(row("Film.2020.1080p", "")));
        // 0 turns the size limit off. Each filter below is likewise reset after its checks.
        screen.maxGb = 0;
        screen.hdrFilter = 2;
        // Filter value 2 keeps a Dolby Vision release and drops an HDRip one.
        assertTrue(screen.accepts(row("Film.2020.2160p.DV", "")));
        assertFalse(screen.accepts(row("Film.2020.2160p.HDRip", "")));
        screen.hdrFilter = 0;
        screen.qualityFilter = 1080;
        assertFalse(screen.accepts(row("Film.2020.2160p", "")));
        screen.qualityFilter = 0;
        screen.language = "ru";
        assertTrue(screen.accepts(row("Film.2020.1080p.Rus", "")));
        assertFalse(screen.accepts(row("Film.2020.1080p.Eng", "")));
        // "original" lets an English-tagged release through.
        screen.language = "original";
        assertTrue(screen.accepts(row("Film.2020.1080p.Eng", "")));
        screen.language = "";
        screen.translation = "Многоголосый";
        // The translation read from this name is Дубляж, as checked above, so a Многоголосый
        // filter drops the row even though MVO appears too.
        assertFalse(screen.accepts(row("Фильм | Дубляж, MVO", "")));
    }

    @Test public void foundDuplicatesFoldIntoTheListedReleaseAndExcludedSourcesStayOut() throws Exception {
        List<JSONObject> listed = new ArrayList<>();
        listed.add(new JSONObject().put("magnet", A + "&tr=udp%3A%2F%2Fone").put("upload", "5").put("sources", new JSONArray().put("NNM-Club")));
        // Of the four found rows, the first shares A with the listed row, the second and fourth
        // share B, and the third has no hash at all.
        TorrentSearch.merge(listed, new JSONArray()
                .put(new JSONObject().put("magnet", A + "&tr=udp://one&tr=udp://two")
                        .put("upload", "12").put("source", "Rutor").put("audio_language", "ru").put("translation", "Дубляж"))
                .put(new JSONObject().put("magnet", B).put("sources", new JSONArray().put("APIBay")))
                .put(new JSONObject().put("name", "no hash").put("magnet", "magnet:?dn=x"))
                .put(new JSONObject().put("magnet", B).put("source", "MegaPeer")));
        // The no-hash row and the APIBay row for B stay out, and B is added once, from MegaPeer.
        assertEquals(2, listed.size());
        JSONObject merged = listed.get(0);
        assertEquals(A + "&tr=udp%3A%2F%2Fone&tr=udp%3A%2F%2Ftwo", merged.getString("magnet"));
        assertEquals("NNM-Club + Rutor", merged.getString("source"));
        assertEquals("NNM-Club + RuTor", TorrentSearch.sourceLabel(merged));
        // The larger upload count wins: 12 over 5.
        assertEquals(12, merged.getInt("upload"));
        assertEquals("Дубляж", merged.getString("translation"));
        assertEquals("MegaPeer", TorrentSearch.sourceLabel(listed.get(1)));
        // A row with no source but a /torrent/ link is labelled RuTor.
        assertEquals("RuTor", TorrentSearch.sourceLabel(new JSONObject().put("link", "/torrent/1/x")));
        assertEquals("4K", TorrentSearch.quality(new JSONObject().put("name", "Film 4K")));
        // A non-breaking space and the Cyrillic ГБ unit give the same result as "1,5 GB" above.
        assertEquals(1610612736L, TorrentSearch.size(new JSONObject().put("size", "1,5\u00a0ГБ")));
    }
}
