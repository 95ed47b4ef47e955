/*
 * Builds trimmed JSON copies of catalog movies, library progress entries and favourites for
 * syncing, and reads or orders row arrays kept as JSON text. Rows are identified by key(), which
 * passes a catalog id and a torrent hash to BrowseRules.movieKey. rows() collapses an array into
 * one row per key, keeping the latest viewed time, and array() writes a map back out. The
 * favourite helpers read a state whose remote and queue objects are keyed "favorite:" plus a row
 * key; queued entries outrank remote revisions, and a null queued value means removal.
 */
package ru.jaltador.films;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncPayload {

    /**
     * A nested catalog_movie id takes the place of a top-level catalog_id; an empty result means
     * neither an id nor a hash exists, and rows() skips such rows.
     */
    static String key(JSONObject object) {
        JSONObject movie = object.optJSONObject("catalog_movie");
        String catalog = movie == null ? object.optString("catalog_id") : movie.optString("catalog_id");
        String hash = object.optString("hash");
        return catalog.isEmpty() && hash.isEmpty() ? "" : BrowseRules.movieKey(catalog, hash);
    }

    /**
     * Copies only the named keys that are present and not JSON null, so the result never carries
     * explicit nulls; nested objects and arrays are put as they are, not copied.
     */
    static JSONObject fields(JSONObject source, String... names) throws JSONException {
        JSONObject result = new JSONObject();
        for (String name : names) {
            if (source.has(name) && !source.isNull(name)) {
                result.put(name, source.get(name));
            }
        }
        return result;
    }

    static JSONObject movie(JSONObject source) throws JSONException {
        JSONObject result = fields(source,
                "catalog_id",
                "tmdb",
                "imdb",
                "type",
                "title",
                "original",
                "year",
                "date",
                "poster",
                "background",
                "rating",
                "overview",
                "runtime",
                "countries",
                "genre_ids"
        );
        JSONObject selected = source.optJSONObject("selected_torrent");
        if (selected != null) {
            JSONObject torrent = fields(
                    selected,
                    "name",
                    "magnet",
                    "link",
                    "source",
                    "sources",
                    "sourceId",
                    "topicId",
                    "size",
                    "quality",
                    "upload",
                    "audio_language",
                    "translation"
            );
            // The trimmed torrent goes both into selected_torrent and into a one-element torrents
            // array, as the same object.
            result.put("selected_torrent", torrent);
            result.put("torrents", new JSONArray().put(torrent));
        }
        return result;
    }

    static JSONObject progress(JSONObject source) throws JSONException {
        JSONObject result = fields(source,
                "hash",
                "magnet",
                "title",
                "poster",
                "year",
                "type",
                "catalog_id",
                "index",
                "file",
                "position",
                "duration",
                "viewed",
                "episode_progress"
        );
        JSONObject movie = source.optJSONObject("catalog_movie");
        if (movie != null) {
            result.put("catalog_movie", movie(movie));
        }
        JSONArray files = source.optJSONArray("files");
        JSONArray copiedFiles = new JSONArray();
        if (files != null) {
            // File lists are cut at the first 400 entries and non-object entries are dropped;
            // files is always written, empty when the source had none.
            for (int index = 0; index < Math.min(files.length(), 400); index++) {
                JSONObject file = files.optJSONObject(index);
                if (file != null) {
                    copiedFiles.put(fields(file, "id", "path", "length", "size"));
                }
            }
        }
        result.put("files", copiedFiles);
        return result;
    }

    static JSONObject favorite(JSONObject source) throws JSONException {
        // A source with a hash is treated as a library entry and trimmed by progress(); any other
        // is a catalog movie trimmed by movie().
        return new JSONObject()
                .put("kind", source.has("hash") ? "library" : "catalog")
                .put("item", source.has("hash") ? progress(source) : movie(source));
    }

    /**
     * Parse errors are swallowed, returning the rows gathered so far, which is an empty map when
     * the text is not a JSON array.
     */
    static LinkedHashMap<String, JSONObject> rows(String text) {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    String key = key(object);
                    if (!key.isEmpty()) {
                        JSONObject existing = result.get(key);
                        // On a duplicate key the row with the larger viewed wins and a tie goes to
                        // the later row (viewed 5 then 5 keeps the second); the key keeps the map
                        // position of its first appearance.
                        if (existing == null || object.optLong("viewed") >= existing.optLong("viewed")) {
                            result.put(key, object);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    static String array(Map<String, JSONObject> rows) {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows.values()) {
            array.put(row);
        }
        return array.toString();
    }

    /**
     * Sorts in place by descending rank: a favourite with a queued non-null value ranks
     * Long.MAX_VALUE, otherwise its remote revision, otherwise 0. E.g. queued A, remote B at
     * revision 7 and unknown C end up as A, B, C; the sort is stable, so equal ranks keep their
     * order.
     */
    static void newestFavoritesFirst(List<JSONObject> favorites, JSONObject state) {
        JSONObject remote = state.optJSONObject("remote");
        JSONObject queue = state.optJSONObject("queue");
        Map<String, Long> order = new HashMap<>();
        for (JSONObject favorite : favorites) {
            String recordKey = "favorite:" + key(favorite);
            JSONObject queued = queue == null ? null : queue.optJSONObject(recordKey);
            JSONObject known = remote == null ? null : remote.optJSONObject(recordKey);
            order.put(recordKey, queued != null && !queued.isNull("value")
                    ? Long.MAX_VALUE
                    : known == null ? 0L : known.optLong("revision"));
        }
        Collections.sort(favorites, (left, right) -> Long.compare(
                order.get("favorite:" + key(right)),
                order.get("favorite:" + key(left))
        ));
    }

    /**
     * Returns a sorted map string of favourite record keys to rank, so two states with the same
     * favourite ordering give equal strings. Remote records with a null value are left out, a
     * queued null value removes the remote entry, and a queued value ranks Long.MAX_VALUE,
     * matching newestFavoritesFirst.
     */
    static String favoriteOrderFingerprint(JSONObject state) {
        TreeMap<String, Long> order = new TreeMap<>();
        JSONObject remote = state.optJSONObject("remote");
        JSONObject queue = state.optJSONObject("queue");
        if (remote != null) {
            Iterator<String> keys = remote.keys();
            while (keys.hasNext()) {
                String recordKey = keys.next();
                JSONObject record = remote.optJSONObject(recordKey);
                if (recordKey.startsWith("favorite:") && record != null && !record.isNull("value")) {
                    order.put(recordKey, record.optLong("revision"));
                }
            }
        }
        if (queue != null) {
            Iterator<String> keys = queue.keys();
            while (keys.hasNext()) {
                String recordKey = keys.next();
                JSONObject record = queue.optJSONObject(recordKey);
                if (recordKey.startsWith("favorite:") && record != null) {
                    if (record.isNull("value")) {
                        order.remove(recordKey);
                    } else {
                        order.put(recordKey, Long.MAX_VALUE);
                    }
                }
            }
        }
        return order.toString();
    }

    /**
     * Any queued row with this key counts as present whatever its content; otherwise the remote
     * row must have favorite true. Both texts are parsed afresh on each call.
     */
    static boolean favoritePresent(String remote, String queue, String recordKey) {
        if (rows(queue).containsKey(recordKey)) {
            return true;
        }
        JSONObject row = rows(remote).get(recordKey);
        return row != null && row.optBoolean("favorite");
    }

    /**
     * Maps each favourite row key to a small field subset, taken from catalog_movie when present.
     * Queue rows are added after remote ones, so a queued row replaces the remote entry for the
     * same key, and queue rows need no favorite flag.
     */
    static String favoriteFingerprint(String remote, String queue) throws JSONException {
        TreeMap<String, String> result = new TreeMap<>();
        for (JSONObject movie : rows(remote).values()) {
            if (movie.optBoolean("favorite")) {
                JSONObject item = movie.optJSONObject("catalog_movie");
                result.put(
                        key(movie),
                        fields(item == null ? movie : item, "catalog_id", "title", "poster", "year", "type", "rating").toString()
                );
            }
        }
        for (JSONObject movie : rows(queue).values()) {
            result.put(
                    key(movie),
                    fields(movie, "catalog_id", "title", "poster", "year", "type", "rating").toString()
            );
        }
        return result.toString();
    }
}
