/*
 * Splits a prebuffer request into head bytes and a tail at the file's end. Example: size 100 MB
 * and request 40 MB give an 8 MB tail at offset 92 MB and 32 MB of head.
 */
package ru.jaltador.films;

final class PrebufferPlan {
    final long total;
    final long startBytes;
    final long tailOffset;
    final long tailBytes;

    PrebufferPlan(long size, long requested) {
        total = Math.max(0, Math.min(size, requested));
        tailBytes = size > total ? Math.min(8L << 20, total / 2) : 0;
        startBytes = total - tailBytes;
        tailOffset = size - tailBytes;
    }
}
