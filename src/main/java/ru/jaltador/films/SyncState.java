/*
 * Merges a sync server response into a local state holding a queue of pending records, a remote
 * map of known records and a cursor, and reports whether the queue has something small enough to
 * send. accept() applies acks first, which may drop or rebase queued records, then changes, then
 * advances the cursor. In both steps a remote record is replaced only by one with an equal or
 * higher revision.
 */
package ru.jaltador.films;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncState {

    /**
     * Gets or creates a child object, so accept() can write into queue and remote even on a fresh
     * state.
     */
    static JSONObject object(JSONObject parent, String name) throws JSONException {
        JSONObject result = parent.optJSONObject(name);
        if (result == null) {
            result = new JSONObject();
            parent.put(name, result);
        }
        return result;
    }

    static void accept(JSONObject state, JSONObject body) throws JSONException {
        JSONObject queue = object(state, "queue");
        JSONObject remote = object(state, "remote");
        JSONArray acknowledgements = body.optJSONArray("acks");
        if (acknowledgements != null) {
            for (int index = 0; index < acknowledgements.length(); index++) {
                JSONObject acknowledgement = acknowledgements.getJSONObject(index);
                JSONObject applied = acknowledgement.getJSONObject("record");
                String key = applied.getString("key");
                JSONObject queued = queue.optJSONObject(key);
                JSONObject current = remote.optJSONObject(key);
                if (current == null || current.optLong("revision") <= applied.optLong("revision")) {
                    remote.put(key, applied);
                }
                // An ack carrying the queued record's own id clears it. An applied ack for another
                // change raises the queued base to at least that revision (base 3, revision 5
                // gives 5). Any other status drops the queued record when the acked revision is
                // past its base.
                if (queued != null) {
                    if (acknowledgement.getString("id").equals(queued.optString("id"))) {
                        queue.remove(key);
                    } else if ("applied".equals(acknowledgement.optString("status"))) {
                        queued.put("base", Math.max(queued.optLong("base"), applied.getLong("revision")));
                    } else if (queued.optLong("base") < applied.optLong("revision")) {
                        queue.remove(key);
                    }
                }
            }
        }
        JSONArray changes = body.optJSONArray("changes");
        if (changes != null) {
            for (int index = 0; index < changes.length(); index++) {
                JSONObject remoteRecord = changes.getJSONObject(index);
                JSONObject current = remote.optJSONObject(remoteRecord.getString("key"));
                if (current == null || current.optLong("revision") <= remoteRecord.getLong("revision")) {
                    remote.put(remoteRecord.getString("key"), remoteRecord);
                }
            }
        }
        // The cursor never moves backwards; a body without cursor reads as 0 and leaves a
        // non-negative cursor unchanged.
        state.put("cursor", Math.max(state.optLong("cursor"), body.optLong("cursor")));
    }

    static boolean actionable(JSONObject state) {
        JSONObject queue = state.optJSONObject("queue");
        if (queue == null) return false;
        Iterator<String> keys = queue.keys();
        while (keys.hasNext()) {
            try {
                JSONObject record = queue.getJSONObject(keys.next());
                // Records over 100,000 UTF-8 bytes don't count and unreadable entries are skipped,
                // so a queue of only oversize records reports false.
                if (record.toString().getBytes("UTF-8").length <= 100_000) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
