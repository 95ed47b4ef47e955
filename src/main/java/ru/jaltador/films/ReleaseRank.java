/*
 * Scores releases by seeders and quality, and checks whether a peak rate suffices.
 */
package ru.jaltador.films;

final class ReleaseRank {
    static double score(int seeders, int quality, boolean heavyCodec, boolean limited, int preferredQuality) {
        // Logarithmic, so 99 seeders give about 55 points.
        double value = Math.log1p(Math.max(0, seeders)) * 12;
        if (quality == preferredQuality) value += 8;
        if (limited && quality >= 2160) value -= 16;
        if (limited && heavyCodec) value -= 8;
        return value;
    }

    static boolean enough(double max, long target, long video) {
        // E.g. target 1000, video 500 needs max at least 2.7.
        return max > 0 && target > 0 && video > 0 && max >= (double) target / video * 1.35;
    }
}
