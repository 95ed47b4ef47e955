/*
 * Picks the record that describes an item's artwork and derives a cache key for it.
 */
package ru.jaltador.films;

import org.json.JSONObject;

final class ArtworkRecord {
    static JSONObject source(JSONObject item) {
        JSONObject metadata = item.optJSONObject("catalog_movie");
        return metadata == null ? item : metadata;
    }

    static String identity(JSONObject item) {
        JSONObject source = source(item);
        String key = source.optString("catalog_id");
        if (key.isEmpty()) key = item.optString("catalog_id");
        // Falls back from the catalog ids to the item hash, then to the source poster URL; the
        // result may be empty.
        if (key.isEmpty()) key = item.optString("hash", source.optString("poster"));
        return key;
    }
}
