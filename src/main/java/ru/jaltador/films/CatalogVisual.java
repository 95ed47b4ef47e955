/*
 * Decides whether a replacement catalog record looks the same. It needs the same key, the same
 * artwork source fields and the same playback and favorite fields, all compared as strings, where
 * optString treats a missing value as empty.
 */
package ru.jaltador.films;

import org.json.JSONObject;

final class CatalogVisual {
    static boolean same(JSONObject old, JSONObject replacement) {
        if (!SyncPayload.key(old).equals(SyncPayload.key(replacement))) return false;
        JSONObject oldSource = ArtworkRecord.source(old);
        JSONObject nextSource = ArtworkRecord.source(replacement);
        for (String key : new String[]{"title", "year", "type", "rating", "poster"})
            if (!oldSource.optString(key).equals(nextSource.optString(key))) return false;
        for (String key : new String[]{"viewed", "position", "duration", "index", "file", "favorite"})
            if (!old.optString(key).equals(replacement.optString(key))) return false;
        return true;
    }
}
