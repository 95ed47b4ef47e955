/*
 * Turns the unbroken run of ready pieces after start into a floored percentage of cacheBytes,
 * capped at 100.
 */
package ru.jaltador.films;

import java.util.function.IntPredicate;

final class CacheReserve {
    static int percent(int start, int last, long pieceBytes, long cacheBytes,
                       IntPredicate isReady) {
        if (start < 0 || last < start || pieceBytes <= 0L || cacheBytes <= 0L)
            return -1;
        if (!isReady.test(start)) return 0;
        long pieces = 0L;
        // Only the contiguous run counts: four ready 1 MB pieces against an 8 MB cache give 50.
        for (int piece = start + 1; piece <= last; piece++) {
            if (!isReady.test(piece)) break;
            pieces++;
        }
        return (int) Math.min(100, Math.floor((double) pieces * pieceBytes * 100.0 / cacheBytes));
    }
}
