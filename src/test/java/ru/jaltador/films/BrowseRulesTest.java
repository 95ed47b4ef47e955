/*
 * Tests BrowseRules, which reads seed counts, spots CAM and TS releases, picks a resolution,
 * checks countries, and sizes memory and caches, along with CatalogCacheAge's fresh and usable
 * windows.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Release filtering, cache sizing and the catalog cache's age (BrowseRules, CatalogCacheAge). */
public class BrowseRulesTest {
    @Test public void releaseTitlesAndSeedTexts() {
        // Digits split by spaces are read as one number.
        assertEquals(1234, BrowseRules.seedCount("1 234 seeds"));
        // A number that fits no int is clamped to Integer.MAX_VALUE, but a run of twenty digits
        // gives 0.
        assertEquals(Integer.MAX_VALUE, BrowseRules.seedCount("seeds: 99999999999"));
        assertEquals(0, BrowseRules.seedCount("9".repeat(20)));
        assertTrue(BrowseRules.isCamOrTs("Film.2024.CAMRip.mkv"));
        assertTrue(BrowseRules.isCamOrTs("Film (2024) HQ-TS"));
        assertTrue(BrowseRules.isCamOrTs("Film TeleSync"));
        // TS counts only as a marker of its own: it is not found in Tsunami or MPEG-TS.
        assertFalse(BrowseRules.isCamOrTs("Tsunami.2024.1080p"));
        assertFalse(BrowseRules.isCamOrTs("Film.2024.MPEG-TS"));
        // The second argument overrides the title here: 300 gives 2160 over 480p, and 150 gives
        // 720 over 2160p.
        assertEquals(2160, BrowseRules.quality("Film 480p", 300));
        assertEquals(720, BrowseRules.quality("Film 2160p", 150));
        assertEquals(2160, BrowseRules.quality("Film [4K]", 0));
        // An x-prefixed 2160p does not count, so 1080 is taken.
        assertEquals(1080, BrowseRules.quality("Film 1080p x2160p", 0));
        assertEquals(720, BrowseRules.quality("Film 720", 99));
        // Digits inside longer numbers match no resolution, so the result is 0.
        assertEquals(0, BrowseRules.quality("Film 10800 17200", 0));
        assertEquals(0, BrowseRules.quality(null, 0));
        // The codes are compared with case: SU counts, but lower-case ru does not.
        assertTrue(BrowseRules.russian(new String[] {"US", "SU"}));
        assertFalse(BrowseRules.russian(new String[] {"UA", "ru"}));
    }

    @Test public void memoryAndCacheSizesStayWithinTheHeap() {
        // The budget tops out at 2048, even for very large inputs.
        assertEquals(2048, BrowseRules.memoryBudget(4096, 8192, 0));
        assertEquals(128, BrowseRules.memoryBudget(512, 1024, 0));
        // A smaller second value lowers the budget: 4096 and 1024 give 341.
        assertEquals(341, BrowseRules.memoryBudget(4096, 1024, 0));
        assertEquals(0, BrowseRules.memoryBudget(300, 1024, 0));
        assertEquals(2048, BrowseRules.memoryBudget(1 << 20, 1 << 20, 0));
        // 13 and 230 are the smallest and largest sizes that fit in 256.
        assertTrue(BrowseRules.cacheFits(13, 256) && BrowseRules.cacheFits(230, 256));
        assertFalse(BrowseRules.cacheFits(12, 256) || BrowseRules.cacheFits(231, 256));
        assertFalse(BrowseRules.cacheFits(42_950_673, 2048)); // 100x wraps to 100004 in int math
        // The cache keeps 256 while the budget allows it, falls to 128 when the sizes grow or the
        // budget is 192, and gives −1 when a budget of 96 leaves no room.
        assertEquals(256, BrowseRules.cacheFor(100, 256, 2048));
        assertEquals(128, BrowseRules.cacheFor(100, 2048, 2048));
        assertEquals(128, BrowseRules.cacheFor(100, 256, 192));
        assertEquals(-1, BrowseRules.cacheFor(100, 2048, 96));
        // A non-empty catalog id gives a movie: key, and otherwise the info hash gives a torrent:
        // key.
        assertEquals("movie:7", BrowseRules.movieKey("7", "abc"));
        assertEquals("torrent:abc", BrowseRules.movieKey("", "abc"));
        // The same hash supersedes even when the titles differ; with different ids and equal
        // titles, the last flag decides.
        assertTrue(BrowseRules.supersedes("abc", "abc", "A", "B", false));
        assertTrue(BrowseRules.supersedes("7", "abc", "A", "A", true));
        assertFalse(BrowseRules.supersedes("7", "abc", "A", "A", false));
    }

    @Test public void cacheIsFreshForAnHourAndUsableForAWeek() {
        long at = 1_700_000_000_000L;
        // The cache turns stale exactly at FRESH, and also when the clock is behind the save time.
        assertFalse(CatalogCacheAge.stale(at, at + CatalogCacheAge.FRESH - 1));
        assertTrue(CatalogCacheAge.stale(at, at + CatalogCacheAge.FRESH));
        assertTrue(CatalogCacheAge.stale(at, at - 1));
        // It stays usable up to RETAIN minus 1 ms; a clock behind the save time or a zero save
        // time makes it unusable.
        assertTrue(CatalogCacheAge.usable(at, at + CatalogCacheAge.RETAIN - 1));
        assertFalse(CatalogCacheAge.usable(at, at + CatalogCacheAge.RETAIN));
        assertFalse(CatalogCacheAge.usable(at, at - 1));
        assertFalse(CatalogCacheAge.usable(0, 1));
    }
}
