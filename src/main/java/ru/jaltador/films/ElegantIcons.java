/*
 * Holds a fixed table of line-art icons and draws one by name onto a canvas. Each icon is a list
 * of paths built from path-data strings whose coordinates lie within a 0-to-24 grid. The table is
 * filled once when the class loads and is only read afterwards, by draw. draw temporarily scales
 * the canvas by two and halves the stroke so lines keep the caller's width, then puts the paint's
 * width back. It returns false for an unknown name.
 */
package ru.jaltador.films;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

import java.util.HashMap;
import java.util.Map;

final class ElegantIcons {
    /**
     * Keyed by icon name, each value holds every stroke of that icon, drawn in array order. Only
     * the static block below writes to it.
     */
    static final Map<String, Path[]> icons = new HashMap<>();
    static {
        // Parsing runs once here, at class load, so draw only replays ready Path objects. Rounded
        // frames are written as H/V edges joined by Q corners: the first path here is a 3-to-21
        // square with 2-unit corners, and the other seven are straight lines inside it.
        icons.put("movies", new Path[]{PathParser.createPathFromPathData("M 5.0 3.0 H 19.0 Q 21.0 3.0 21.0 5.0 V 19.0 Q 21.0 21.0 19.0 21.0 H 5.0 Q 3.0 21.0 3.0 19.0 V 5.0 Q 3.0 3.0 5.0 3.0 Z"),PathParser.createPathFromPathData("M 7 3 v 18"),PathParser.createPathFromPathData("M 3 7.5 h 4"),PathParser.createPathFromPathData("M 3 12 h 18"),PathParser.createPathFromPathData("M 3 16.5 h 4"),PathParser.createPathFromPathData("M 17 3 v 18"),PathParser.createPathFromPathData("M 17 7.5 h 4"),PathParser.createPathFromPathData("M 17 16.5 h 4")});
        icons.put("series", new Path[]{PathParser.createPathFromPathData("M 7 21 h 10"),PathParser.createPathFromPathData("M 4.0 3.0 H 20.0 Q 22.0 3.0 22.0 5.0 V 15.0 Q 22.0 17.0 20.0 17.0 H 4.0 Q 2.0 17.0 2.0 15.0 V 5.0 Q 2.0 3.0 4.0 3.0 Z")});
        icons.put("flag", new Path[]{PathParser.createPathFromPathData("M 4 22 V 4 a 1 1 0 0 1 .4 -.8 A 6 6 0 0 1 8 2 c 3 0 5 2 7.333 2 q 2 0 3.067 -.8 A 1 1 0 0 1 20 4 v 10 a 1 1 0 0 1 -.4 .8 A 6 6 0 0 1 16 16 c -3 0 -5 -2 -8 -2 a 6 6 0 0 0 -4 1.528")});
        // The last path is a full circle of radius 2 centred at (12, 8), written as two half arcs
        // because a single SVG arc whose end equals its start draws nothing.
        icons.put("map", new Path[]{PathParser.createPathFromPathData("M 18 8 c 0 3.613 -3.869 7.429 -5.393 8.795 a 1 1 0 0 1 -1.214 0 C 9.87 15.429 6 11.613 6 8 a 6 6 0 0 1 12 0"),PathParser.createPathFromPathData("M 4.474 15 h -.197 a 1 1 0 0 0 -.969 .753 l -1.097 4.35 a 1.5 1.5 0 0 0 1.444 1.898 L 20.344 22 a 1.5 1.5 0 0 0 1.446 -1.897 l -1.098 -4.35 a 1 1 0 0 0 -.969 -.753 h -.197"),PathParser.createPathFromPathData("M 10.0 8.0 a 2.0 2.0 0 1 0 4.0 0 a 2.0 2.0 0 1 0 -4.0 0")});
        // Short segments such as v .5 show as dots only when the caller's paint uses a round or
        // square cap; Paint's default butt cap leaves them nearly invisible.
        icons.put("animation", new Path[]{PathParser.createPathFromPathData("M 12 5 c .67 0 1.35 .09 2 .26 c 1.78 -2 5.03 -2.84 6.42 -2.26 c 1.4 .58 -.42 7 -.42 7 c .57 1.07 1 2.24 1 3.44 C 21 17.9 16.97 21 12 21 s -9 -3 -9 -7.56 c 0 -1.25 .5 -2.4 1 -3.44 c 0 0 -1.89 -6.42 -.5 -7 c 1.39 -.58 4.72 .23 6.5 2.23 A 9.04 9.04 0 0 1 12 5 Z"),PathParser.createPathFromPathData("M 8 14 v .5"),PathParser.createPathFromPathData("M 16 14 v .5"),PathParser.createPathFromPathData("M 11.25 16.25 h 1.5 L 12 17 l -.75 -.75 Z")});
        icons.put("animationtv", new Path[]{PathParser.createPathFromPathData("M 5.0 3.0 H 19.0 Q 21.0 3.0 21.0 5.0 V 19.0 Q 21.0 21.0 19.0 21.0 H 5.0 Q 3.0 21.0 3.0 19.0 V 5.0 Q 3.0 3.0 5.0 3.0 Z"),PathParser.createPathFromPathData("M 3 9 h 18"),PathParser.createPathFromPathData("M 9 21 V 9")});
        icons.put("popular", new Path[]{PathParser.createPathFromPathData("M 5 21 v -6"),PathParser.createPathFromPathData("M 12 21 V 9"),PathParser.createPathFromPathData("M 19 21 V 3")});
        icons.put("film_4k", new Path[]{PathParser.createPathFromPathData("m 12.296 3.464 l 3.02 3.956"),PathParser.createPathFromPathData("M 20.2 6 L 3 11 l -.9 -2.4 c -.3 -1.1 .3 -2.2 1.3 -2.5 l 13.5 -4 c 1.1 -.3 2.2 .3 2.5 1.3 z"),PathParser.createPathFromPathData("M 3 11 h 18 v 8 a 2 2 0 0 1 -2 2 H 5 a 2 2 0 0 1 -2 -2 z"),PathParser.createPathFromPathData("m 6.18 5.276 l 3.1 3.899")});
        // star and favorite hold identical path data, so both names draw the same shape, each from
        // its own parsed Path.
        icons.put("star", new Path[]{PathParser.createPathFromPathData("M 11.525 2.295 a .53 .53 0 0 1 .95 0 l 2.31 4.679 a 2.123 2.123 0 0 0 1.595 1.16 l 5.166 .756 a .53 .53 0 0 1 .294 .904 l -3.736 3.638 a 2.123 2.123 0 0 0 -.611 1.878 l .882 5.14 a .53 .53 0 0 1 -.771 .56 l -4.618 -2.428 a 2.122 2.122 0 0 0 -1.973 0 L 6.396 21.01 a .53 .53 0 0 1 -.77 -.56 l .881 -5.139 a 2.122 2.122 0 0 0 -.611 -1.879 L 2.16 9.795 a .53 .53 0 0 1 .294 -.906 l 5.165 -.755 a 2.122 2.122 0 0 0 1.597 -1.16 z")});
        icons.put("favorite", new Path[]{PathParser.createPathFromPathData("M 11.525 2.295 a .53 .53 0 0 1 .95 0 l 2.31 4.679 a 2.123 2.123 0 0 0 1.595 1.16 l 5.166 .756 a .53 .53 0 0 1 .294 .904 l -3.736 3.638 a 2.123 2.123 0 0 0 -.611 1.878 l .882 5.14 a .53 .53 0 0 1 -.771 .56 l -4.618 -2.428 a 2.122 2.122 0 0 0 -1.973 0 L 6.396 21.01 a .53 .53 0 0 1 -.77 -.56 l .881 -5.139 a 2.122 2.122 0 0 0 -.611 -1.879 L 2.16 9.795 a .53 .53 0 0 1 .294 -.906 l 5.165 -.755 a 2.122 2.122 0 0 0 1.597 -1.16 z")});
        // Uses the same two-half-arc circle at radius 10 around (12, 12); info reuses this exact
        // string.
        icons.put("history", new Path[]{PathParser.createPathFromPathData("M 2.0 12.0 a 10.0 10.0 0 1 0 20.0 0 a 10.0 10.0 0 1 0 -20.0 0"),PathParser.createPathFromPathData("M 12 6 v 6 h 4")});
        icons.put("new", new Path[]{PathParser.createPathFromPathData("M 12 3 q 1 4 4 6.5 t 3 5.5 a 1 1 0 0 1 -14 0 a 5 5 0 0 1 1 -3 a 1 1 0 0 0 5 0 c 0 -2 -1.5 -3 -1.5 -5 q 0 -2 2.5 -4")});
        icons.put("menu", new Path[]{PathParser.createPathFromPathData("M 4 5 h 16"),PathParser.createPathFromPathData("M 4 12 h 16"),PathParser.createPathFromPathData("M 4 19 h 16")});
        // Nine independent strokes: horizontal lines at y 5, 12 and 19, broken by short vertical
        // marks at x 14, 8 and 16.
        icons.put("filters", new Path[]{PathParser.createPathFromPathData("M 10 5 H 3"),PathParser.createPathFromPathData("M 12 19 H 3"),PathParser.createPathFromPathData("M 14 3 v 4"),PathParser.createPathFromPathData("M 16 17 v 4"),PathParser.createPathFromPathData("M 21 12 h -9"),PathParser.createPathFromPathData("M 21 19 h -5"),PathParser.createPathFromPathData("M 21 5 h -7"),PathParser.createPathFromPathData("M 8 10 v 4"),PathParser.createPathFromPathData("M 8 12 H 3")});
        icons.put("back", new Path[]{PathParser.createPathFromPathData("m 12 19 l -7 -7 l 7 -7"),PathParser.createPathFromPathData("M 19 12 H 5")});
        icons.put("search", new Path[]{PathParser.createPathFromPathData("m 21 21 l -4.34 -4.34"),PathParser.createPathFromPathData("M 3.0 11.0 a 8.0 8.0 0 1 0 16.0 0 a 8.0 8.0 0 1 0 -16.0 0")});
        icons.put("refresh", new Path[]{PathParser.createPathFromPathData("M 3 12 a 9 9 0 0 1 9 -9 a 9.75 9.75 0 0 1 6.74 2.74 L 21 8"),PathParser.createPathFromPathData("M 21 3 v 5 h -5"),PathParser.createPathFromPathData("M 21 12 a 9 9 0 0 1 -9 9 a 9.75 9.75 0 0 1 -6.74 -2.74 L 3 16"),PathParser.createPathFromPathData("M 8 16 H 3 v 5")});
        icons.put("settings", new Path[]{PathParser.createPathFromPathData("M 14 17 H 5"),PathParser.createPathFromPathData("M 19 7 h -9"),PathParser.createPathFromPathData("M 14.0 17.0 a 3.0 3.0 0 1 0 6.0 0 a 3.0 3.0 0 1 0 -6.0 0"),PathParser.createPathFromPathData("M 4.0 7.0 a 3.0 3.0 0 1 0 6.0 0 a 3.0 3.0 0 1 0 -6.0 0")});
        // M 12 20 h .01 is the dot under the three arcs; like the dots in animation, it needs a
        // round or square cap to be seen.
        icons.put("network", new Path[]{PathParser.createPathFromPathData("M 12 20 h .01"),PathParser.createPathFromPathData("M 2 8.82 a 15 15 0 0 1 20 0"),PathParser.createPathFromPathData("M 5 12.859 a 10 10 0 0 1 14 0"),PathParser.createPathFromPathData("M 8.5 16.429 a 5 5 0 0 1 7 0")});
        icons.put("volume", new Path[]{PathParser.createPathFromPathData("M 2 10 v 3"),PathParser.createPathFromPathData("M 6 6 v 11"),PathParser.createPathFromPathData("M 10 3 v 18"),PathParser.createPathFromPathData("M 14 8 v 7"),PathParser.createPathFromPathData("M 18 5 v 13"),PathParser.createPathFromPathData("M 22 10 v 3")});
        icons.put("list", new Path[]{PathParser.createPathFromPathData("M 21 5 H 3"),PathParser.createPathFromPathData("M 10 12 H 3"),PathParser.createPathFromPathData("M 10 19 H 3"),PathParser.createPathFromPathData("M 15 12.003 a 1 1 0 0 1 1.517 -.859 l 4.997 2.997 a 1 1 0 0 1 0 1.718 l -4.997 2.997 a 1 1 0 0 1 -1.517 -.86 z")});
        // The sparkle is one closed path of alternating lines and arcs; the small circle at the
        // end uses the two-half-arc form.
        icons.put("animations", new Path[]{PathParser.createPathFromPathData("M 11.017 2.814 a 1 1 0 0 1 1.966 0 l 1.051 5.558 a 2 2 0 0 0 1.594 1.594 l 5.558 1.051 a 1 1 0 0 1 0 1.966 l -5.558 1.051 a 2 2 0 0 0 -1.594 1.594 l -1.051 5.558 a 1 1 0 0 1 -1.966 0 l -1.051 -5.558 a 2 2 0 0 0 -1.594 -1.594 l -5.558 -1.051 a 1 1 0 0 1 0 -1.966 l 5.558 -1.051 a 2 2 0 0 0 1.594 -1.594 z"),PathParser.createPathFromPathData("M 20 2 v 4"),PathParser.createPathFromPathData("M 22 4 h -4"),PathParser.createPathFromPathData("M 2.0 20.0 a 2.0 2.0 0 1 0 4.0 0 a 2.0 2.0 0 1 0 -4.0 0")});
        icons.put("fullscreen", new Path[]{PathParser.createPathFromPathData("M 3 7 V 5 a 2 2 0 0 1 2 -2 h 2"),PathParser.createPathFromPathData("M 17 3 h 2 a 2 2 0 0 1 2 2 v 2"),PathParser.createPathFromPathData("M 21 17 v 2 a 2 2 0 0 1 -2 2 h -2"),PathParser.createPathFromPathData("M 7 21 H 5 a 2 2 0 0 1 -2 -2 v -2")});
        icons.put("info", new Path[]{PathParser.createPathFromPathData("M 2.0 12.0 a 10.0 10.0 0 1 0 20.0 0 a 10.0 10.0 0 1 0 -20.0 0"),PathParser.createPathFromPathData("M 12 16 v -4"),PathParser.createPathFromPathData("M 12 8 h .01")});
        // The arc's large-arc and sweep flags are both 1, so it goes the long way round and leaves
        // the gap at the top where the vertical line sits.
        icons.put("power", new Path[]{PathParser.createPathFromPathData("M 12 2 v 10"),PathParser.createPathFromPathData("M 18.4 6.6 a 9 9 0 1 1 -12.77 .04")});
        icons.put("check", new Path[]{PathParser.createPathFromPathData("M 20 6 L 9 17 l -5 -5")});
        icons.put("chevron_left", new Path[]{PathParser.createPathFromPathData("m 15 18 l -6 -6 l 6 -6")});
        icons.put("chevron_right", new Path[]{PathParser.createPathFromPathData("m 9 18 l 6 -6 l -6 -6")});
    }

