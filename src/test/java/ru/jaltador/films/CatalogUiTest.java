/*
 * Checks how CatalogUi cleans a typed years list and which items the years filter lets through.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The years filter: what is kept of the typed list and which items it lets through. */
@RunWith(RobolectricTestRunner.class)
public class CatalogUiTest {
    @Test public void yearsAreDistinctSortedAndWithinRange() throws Exception {
        // Blanks, non-numbers, duplicates and years outside 1880 to 2100 are dropped (1879 and
        // 3000 go, 1880 and 2100 stay), and the rest are sorted ascending.
        assertEquals("1880,1999,2001,2100", CatalogUi.years(" 2001,1999,2001,abc,3000,1879,2100,1880,,"));
        assertEquals("", CatalogUi.years(""));
        assertEquals("[1999,2001]", CatalogUi.yearArray("2001, 1999").toString());
        assertEquals(0, CatalogUi.yearArray("abc").length());
        JSONObject item = new JSONObject().put("year", 2001);
        assertTrue(CatalogUi.matchesYear(item, ""));
        assertTrue(CatalogUi.matchesYear(item, "1999,2001"));
        // An empty filter lets every item through, but an item with no year fails any non-empty
        // one.
        assertFalse(CatalogUi.matchesYear(new JSONObject(), "1999"));
    }
}
