/*
 * Tests Api's pure helpers: building a local stream URL from a magnet link, file index and name,
 * telling video files from others, and formatting byte sizes, play times and a quality label.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine helpers' pure parts: stream URLs, video names and the texts shown for sizes and times. */
public class ApiFormatsTest {
    @Test public void streamUrlsNamesSizesClocksAndQualities() {
        // The file name is percent-encoded as UTF-8 with its space turned into '+', and index and
        // play come after the magnet link.
        assertEquals("http://127.0.0.1:18090/stream/%D0%A4%D0%B8%D0%BB%D1%8C%D0%BC+1.mkv?link=magnet:?xt=urn:btih:ab&index=2&play",
                Api.stream("magnet:?xt=urn:btih:ab", 2, "Фильм 1.mkv"));
        assertTrue(Api.video("Show/E01.M2TS"));
        assertFalse(Api.video("film.mkv.part"));
        // 1 610 612 736 bytes is 1.5 × 2^30, so it shows in gigabytes with one decimal.
        assertEquals("1.5 ГБ", Api.size(1_610_612_736L));
        // One byte under 2^30 still shows in megabytes, rounded to 1024.
        assertEquals("1024 МБ", Api.size((1L << 30) - 1));
        // 3 725 999 ms is cut to 3725 s, which gives 1:02:05.
        assertEquals("1:02:05", Api.clock(3_725_999));
        // Under an hour the hour field is left out.
        assertEquals("59:59", Api.clock(3_599_999));
        // When both markers appear, 1080p is the expected label.
        assertEquals("1080p", Api.quality("Film.4K.1080p.WEB"));
        assertEquals("4K", Api.quality("film 4k"));
        assertEquals("TORRENT", Api.quality("Film"));
    }
}
