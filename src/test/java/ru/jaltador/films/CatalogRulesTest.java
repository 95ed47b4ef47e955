/*
 * Checks the catalog's offline rebuild and its filter helpers. The first test switches an outage
 * on, reads several sections through Catalog.page, checks every item against the section's rules,
 * and expects pages beyond the rebuild to throw; finally ends the outage. The second checks year
 * and date parsing, country and genre names, and which stored sort each section honours.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalog's own rules: the offline rebuild's sections and filters, the names and sorts the filters show. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    /**
     * True when the item carries any of four genre ids; movies and ru must exclude such items, and
     * shows must hold only them.
     */
    static boolean seriesLike(JSONObject item) {
        return Catalog.hasGenre(item, 99) || Catalog.hasGenre(item, 10763) || Catalog.hasGenre(item, 10764) || Catalog.hasGenre(item, 10767);
    }

    /**
     * True when at least one torrent's quality, from BrowseRules.quality of its name and quality
     * number, reaches minimum; the item must have a torrents array.
     */
    static boolean reaches(JSONObject item, int minimum) {
        JSONArray torrents = item.optJSONArray("torrents");
        for (int i = 0; i < torrents.length(); i++)
            if (BrowseRules.quality(torrents.optJSONObject(i).optString("name"), torrents.optJSONObject(i).optInt("quality")) >= minimum) return true;
        return false;
    }

    @Test public void rebuildAppliesEachSectionsRulesToTheUnfilteredFirstPageOnly() throws Exception {
        CatalogJobsTest.outage(true);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Catalog catalog = new Catalog(context);
            Catalog.Page movies = catalog.page("movies", false, 0, "", "", 0, "day", "");
            assertTrue(movies.offline);
            // An offline page reports as its total just the items it holds.
            assertEquals(movies.items.size(), movies.total);
            for (JSONObject item : movies.items) assertTrue(!Catalog.isRussian(item) && !seriesLike(item) && reaches(item, 720));
            Catalog.Page ru = catalog.page("ru", false, 0, "", "", 0, "day", "");
            assertTrue(ru.items.stream().anyMatch(item -> item.optString("type").equals("tv")));
            for (int i = 0; i < ru.items.size(); i++) {
                assertTrue(Catalog.isRussian(ru.items.get(i)) && !seriesLike(ru.items.get(i)));
                // Ru items come in descending string order of their date field.
                if (i > 0) assertTrue(ru.items.get(i - 1).optString("date").compareTo(ru.items.get(i).optString("date")) >= 0);
            }
            Catalog.Page shows = catalog.page("shows", false, 0, "", "", 0, "day", "");
            assertFalse(shows.items.isEmpty());
            for (JSONObject item : shows.items) assertTrue(seriesLike(item));
            Catalog.Page filtered = catalog.page("movies", false, 0, "", "US", 12, "day", "2023,2024");
            assertFalse(filtered.items.isEmpty());
            for (JSONObject item : filtered.items)
                assertTrue(Catalog.hasCountry(item, "US") && Catalog.hasGenre(item, 12) && "2023,2024".contains(item.optString("year")));
            // Raising the minimum to 2160 must drop from the new section every item without such a
            // torrent.
            context.getSharedPreferences("settings", 0).edit().putInt("minimum_quality", 2160).commit();
            Catalog.Page uhd = catalog.page("new", false, 0, "", "", 0, "day", "");
            assertFalse(uhd.items.isEmpty());
            for (JSONObject item : uhd.items) assertTrue(reaches(item, 2160));
            // While offline, the hot section, an offset of 80 and a search with a query all throw
            // instead of giving a page.
            assertThrows(Exception.class, () -> catalog.page("hot", false, 0, "", "", 0, "day", ""));
            assertThrows(Exception.class, () -> catalog.page("movies", false, 80, "", "", 0, "day", ""));
            assertThrows(Exception.class, () -> catalog.page("search", false, 0, "река", "", 0, "day", ""));
        } finally {
            // Runs even when an assertion fails, so the outage does not carry into later tests.
            CatalogJobsTest.outage(false);
        }
    }

    @Test public void filterValuesAreNamedAndSortsFollowTheSection() throws Exception {
        assertEquals("1999", Catalog.year("12.05.1999"));
        assertEquals("", Catalog.year("—"));
        assertEquals("2021-03-05", Catalog.dateKey("05.03.2021"));
        assertEquals("СССР", Catalog.countryName("SU"));
        assertEquals("Франция", Catalog.countryName("FR"));
        assertEquals("Драма · Документальный", Catalog.genres(new JSONObject().put("genre_ids", new JSONArray().put(18).put(10764).put(99))));
        Context context = RuntimeEnvironment.getApplication();
        // Both sections get rating stored, yet only movies honours it: new keeps available, and
        // series, with nothing stored, falls back to daily.
        Profiles.store(context, "browse").edit().putString("sort_new", "rating").putString("sort_movies", "rating").commit();
        assertEquals("available", Catalog.sortFor(context, "new"));
        assertEquals("rating", Catalog.sortFor(context, "movies"));
        assertEquals("daily", Catalog.sortFor(context, "series"));
        assertEquals("date", Catalog.defaultSort("ru"));
        // The sort lists differ by section: six choices for series, five for best.
        assertEquals(6, CatalogUi.sorts(context, "series").length());
        assertEquals(5, CatalogUi.sorts(context, "best").length());
    }
}
