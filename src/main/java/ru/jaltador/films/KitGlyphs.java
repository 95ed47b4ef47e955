/*
 * Builds a table of vector icons from SVG path strings and draws them onto a Canvas by name. A
 * static block parses each icon once through add, which stores the parsed paths and a matching
 * list of [fill, stroke] flags under the same name. draw looks up both tables, falls back to the
 * "movies" icon for unknown names, and for each path fills and/or strokes with the caller's Paint.
 * draw does not scale or translate; the caller's canvas transform and paint colour and stroke
 * width decide how the icon looks.
 */
package ru.jaltador.films;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.graphics.PathParser;

import java.util.HashMap;
import java.util.Map;

final class KitGlyphs {
    /**
     * Icon name to its parsed paths in drawing order; each entry has the same length as its entry
     * in modes.
     */
    static final Map<String, android.graphics.Path[]> paths = new HashMap<>();
    /**
     * Per path, index 0 means fill and index 1 means stroke; most icons are stroke only.
     */
    static final Map<String, boolean[][]> modes = new HashMap<>();

    static {
        add("back", new String[]{"M30 10 16 24l14 14M16 24h27"}, new boolean[][]{{false, true}});
        add("check", new String[]{"m8 25 11 11L41 13"}, new boolean[][]{{false, true}});
        add("chevron_left", new String[]{"m30 10-14 14 14 14"}, new boolean[][]{{false, true}});
        add("chevron_right", new String[]{"m18 10 14 14-14 14"}, new boolean[][]{{false, true}});
        add("close", new String[]{"M11 11 37 37M37 11 11 37"}, new boolean[][]{{false, true}});
        add("favorite", new String[]{"m24 5 5.8 12.1 13.3 1.9-9.6 9.4 2.3 13.2L24 35.4l-11.8 6.2 2.3-13.2L5 19l13.3-1.9z"}, new boolean[][]{{false, true}});
        add("film_4k", new String[]{"M10.0,8.0H38.0Q43.0,8.0 43.0,13.0V35.0Q43.0,40.0 38.0,40.0H10.0Q5.0,40.0 5.0,35.0V13.0Q5.0,8.0 10.0,8.0Z", "m12 17 0 13m0-5h10m0-8v13m9-13v13m0-7 9-6m-9 6 9 7"}, new boolean[][]{{false, true}, {false, true}});
        add("folder", new String[]{"M5 14h15l5 6h18v22H5z"}, new boolean[][]{{false, true}});
        add("fullscreen", new String[]{"M18 7H7v11M30 7h11v11M7 30v11h11M41 30v11H30"}, new boolean[][]{{false, true}});
        add("home", new String[]{"M5 23 24 7l19 16", "M10 20v22h28V20M19 42V29h10v13"}, new boolean[][]{{false, true}, {false, true}});
        add("info", new String[]{"M5.0,24.0a19.0,19.0 0 1,0 38.0,0a19.0,19.0 0 1,0 -38.0,0", "M24 21v13M24 13v2"}, new boolean[][]{{false, true}, {false, true}});
        add("list", new String[]{"M17 12h25M17 24h25M17 36h25M7 12h2M7 24h2M7 36h2"}, new boolean[][]{{false, true}});
        add("movies", new String[]{"M9.0,9.0H39.0Q42.0,9.0 42.0,12.0V36.0Q42.0,39.0 39.0,39.0H9.0Q6.0,39.0 6.0,36.0V12.0Q6.0,9.0 9.0,9.0Z", "M16 9v30M32 9v30M6 18h36M6 30h36"}, new boolean[][]{{false, true}, {false, true}});
        // The second path, the small circle below the arcs, is filled and not stroked, unlike the
        // arcs above it.
        add("network", new String[]{"M5 17q19-17 38 0M12 25q12-12 24 0M19 33q5-5 10 0", "M22.5,39.0a1.5,1.5 0 1,0 3.0,0a1.5,1.5 0 1,0 -3.0,0"}, new boolean[][]{{false, true}, {true, false}});
        add("new", new String[]{"M25 4c3 10-5 13-3 20-6-3-7-8-6-12C7 21 6 31 12 39c6 8 20 8 26-1 6-10 1-19-5-25 0 7-4 11-8 12 3-8 3-14 0-21z"}, new boolean[][]{{false, true}});
        add("pause", new String[]{"M16 10v28M32 10v28"}, new boolean[][]{{false, true}});
        add("play", new String[]{"M15 8 40 24 15 40z"}, new boolean[][]{{false, true}});
        add("popular", new String[]{"M7.0,30.0H12.0Q13.0,30.0 13.0,31.0V41.0Q13.0,42.0 12.0,42.0H7.0Q6.0,42.0 6.0,41.0V31.0Q6.0,30.0 7.0,30.0Z", "M21.0,21.0H26.0Q27.0,21.0 27.0,22.0V41.0Q27.0,42.0 26.0,42.0H21.0Q20.0,42.0 20.0,41.0V22.0Q20.0,21.0 21.0,21.0Z", "M35.0,9.0H40.0Q41.0,9.0 41.0,10.0V41.0Q41.0,42.0 40.0,42.0H35.0Q34.0,42.0 34.0,41.0V10.0Q34.0,9.0 35.0,9.0Z"}, new boolean[][]{{false, true}, {false, true}, {false, true}});
        add("power", new String[]{"M24 5v21M15 11a18 18 0 1 0 18 0"}, new boolean[][]{{false, true}});
        add("refresh", new String[]{"M39 20a15 15 0 0 0-26-6l-4 5", "M9 9v10h10", "M9 30a15 15 0 0 0 26 6l4-5", "M39 41V31H29"}, new boolean[][]{{false, true}, {false, true}, {false, true}, {false, true}});
        add("retry", new String[]{"M39 24a15 15 0 1 1-7-13M39 8v12H27"}, new boolean[][]{{false, true}});
        add("search", new String[]{"M11.0,22.0a11.0,11.0 0 1,0 22.0,0a11.0,11.0 0 1,0 -22.0,0", "m30 30 11 11"}, new boolean[][]{{false, true}, {false, true}});
        add("series", new String[]{"M11.0,12.0H37.0Q41.0,12.0 41.0,16.0V36.0Q41.0,40.0 37.0,40.0H11.0Q7.0,40.0 7.0,36.0V16.0Q7.0,12.0 11.0,12.0Z", "m16 4 8 8 8-8M19 25h10"}, new boolean[][]{{false, true}, {false, true}});
        add("settings", new String[]{"M17.0,24.0a7.0,7.0 0 1,0 14.0,0a7.0,7.0 0 1,0 -14.0,0", "m21 5-1 5-5 2-5-2-4 7 4 4v6l-4 4 4 7 5-2 5 2 1 5h7l1-5 5-2 5 2 4-7-4-4v-6l4-4-4-7-5 2-5-2-1-5z"}, new boolean[][]{{false, true}, {false, true}});
        add("subtitles", new String[]{"M9.0,10.0H39.0Q43.0,10.0 43.0,14.0V34.0Q43.0,38.0 39.0,38.0H9.0Q5.0,38.0 5.0,34.0V14.0Q5.0,10.0 9.0,10.0Z", "M12 26h9M26 26h10M12 32h24"}, new boolean[][]{{false, true}, {false, true}});
        add("volume", new String[]{"M7 19h9l12-10v30L16 29H7zM34 17q8 7 0 14"}, new boolean[][]{{false, true}});
        add("history", new String[]{"M24 6a18 18 0 1 0 0 36a18 18 0 1 0 0-36M24 13V24L33 29"}, new boolean[][]{{false, true}});
        add("animation", new String[]{"M9 17L4 6L20 11M39 17L44 6L28 11M7 25C7 8 41 8 41 25C41 44 7 44 7 25M16 24h1M31 24h1M20 31Q24 35 28 31"}, new boolean[][]{{false, true}});
        add("animationtv", new String[]{"M8 15H40V40H8ZM16 5L24 15L32 5M17 25h1M30 25h1M19 32Q24 36 29 32"}, new boolean[][]{{false, true}});
        add("animations", new String[]{"M12 5L15 13L23 16L15 19L12 27L9 19L1 16L9 13ZM32 21L36 30L45 34L36 38L32 47L28 38L19 34L28 30Z"}, new boolean[][]{{false, true}});
        // Both paths of this icon are filled and stroked, so the triangle is solid while the bar
        // keeps its stroke width.
        add("previous", new String[]{"M10 9V39M37 9L16 24L37 39Z"}, new boolean[][]{{true, true}});
        add("next", new String[]{"M38 9V39M11 9L32 24L11 39Z"}, new boolean[][]{{true, true}});
        add("rewind", new String[]{"M13 9A17 17 0 1 1 6 27M13 3V13H3"}, new boolean[][]{{false, true}});
        add("forward", new String[]{"M35 9A17 17 0 1 0 42 27M35 3V13H45"}, new boolean[][]{{false, true}});
    }

