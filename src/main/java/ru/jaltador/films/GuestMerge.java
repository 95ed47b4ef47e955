/*
 * Merges a local and a remote JSON record stored under a key and compares JSON values
 * structurally. merge copies remote when there is no local record and keeps local for keys that
 * are not "progress:" keys. For progress keys it takes the record with the later viewed time and,
 * when both carry the same non-empty hash, adds episodes that only the older record has. same
 * compares nested objects and arrays deeply.
 */
package ru.jaltador.films;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GuestMerge {
    static JSONObject merge(String key, JSONObject local, JSONObject remote) throws JSONException {
        // remote must be non-null here and on the progress path; every branch returns a fresh
        // copy, so neither input is changed.
        if (local == null) return new JSONObject(remote.toString());
        if (!key.startsWith("progress:")) return new JSONObject(local.toString());

        // On equal viewed times the local record wins.
        boolean preferRemote = remote.optLong("viewed") > local.optLong("viewed");
        JSONObject merged = new JSONObject((preferRemote ? remote : local).toString());
        JSONObject older = preferRemote ? local : remote;
        if (merged.optString("hash").isEmpty() || !merged.optString("hash").equals(older.optString("hash"))) return merged;
        JSONObject target = merged.optJSONObject("episode_progress");
        JSONObject source = older.optJSONObject("episode_progress");
        if (source == null) return merged;
        if (target == null) merged.put("episode_progress", target = new JSONObject());
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String episode = keys.next();
            // Episodes already in the newer record are never overwritten: local {1} viewed at 100
            // and remote {2} viewed at 200 with the same hash give remote's record with episodes 1
            // and 2.
            if (!target.has(episode)) target.put(episode, source.get(episode));
        }
        return merged;
    }

    static boolean same(Object first, Object second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject left = (JSONObject) first;
            JSONObject right = (JSONObject) second;
            if (left.length() != right.length()) return false;
            Iterator<String> keys = left.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Object keys are matched by name, so key order does not matter, but array
                // elements are compared position by position.
                if (!right.has(key) || !same(left.opt(key), right.opt(key))) return false;
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray left = (JSONArray) first;
            JSONArray right = (JSONArray) second;
            if (left.length() != right.length()) return false;
            for (int index = 0; index < left.length(); index++) if (!same(left.opt(index), right.opt(index))) return false;
            return true;
        }
        // Leaf values use equals, so Integer 1 and Long 1 are not the same.
        return first.equals(second);
    }
}
