/*
 * Detects HDR and Dolby Vision tags in a release title.
 */
package ru.jaltador.films;

import java.util.Locale;
import java.util.regex.Pattern;

final class ReleaseTags {
    /**
     * Accepts HDR, HDR10, HDR10+ or HDR10PLUS not followed by a letter or digit, so "HDRIP" does
     * not count.
     */
    private static final Pattern HDR = Pattern.compile("\\bHDR(?:10(?:PLUS|\\+)?)?(?![A-Z0-9])");
    private static final Pattern DV = Pattern.compile(
            "\\bDV(?:P[578](?:\\.[0-9]+)?)?\\b|DOLBY[ ._-]+VISION");

    static boolean hdr(String title) {
        return HDR.matcher(title.toUpperCase(Locale.ROOT)).find();
    }

    static boolean dolbyVision(String title) {
        return DV.matcher(title.toUpperCase(Locale.ROOT)).find();
    }
}
