/*
 * Holds stateless rules for artwork loading: image URL sizing, retry backoff, row priority and
 * decode sample size.
 */
package ru.jaltador.films;

import java.net.URI;

final class ArtworkPolicy {
    static String url(String source, boolean large) {
        try {
            URI uri = new URI(source);
            String host = uri.getHost();
            // TMDB image URLs are rewritten to the requested size.
            if ((("image.tmdb.org".equalsIgnoreCase(host)
                || "media.themoviedb.org".equalsIgnoreCase(host))
                && uri.getRawPath() != null
                && uri.getRawPath().matches("/t/p/(original|w[0-9]+|h[0-9]+)/.+"))) {
                // Only the first size segment is replaced, with w1280 for large images and w342
                // otherwise, so /t/p/original/x.jpg becomes /t/p/w342/x.jpg; other hosts and
                // malformed URIs pass through unchanged.
                return source.replaceFirst("/t/p/(original|w[0-9]+|h[0-9]+)/",
                    "/t/p/" + (large ? "w1280" : "w342") + "/");
            }
        } catch (Exception ignored) {}
        return source;
    }

    static boolean retry(long failedAt, int failures, long now) {
        return now - failedAt >= delay(failures);
    }

    // Smaller values are more urgent; rows on the side opposite to the
    // direction are pushed back by 10000.
    static int priority(int row, int focus, int direction) {
        int signed = row - focus;
        // With focus 3 and direction 1, row 5 gives 2 and row 1 gives 10002; direction 0 never
        // adds the penalty.
        return Math.abs(signed) + (signed * direction < 0 ? 10_000 : 0);
    }

    static int sample(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        int size = 1;
        // Returns the largest power of two that keeps both sides at or above the target, capped at
        // 1024: 2000x3000 down to 360x540 gives 4.
        while (sourceWidth / (size * 2) >= targetWidth
            && sourceHeight / (size * 2) >= targetHeight
            && size < 1024) size *= 2;
        return size;
    }

    static long delay(int failures) {
        // Zero or one failure waits 2 s, two wait 8 s, three wait 30 s, and four or more wait 60
        // s.
        return failures <= 1 ? 2_000L : failures == 2 ? 8_000L
            : failures == 3 ? 30_000L : 60_000L;
    }
}
