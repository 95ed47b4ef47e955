/*
 * Keeps the user's library of watched and favourite titles as one JSON array string in a profile
 * store, and serialises all access through the static STORAGE_LOCK, which GuestHistory also holds
 * while taking its snapshot. all parses the array, orders it newest-viewed first, drops duplicates
 * and writes the cleaned array back when it has shrunk. find, save, remove, progress and favorite
 * are all built on all, so every change starts from the deduplicated list. save puts the new
 * record first and drops the records it replaces; remove and favorite also start an account sync
 * if the same user is still signed in.
 */
package ru.jaltador.films;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Library {
    static final Object STORAGE_LOCK = new Object();

    private final SharedPreferences prefs;
    private final Context context;
    /**
     * The signed-in user when this instance was made; compared later so a sync is not started
     * after the user has changed.
     */
    private final String account;

    public Library(Context context) {
        this.context = context.getApplicationContext();
        account = AccountSync.user(context);
        prefs = Profiles.store(context, "library");
    }

    /**
     * Holds both the instance lock and the static lock; Java locks are reentrant, so the methods
     * below can call each other while holding them.
     */
    public synchronized JSONArray all() {
        synchronized (STORAGE_LOCK) {
            try {
                JSONArray old = new JSONArray(prefs.getString("items", "[]"));
                JSONArray result = new JSONArray();
                ArrayList<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < old.length(); i++) if (old.optJSONObject(i) != null) items.add(old.optJSONObject(i));
                items.sort((a, b) -> Long.compare(b.optLong("viewed"), a.optLong("viewed")));
                HashSet<String> seen = new HashSet<>();
                for (JSONObject item : items) {
                    // Viewed records are deduplicated by catalog identity and unviewed ones by
                    // hash; after sorting, the first and newest record for each key wins.
                    String key = item.optLong("viewed") > 0 ? identity(item) : "pending:" + item.optString("hash");
                    if (seen.add(key)) result.put(item);
                }
                // Only a change in count is written back, so a list that only needed reordering
                // stays as stored and is sorted again on each read.
                if (result.length() != old.length()) {
                    prefs.edit().putString("items", result.toString()).apply();
                }
                return result;
            } catch (Exception ignored) {
                // A parse failure gives an empty list and leaves the stored text as it is.
                return new JSONArray();
            }
        }
    }

    public synchronized JSONObject find(String hash) {
        synchronized (STORAGE_LOCK) {
            JSONArray items = all();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && hash.equals(item.optString("hash"))) return item;
            }
            // Returns an empty object, never null, when the hash is missing; callers test length()
            // == 0. The item comes from a fresh parse, so changes to it reach storage only through
            // save.
            return new JSONObject();
        }
    }

    static String identity(JSONObject item) {
        JSONObject movie = item.optJSONObject("catalog_movie");
        return BrowseRules.movieKey(
                movie == null ? item.optString("catalog_id") : movie.optString("catalog_id"),
                item.optString("hash")
        );
    }

    public synchronized void save(JSONObject item) {
        synchronized (STORAGE_LOCK) {
            JSONArray old = all();
            JSONArray next = new JSONArray();
            next.put(item);
            for (int i = 0; i < old.length(); i++) {
                JSONObject existing = old.optJSONObject(i);
                // The new record always goes first, and each older record stays unless
                // BrowseRules.supersedes says the new one replaces it.
                if (existing != null && !BrowseRules.supersedes(item.optString("hash"), existing.optString("hash"), identity(item), identity(existing), item.optLong("viewed") > 0)) {
                    next.put(existing);
                } else if (existing != null && existing.optBoolean("favorite") && !item.has("favorite")) {
                    // A replaced record's favourite flag moves to the new item unless the item
                    // sets the flag itself; the item is changed in place, so the caller sees it
                    // and the array written below includes it.
                    try { item.put("favorite", true); } catch (Exception ignored) {}
                }
            }
            // apply writes asynchronously; later reads in this process see the new value at once.
            prefs.edit().putString("items", next.toString()).apply();
        }
    }

    public synchronized void remove(String hash) {
        synchronized (STORAGE_LOCK) {
            JSONArray next = new JSONArray();
            JSONArray old = all();
            for (int i = 0; i < old.length(); i++) if (!hash.equals(old.optJSONObject(i).optString("hash"))) next.put(old.optJSONObject(i));
            prefs.edit().putString("items", next.toString()).apply();
            if (account.equals(AccountSync.user(context))) AccountSync.kick(context);
        }
    }

    public synchronized void progress(String hash, int index, long position, long duration, String file) {
        synchronized (STORAGE_LOCK) {
            try {
                JSONObject item = find(hash);
                if (item.length() == 0) return;
                JSONObject progress = item.optJSONObject("episode_progress");
                JSONObject saved = progress == null ? null : progress.optJSONObject(String.valueOf(index));
                // Duration falls back first to the episode's saved duration, then, when this is
                // the item's current episode, to the item's duration: a call with 0 for episode 3
                // saved at 1,500,000 stores 1,500,000.
                long resolvedDuration = duration > 0 ? duration : (saved == null ? duration : saved.optLong("duration"));
                if (resolvedDuration <= 0 && item.optInt("index", -1) == index) resolvedDuration = item.optLong("duration");
                item.put("index", index);
                item.put("position", position);
                item.put("duration", resolvedDuration);
                item.put("file", file);
                item.put("viewed", System.currentTimeMillis());
                progress = item.optJSONObject("episode_progress");
                if (progress == null) progress = new JSONObject();
                JSONObject value = new JSONObject();
                value.put("position", position);
                value.put("duration", resolvedDuration);
                // Watched at 90 percent: 2,700,000 of 3,000,000 counts, and an unknown duration of
                // 0 never does.
                value.put("watched", resolvedDuration > 0 && position >= resolvedDuration * 0.9);
                progress.put(String.valueOf(index), value);
                item.put("episode_progress", progress);
                // Progress is saved without starting an account sync, unlike remove and favorite.
                save(item);
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void favorite(String hash) {
        synchronized (STORAGE_LOCK) {
            try {
                JSONObject item = find(hash);
                if (item.length() == 0) return;
                // Toggles the flag; a record with no flag becomes a favourite.
                item.put("favorite", !item.optBoolean("favorite"));
                save(item);
                if (account.equals(AccountSync.user(context))) {
                    AccountSync.kick(context);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