    /**
     * values and styles must be the same length, or draw indexes past the end of styles; adding a
     * name that already exists replaces both entries.
     */
    static void add(String name, String[] values, boolean[][] styles) {
        android.graphics.Path[] result = new android.graphics.Path[values.length];
        // Paths are parsed once here, so draw does no string parsing per frame.
        for (int index = 0; index < values.length; index++) result[index] = PathParser.createPathFromPathData(values[index]);
        paths.put(name, result);
        modes.put(name, styles);
    }

    static void draw(Canvas canvas, String name, Paint paint) {
        android.graphics.Path[] glyph = paths.get(name);
        // Unknown names draw the "movies" icon instead of failing; the two lookups fall back
        // separately, so a name needs entries in both maps.
        if (glyph == null) glyph = paths.get("movies");
        boolean[][] mode = modes.get(name);
        if (mode == null) mode = modes.get("movies");
        for (int index = 0; index < glyph.length; index++) {
            // No icon is registered as "filled", so that name draws the "movies" paths with every
            // path filled as well as stroked as its flags say.
            if (mode[index][0] || name.equals("filled")) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(glyph[index], paint);
            }
            if (mode[index][1]) {
                // The paint's style is changed in place and keeps the last style used after
                // drawing, so callers that reuse the paint must reset it.
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(glyph[index], paint);
            }
        }
    }
}
