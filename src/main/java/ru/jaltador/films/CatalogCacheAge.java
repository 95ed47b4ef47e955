/*
 * Ages catalog cache entries: fresh for one hour and usable up to seven days. A clock earlier than
 * storedAt counts as stale and unusable.
 */
package ru.jaltador.films;

final class CatalogCacheAge {
    static final long FRESH = 60L * 60 * 1000;
    static final long RETAIN = 7L * 24 * 60 * 60 * 1000;

    static boolean stale(long storedAt, long now) {
        return now < storedAt || now - storedAt >= FRESH;
    }

    static boolean usable(long storedAt, long now) {
        return storedAt > 0 && now >= storedAt && now - storedAt < RETAIN;
    }
}
