/*
 * Checks the pure helpers a release list relies on, each by input and expected output. These are
 * the season and studio text shown for a release, HDR and Dolby Vision detection in names, and the
 * rank score with its sufficiency test.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** What a release list shows and ranks by (ReleaseInfo, ReleaseTags, ReleaseRank). */
public class ReleaseRulesTest {
    @Test public void seasonAndEpisodesFromTheTitle() {
        // Short SxxEyy forms, ranges and Russian wording all end in one display format, with
        // leading zeros dropped.
        assertEquals("Сезон 1 · серия 5", ReleaseInfo.season("Show.S01E05.1080p"));
        assertEquals("Сезоны 1–3", ReleaseInfo.season("Show S01-S03 WEB-DL"));
        assertEquals("Сезон 2 · серии 1–8", ReleaseInfo.season("Шоу (Сезон 2, Серии 01-08 из 10)"));
        assertEquals("Сезоны 1, 2", ReleaseInfo.season("Шоу [1, 2 сезона]"));
        // A title or object with no season marker gives the fallback text.
        assertEquals("Сезон не указан", ReleaseInfo.season("Series 2019 1080p"));
        assertEquals("Сезон не указан", ReleaseInfo.season(new JSONObject()));
    }

    @Test public void studiosFromNameAndTranslationInListOrder() throws Exception {
        // The translation "Lost Film" comes out as LostFilm and is listed before the studio taken
        // from the name.
        assertEquals("LostFilm / Мосфильм-Мастер", ReleaseInfo.studio(new JSONObject()
                .put("name", "Фильм (Мосфильм-Мастер)").put("translation", "Lost Film")));
        assertEquals("HDrezka Studio / Дмитрий Пучков / Мосфильм", ReleaseInfo.studio(new JSONObject()
                .put("name", "Film.HDRezka.Studio.Goblin").put("translation", "мосфильм")));
        // None of these words is recognised, MosfilmX included, so the fallback text is returned.
        assertEquals("Студия не указана", ReleaseInfo.studio(new JSONObject()
                .put("name", "NewStudios MosfilmX Сербина").put("translation", "")));
    }

    @Test public void hdrAndDolbyVisionTags() {
        for (String hdr : new String[] {"Film HDR 2160p", "film.hdr10+.mkv", "Film HDR10PLUS", "Film [HDR10]"})
            assertTrue(hdr, ReleaseTags.hdr(hdr));
        // HDRip and SDR contain the letters but do not count as HDR tags.
        assertFalse(ReleaseTags.hdr("Film.HDRip.avi"));
        assertFalse(ReleaseTags.hdr("Film SDR"));
        for (String dv : new String[] {"Film DV 2160p", "Film.DVP8.1.mkv", "Film Dolby.Vision", "film dolby - vision"})
            assertTrue(dv, ReleaseTags.dolbyVision(dv));
        // DVDRip and DVP9 are rejected, while DV and DVP8.1 are accepted.
        assertFalse(ReleaseTags.dolbyVision("Film.DVDRip.avi"));
        assertFalse(ReleaseTags.dolbyVision("Film DVP9"));
    }

    @Test public void rankFavoursSeedsAndPreferredQualityOverDolbyVision() {
        assertEquals(0, ReleaseRank.score(-5, 1080, false, false, 720), 0);
        // Seeds add log1p(seeds) × 12, about 55.4 for 100. Negative seeds give 0, as the first
        // case shows.
        assertEquals(Math.log1p(100) * 12, ReleaseRank.score(100, 1080, false, false, 720), 1e-9);
        assertEquals(8, ReleaseRank.score(0, 720, false, false, 720), 0);
        assertEquals(-16, ReleaseRank.score(0, 2160, false, true, 1080), 0);
        assertEquals(-8, ReleaseRank.score(0, 1080, true, true, 720), 0);
        // For 1000 and 500 the threshold lies between 2.69 and 2.7. A zero third argument is not
        // enough even at 5.
        assertTrue(ReleaseRank.enough(2.7, 1000, 500));
        assertFalse(ReleaseRank.enough(2.69, 1000, 500));
        assertFalse(ReleaseRank.enough(5, 1000, 0));
    }
}
