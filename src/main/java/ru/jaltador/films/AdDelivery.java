/*
 * Keeps a per-user advertising policy cached in preferences and delivers queued ad events through
 * AccountSync.advertising in the order they were queued. Storage is one preferences file per user.
 * enqueue appends on the single IO thread, while refresh and flush run on the single NETWORK
 * thread, so sends happen one at a time. QUEUE_LOCK guards each read-modify-write of the stored
 * queue. Each step rechecks that AccountSync.user still returns the same user, so work for a user
 * who has signed out stops instead of touching another account's store.
 */
package ru.jaltador.films;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdDelivery {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    private static final Object QUEUE_LOCK = new Object();
    /**
     * refreshedOwner and refreshedAt throttle refresh per user; they are read and written only
     * under the class lock.
     */
    private static String refreshedOwner = "";
    private static long refreshedAt;

    private static SharedPreferences store(Context context, String user) {
        return context.getSharedPreferences("ads-" + user, Context.MODE_PRIVATE);
    }

    static JSONObject cached(Context context) {
        String user = AccountSync.user(context);
        if (user.isEmpty()) return null;
        SharedPreferences values = store(context, user);
        // A policy stored more than 172,800,000 ms (48 hours) ago counts as absent, and a missing
        // or unparsable value also yields null.
        if (System.currentTimeMillis() - values.getLong("policyAt", 0) > 172_800_000L) return null;
        try { return new JSONObject(values.getString("policy", "")); } catch (Exception error) { return null; }
    }

    private static void cache(Context context, String user, JSONObject data) {
        // Writes only if the same user is still signed in, so a response that arrives after an
        // account switch is discarded; commit writes synchronously on the calling worker thread.
        if (user.equals(AccountSync.user(context))) store(context, user).edit().putString("policy", data.toString()).putLong("policyAt", System.currentTimeMillis()).commit();
    }

    static void refresh(Context context) {
        Context app = context.getApplicationContext();
        String user = AccountSync.user(app);
        if (user.isEmpty()) return;
        synchronized (AdDelivery.class) {
            long now = SystemClock.elapsedRealtime();
            // A second call for the same user within 30 seconds is dropped, while a different user
            // always passes.
            if (user.equals(refreshedOwner) && now - refreshedAt < 30_000) return;
            refreshedAt = now;
            refreshedOwner = user;
        }
        NETWORK.execute(() -> {
            try {
                // After the policy fetch, whether it succeeded or threw, the queue is flushed on
                // the same NETWORK thread.
                if (user.equals(AccountSync.user(app))) cache(app, user, AccountSync.advertising(app, "ad-policy", new JSONObject()));
            } catch (Exception ignored) {}
            flush(app, user);
        });
    }

    static void enqueue(Context context, String user, String route, JSONObject body) {
        Context app = context.getApplicationContext();
        // The body is serialised on the caller's thread, so later changes to the passed object do
        // not alter what gets queued.
        String payload = body.toString();
        IO.execute(() -> {
            if (!user.equals(AccountSync.user(app))) return;
            try {
                synchronized (QUEUE_LOCK) {
                    JSONArray queue = new JSONArray(store(app, user).getString("queue", "[]"));
                    queue.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("route", route)
                        .put("body", new JSONObject(payload)).put("created", System.currentTimeMillis()));
                    // Above 2048 entries, the oldest entry's launch or session id is taken and
                    // every entry sharing it is removed, so a whole launch goes at once; entries
                    // with no body or id all share the empty id and are removed together.
                    while (queue.length() > 2048) {
                        String target = id(queue.getJSONObject(0));
                        for (int index = queue.length() - 1; index >= 0; --index) if (target.equals(id(queue.getJSONObject(index)))) queue.remove(index);
                    }
                    save(app, user, queue);
                }
                // Delivery is handed to NETWORK so the IO thread never waits on a send.
                NETWORK.execute(() -> flush(app, user));
            } catch (Exception ignored) {}
        });
    }

    private static String id(JSONObject item) {
        JSONObject body = item.optJSONObject("body");
        // launch_id wins over session_id, and a missing body gives the empty id.
        return body == null ? "" : body.optString("launch_id", body.optString("session_id"));
    }

    private static void save(Context context, String user, JSONArray queue) {
        store(context, user).edit().putString("queue", queue.toString()).commit();
    }

    /**
     * Sends the head entry without holding the lock, then removes it only if it is still the head
     * with the same id, because enqueue may have trimmed it in between. Entries older than seven
     * days are removed without being sent. Any exception, including a failed send, ends the loop
     * and leaves the head in place for the next flush.
     */
    private static void flush(Context context, String user) {
        try {
            while (user.equals(AccountSync.user(context))) {
                JSONObject item;
                synchronized (QUEUE_LOCK) {
                    JSONArray queue = new JSONArray(store(context, user).getString("queue", "[]"));
                    if (queue.length() == 0) return;
                    item = queue.getJSONObject(0);
                }
                if (System.currentTimeMillis() - item.optLong("created") < 604_800_000L) {
                    JSONObject response = AccountSync.advertising(context, item.getString("route"), item.getJSONObject("body"));
                    JSONObject policy = response.optJSONObject("policy");
                    // A response that carries a policy refreshes the cached policy as a side
                    // effect.
                    if (policy != null) cache(context, user, policy);
                }
                synchronized (QUEUE_LOCK) {
                    JSONArray queue = new JSONArray(store(context, user).getString("queue", "[]"));
                    if (queue.length() > 0 && queue.getJSONObject(0).optString("id").equals(item.optString("id"))) {
                        queue.remove(0);
                        save(context, user, queue);
                    }
                }
            }
        } catch (Exception ignored) {}
    }
}