    /**
     * Draws the named icon with the caller's paint and current canvas transform, and reports
     * whether the name was found. When the name is not found, nothing is drawn and the paint is
     * untouched. The paint's color, cap and join are used as given.
     */
    static boolean draw(Canvas canvas, String name, Paint paint) {
        Path[] path = icons.get(name);
        if (path == null) return false;
        // Halving the width before doubling the scale keeps the visible line width: a paint at 4
        // px becomes 2 units, and the 2x scale renders it as 4 px again.
        float stroke = paint.getStrokeWidth();
        paint.setStrokeWidth(stroke / 2f);
        // The style is not restored afterwards, so the paint stays in STROKE mode for the caller's
        // later draws.
        paint.setStyle(Paint.Style.STROKE);
        canvas.save();
        // Scaling about the current origin maps the 0-to-24 grid onto 0 to 48 canvas units, so any
        // position or size comes from the transform set before the call.
        canvas.scale(2f, 2f);
        // Each stroke is a separate drawPath with the same paint, so where strokes cross, a
        // translucent color is blended twice and looks darker.
        for (Path p : path) canvas.drawPath(p, paint);
        canvas.restore();
        // restore undoes only canvas state, so the paint width has to be reset here by hand.
        paint.setStrokeWidth(stroke);
        return true;
    }

}
