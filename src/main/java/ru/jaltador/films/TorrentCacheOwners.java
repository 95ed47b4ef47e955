/*
 * Remembers which owner object last claimed each torrent hash; a later acquire replaces it, and
 * only the current owner's release succeeds.
 */
package ru.jaltador.films;

import java.util.HashMap;
import java.util.Map;

final class TorrentCacheOwners {

    private final Map<String, Object> owners = new HashMap<>();

    synchronized void acquire(String hash, Object owner) {
        if (hash == null || hash.isEmpty()) return;
        owners.put(hash, owner);
    }

    synchronized boolean release(String hash, Object owner) {
        // Owners are compared by identity, not equals().
        if (hash == null || hash.isEmpty() || owners.get(hash) != owner) return false;
        owners.remove(hash);
        return true;
    }
}
