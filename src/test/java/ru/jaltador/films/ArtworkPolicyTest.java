/*
 * Tests ArtworkPolicy's rules for poster URLs, retry delays, load priority and decode sampling,
 * and the key ArtworkRecord.identity picks for a record.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Poster sizes, retry backoff, load order and the key a poster is stored under. */
public class ArtworkPolicyTest {
    @Test public void tmdbSizesAreRewrittenOtherUrlsKept() {
        // The size segment of a TMDB path becomes w342 when the flag is false and w1280 when it is
        // true.
        assertEquals("https://image.tmdb.org/t/p/w342/a.jpg", ArtworkPolicy.url("https://image.tmdb.org/t/p/original/a.jpg", false));
        // The host is matched without regard to case, and the query string is kept.
        assertEquals("https://Media.TheMovieDB.org/t/p/w1280/a.jpg?x=1", ArtworkPolicy.url("https://Media.TheMovieDB.org/t/p/h632/a.jpg?x=1", true));
        // A path with no size segment, a host that is not TMDB, and an unparseable URL all come
        // back unchanged.
        for (String kept : new String[] {"https://image.tmdb.org/t/p/a.jpg", "https://images.example/t/p/original/a.jpg", "ht tp://bad"})
            assertEquals(kept, ArtworkPolicy.url(kept, true));
    }

    @Test public void backoffPriorityAndSampling() {
        assertEquals(2_000, ArtworkPolicy.delay(0));
        assertEquals(8_000, ArtworkPolicy.delay(2));
        assertEquals(30_000, ArtworkPolicy.delay(3));
        assertEquals(60_000, ArtworkPolicy.delay(9));
        // A retry is due once now minus the last attempt reaches delay(attempts): 9 000 − 1 000 =
        // 8 000 = delay(2), while 8 999 falls one short.
        assertFalse(ArtworkPolicy.retry(1_000, 2, 8_999));
        assertTrue(ArtworkPolicy.retry(1_000, 2, 9_000));
        // Position 3, against 5 with direction 1, scores its distance of 2 plus 10 000; with
        // direction −1 the same position scores just 2.
        assertEquals(10_002, ArtworkPolicy.priority(3, 5, 1));
        assertEquals(2, ArtworkPolicy.priority(7, 5, 1));
        assertEquals(2, ArtworkPolicy.priority(3, 5, -1));
        assertEquals(0, ArtworkPolicy.priority(5, 5, -1));
        // The sample is the largest power of two that keeps both sides at or above the target:
        // 4000/4 and 3000/4 stay above 500, while 3000/8 = 375 does not.
        assertEquals(4, ArtworkPolicy.sample(4000, 3000, 500, 500));
        assertEquals(2, ArtworkPolicy.sample(4000, 1000, 500, 500));
        assertEquals(1, ArtworkPolicy.sample(300, 300, 500, 500));
        // The factor stops at 1024 even though a factor of 2^20 would still fit 1×1.
        assertEquals(1024, ArtworkPolicy.sample(1 << 20, 1 << 20, 1, 1));
    }

    @Test public void identityPrefersTheCatalogId() throws Exception {
        // The nested catalog_movie.catalog_id wins over the top-level catalog_id and over the
        // hash.
        assertEquals("c1", ArtworkRecord.identity(new JSONObject().put("catalog_id", "c2").put("hash", "h")
                .put("catalog_movie", new JSONObject().put("catalog_id", "c1"))));
        assertEquals("c2", ArtworkRecord.identity(new JSONObject().put("catalog_id", "c2").put("hash", "h")
                .put("catalog_movie", new JSONObject().put("poster", "p"))));
        // The hash comes before the top-level poster.
        assertEquals("h", ArtworkRecord.identity(new JSONObject().put("hash", "h").put("poster", "q")));
        assertEquals("p", ArtworkRecord.identity(new JSONObject().put("catalog_movie", new JSONObject().put("poster", "p"))));
        // An empty record gives the empty string.
        assertEquals("", ArtworkRecord.identity(new JSONObject()));
    }
}
