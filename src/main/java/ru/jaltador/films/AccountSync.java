/*
 * Keeps the account session in the "account" preferences and runs each backend request for it on
 * one background thread, answering callers on the main thread. Sign-in reads the signed-out
 * records from the library and catalog-favourite stores before it stores the session, then syncs
 * so those records join the account's. A sync turns the current stores into keyed records and
 * queues those that differ from the account's known state. It then posts the queue with a cursor
 * and writes the account's changes back into the stores under Library.STORAGE_LOCK. A
 * package-local broadcast reports session ends and store changes, and a timer kicks a sync every
 * minute while any activity is visible.
 */
package ru.jaltador.films;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account: sign-in against the backend (films.example), the session, favourites and watch
 * history synced through SyncState/SyncPayload/GuestMerge, devices, remote-control and ad routes.
 * Callbacks come on the main thread.
 */
final class AccountSync {
    private AccountSync() {}

    /**
     * Sent by broadcast() when the session is dropped, after each sign-in, and after any sync that
     * wrote to the stores.
     */
    private static final String ACTION = "ru.jaltador.films.ACCOUNT_SYNC";
    /**
     * Every route is appended to this prefix, so "login", "sync" and "remote/" + route all resolve
     * under one account path.
     */
    private static final String ORIGIN = "https://films.example/api/account/";
    /**
     * Interval between periodic kicks while at least one activity is visible.
     */
    private static final long PERIOD_MS = 60_000;
    /**
     * One thread for sign-in, sign-out and sync, so a sync never runs against a session that is
     * being replaced and two syncs never interleave.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Callbacks, the periodic timer and every result posted by the IO tasks run on the main
     * looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set by a kick and cleared when its task starts on IO. Kicks in between return early, so a
     * burst of kicks adds one sync instead of one per kick.
     */
    private static final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Visible activities as counted by visible(); the periodic runnable stops re-posting itself
     * once this reaches zero.
     */
    private static int visibleCount;
    /**
     * Application context of the last activity passed to visible(), so the timer holds no
     * activity.
     */
    private static Context periodicContext;
    /**
     * Each run kicks a sync and re-posts itself one period later. Returning without re-posting is
     * the only way the chain ends, besides removeCallbacks in visible().
     */
    private static final Runnable periodic = new Runnable() {
        @Override public void run() {
            if (visibleCount <= 0 || periodicContext == null) return;
            kick(periodicContext);
            MAIN.postDelayed(this, PERIOD_MS);
        }
    };

    /** The session lives apart from the per-account stores, which are named after it. */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * An empty id means signed out; signedIn() and sync() both rely on that.
     */
    static String user(Context context) { return prefs(context).getString("user", ""); }
    static boolean signedIn(Context context) { return !user(context).isEmpty(); }
    static String email(Context context) { return prefs(context).getString("email", ""); }
    static String status(Context context) { return prefs(context).getString("status", "Ещё не синхронизировано"); }
    /**
     * The privileged flag counts only while a session exists, and clear() removes it with the
     * session.
     */
    static boolean canRebuildCatalog(Context context) { return signedIn(context) && prefs(context).getBoolean("privileged", false); }

    /** This installation's id, kept across sign-outs: the backend knows a device by it. */
    private static synchronized String device(Context context) {
        // Synchronized so two first callers cannot each create and store a different id. commit()
        // writes before returning, so the id is stored before login sends it.
        String id = prefs(context).getString("device", "");
        if (id.isEmpty()) prefs(context).edit().putString("device", id = UUID.randomUUID().toString()).commit();
        return id;
    }

    /** An error whose message is shown to the user as it is. */
    private static final class Failure extends IOException { Failure(String message) { super(message); } }

    private static String message(Exception error) {
        // Failure carries text from the server or from call(). Any other exception, such as a
        // network or JSON error, is shown as the generic no-connection message.
        return error instanceof Failure ? error.getMessage() : "Нет связи с сервером. Проверьте подключение и попробуйте снова.";
    }

    /**
     * POSTs JSON to the backend with the session's Bearer token. A 401 for the current session
     * means the server dropped it (signed out elsewhere, device removed): it is dropped here too.
     */
    private static JSONObject call(Context context, String route, JSONObject body) throws Exception {
        // The token is read once, so the 401 check below can tell whether this same session is
        // still stored.
        String token = prefs(context).getString("token", "");
        Request.Builder request = new Request.Builder().url(ORIGIN + route)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()));
        // Without a token, for example during login, the request goes out with no Authorization
        // header.
        if (!token.isEmpty()) request.header("Authorization", "Bearer " + token);
        try (Response response = Net.accountClient(context).newCall(request.build()).execute()) {
            // The body is read before the status is checked, so a server's "error" text can be
            // shown for a failed request.
            String text = response.body() == null ? "" : response.body().string();
            JSONObject data;
            // An empty or non-JSON body becomes an empty object, so optString and the error path
            // below still work.
            try { data = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text); }
            catch (JSONException error) { data = new JSONObject(); }
            // The session is dropped only when the token that got the 401 is still the stored one.
            // A late 401 from a replaced session leaves a newer sign-in alone. A 401 sent without
            // a token, such as a rejected password, falls through to the generic error below.
            if (response.code() == 401 && !token.isEmpty() && token.equals(prefs(context).getString("token", ""))) {
                clear(context);
                throw new Failure("Сеанс завершён. Войдите снова.");
            }
            // The message is the server's "error" field if present. Otherwise it is the default
            // text followed by the code, for example 500.
            if (!response.isSuccessful()) throw new Failure(data.optString("error", "Сервер ответил ошибкой " + response.code()));
            return data;
        }
    }

    /** Ends the session locally; the email stays for the sign-in form. */
    private static void clear(Context context) {
        // commit() is synchronous, so receivers of the broadcast already read a signed-out state.
        // The device id is kept.
        prefs(context).edit().remove("user").remove("token").remove("privileged").remove("status").commit();
        broadcast(context);
    }

    private static void broadcast(Context context) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()));
    }

    static void login(Context context, String email, String password, boolean register, Consumer<String> done) {
        // The application context is used so the queued task keeps no activity alive.
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            String error = null;
            try {
                // The request carries the credentials, this installation's id, a
                // manufacturer-and-model name, the tv or phone platform and GuestHistory's
                // existing credential.
                JSONObject body = new JSONObject().put("email", email).put("password", password).put("register", register)
                        .put("device_id", device(app)).put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("platform", Ui.isTv(app) ? "android_tv" : "android")
                        .put("guest_credential", GuestHistory.existingCredential(app));
                // The answer must hold a "user" object and a "token". getJSONObject and getString
                // throw without them, and that surfaces as the generic message.
                JSONObject data = call(app, "login", body);
                JSONObject account = data.getJSONObject("user");
                Map<String, Object> guest;
                // The guest's records are read while still signed out (Profiles.store then names
                // the guest's stores), then joined with the account's by the first sync.
                synchronized (Library.STORAGE_LOCK) {
                    // Reading the guest records and switching the user happen under the store
                    // lock, so no other store writer runs between them. Switching the user changes
                    // which stores Profiles.store names.
                    guest = records(app);
                    prefs(app).edit().putString("user", account.getString("id")).putString("email", account.optString("email", email))
                            .putString("token", data.getString("token")).putBoolean("privileged", account.optBoolean("privileged")).commit();
                }
                // A failed first sync does not fail sign-in. The session is already stored, and
                // sync() has written the error into the status.
                try { sync(app, guest); } catch (Exception ignored) {}
                // Broadcast after every successful sign-in, whether or not the sync changed any
                // store.
                broadcast(app);
            } catch (Exception failure) {
                error = message(failure);
            }
            // A copy the lambda can capture; null tells the caller the sign-in succeeded.
            String result = error;
            MAIN.post(() -> done.accept(result));
        });
    }

    static void logout(Context context, Consumer<Object> done) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            // The server call's failure is ignored, so logging out always ends the local session.
            try { call(app, "logout", new JSONObject()); } catch (Exception ignored) {}
            // call() may already have cleared the session on a 401, and the check avoids a second
            // clear and broadcast.
            if (signedIn(app)) clear(app);
            MAIN.post(() -> done.accept(null));
        });
    }

    /** Checks the session with the server; one it rejects is signed out by call(). */
    static void validateSession(Activity activity, Consumer<Object> done) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            try {
                // Refreshes the email and privilege from the server's view of the session, then
                // schedules a sync.
                JSONObject account = call(app, "session", new JSONObject()).getJSONObject("user");
                prefs(app).edit().putString("email", account.optString("email", email(app)))
                        .putBoolean("privileged", account.optBoolean("privileged")).apply();
                kick(app);
            } catch (Exception ignored) {}
            MAIN.post(() -> done.accept(null));
        });
    }

    /** Schedules one sync; kicks while one is already waiting fold into it. Never blocks. */
    static void kick(Context context) {
        Context app = context.getApplicationContext();
        // Signed-out kicks go to GuestHistory instead of the account sync.
        if (!signedIn(app)) { GuestHistory.kick(app); return; }
        if (!pending.compareAndSet(false, true)) return;
        IO.execute(() -> {
            // Cleared before the sync runs, so a kick that arrives during this sync schedules one
            // more, which picks up the edits made meanwhile.
            pending.set(false);
            try { sync(app, null); } catch (Exception ignored) {}
        });
    }

    static void visible(Activity activity, boolean visible) {
        periodicContext = activity.getApplicationContext();
        // The count never drops below zero, so an extra hide cannot leave it negative. With two
        // activities visible and one hidden, the count goes from 2 to 1 and the timer keeps
        // running.
        visibleCount = Math.max(0, visibleCount + (visible ? 1 : -1));
        // Removing before posting keeps a single timer pending, and each call restarts the full
        // minute.
        MAIN.removeCallbacks(periodic);
        if (visibleCount > 0) MAIN.postDelayed(periodic, PERIOD_MS);
    }

    static void beforeResume(Activity activity, Runnable then) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            // Runs behind any sign-in or sync already queued on IO. A failure does not stop
            // `then`, and when signed out sync() returns at once.
            try { sync(app, null); } catch (Exception ignored) {}
            MAIN.post(then);
        });
    }

    private static SharedPreferences syncStore(Context context, String user) {
        // Each account's cursor, queue and known remote records live in a store named after its
        // id, so accounts never share them.
        return context.getSharedPreferences("account-sync-" + user, Context.MODE_PRIVATE);
    }

    private static JSONObject state(Context context) {
        String user = user(context);
        // A missing or corrupt state becomes an empty object, whose cursor reads as 0 through
        // optLong.
        try { return new JSONObject(syncStore(context, user).getString("state", "{}")); }
        catch (JSONException error) { return new JSONObject(); }
    }

    static void orderFavorites(Context context, List<JSONObject> rows) {
        // Ordering and fingerprint use the current user's saved sync state.
        SyncPayload.newestFavoritesFirst(rows, state(context));
    }

    static String favoriteOrderFingerprint(Context context) {
        return SyncPayload.favoriteOrderFingerprint(state(context));
    }

    /**
     * The sync records of the current stores: "progress:"+key for every viewed library item and
     * "favorite:"+key for library favourites, then catalog favourites (library entries win).
     */
    private static Map<String, Object> records(Context context) throws JSONException {
        Map<String, Object> records = new LinkedHashMap<>();
        JSONArray items = new Library(context).all();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String key = item == null ? "" : SyncPayload.key(item);
            if (key.isEmpty()) continue;
            // One library item can yield both a progress record and a favorite record; items
            // without a key yield none.
            if (item.optLong("viewed") > 0) records.put("progress:" + key, SyncPayload.progress(item));
            if (item.optBoolean("favorite")) records.put("favorite:" + key, SyncPayload.favorite(item));
        }
        JSONArray catalog = new JSONArray(Profiles.store(context, "catalog-favorites").getString("items", "[]"));
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            String key = item == null ? "" : SyncPayload.key(item);
            // putIfAbsent lets a library favourite win over a catalog favourite with the same key.
            if (!key.isEmpty()) records.putIfAbsent("favorite:" + key, SyncPayload.favorite(item));
        }
        return records;
    }

    private static Object value(JSONObject record) {
        // A missing record, a missing value and a JSON null value all read as null, which stands
        // for deleted.
        return record == null || record.isNull("value") ? null : record.opt("value");
    }

    /** Queues every local record that differs from the account's, deletions included. */
    private static void queueChanges(JSONObject state, Map<String, Object> local) throws JSONException {
        // queue and remote are changed in place inside state, so the caller must persist state
        // afterwards.
        JSONObject queue = SyncState.object(state, "queue"), remote = SyncState.object(state, "remote");
        // A copy, so adding deletion entries leaves the caller's map unchanged.
        Map<String, Object> wanted = new LinkedHashMap<>(local);
        // A known or queued record that is gone locally is wanted deleted.
        for (JSONObject source : new JSONObject[]{remote, queue})
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) wanted.putIfAbsent(keys.next(), null);
        for (Map.Entry<String, Object> entry : wanted.entrySet()) {
            String key = entry.getKey();
            JSONObject known = remote.optJSONObject(key), queued = queue.optJSONObject(key);
            // When the local value already matches the account's, nothing needs sending and any
            // stale queued entry is dropped.
            if (GuestMerge.same(entry.getValue(), value(known))) { queue.remove(key); continue; }
            // An identical queued change is kept as is, with its id and base.
            if (queued != null && GuestMerge.same(entry.getValue(), value(queued))) continue;
            // Each new value gets a fresh id. base is the revision the change builds on: a queued
            // entry's base is kept, otherwise the known revision is used, or 0 for a record the
            // account lacks. For example, at remote revision 5, a first edit is queued on base 5,
            // and a second edit before the push gets a new id but still base 5.
            queue.put(key, new JSONObject().put("key", key).put("id", UUID.randomUUID().toString())
                    .put("base", queued != null ? queued.optLong("base") : known == null ? 0 : known.optLong("revision"))
                    .put("value", entry.getValue() == null ? JSONObject.NULL : entry.getValue()));
        }
    }

    /**
     * Pushes the queued records and pulls the account's changes since the cursor, then writes the
     * changes into the library and catalog-favorites stores. A change is skipped when the user
     * edited that record locally while the request ran: it is queued instead. guest (at sign-in)
     * holds the records made while signed out; they join the account's through GuestMerge.
     */
    private static void sync(Context app, Map<String, Object> guest) throws Exception {
        String user = user(app);
        if (user.isEmpty()) return;
        // apply() writes the in-progress status in the background.
        prefs(app).edit().putString("status", "Синхронизация…").apply();
        boolean changed = false;
        try {
            // At most four push-and-pull rounds run, and the loop ends earlier once
            // SyncState.actionable reports nothing left to do.
            for (int round = 0; round < 4; round++) {
                JSONObject state;
                Map<String, Object> sent;
                JSONArray outgoing = new JSONArray();
                synchronized (Library.STORAGE_LOCK) {
                    // If the user signed out or switched during the sync, it stops without
                    // touching another account's state.
                    if (!user.equals(user(app))) return;
                    state = state(app);
                    sent = records(app);
                    queueChanges(state, sent);
                    // The queue is saved before the network call, so queued changes outlive a
                    // failed request.
                    syncStore(app, user).edit().putString("state", state.toString()).commit();
                    JSONObject queue = SyncState.object(state, "queue");
                    for (Iterator<String> keys = queue.keys(); keys.hasNext(); ) {
                        JSONObject record = queue.getJSONObject(keys.next());
                        // Records larger than 100000 UTF-8 bytes are left out of this request but
                        // stay in the queue.
                        if (record.toString().getBytes("UTF-8").length <= 100_000) outgoing.put(record);
                    }
                }
                // The request runs outside the lock, so store writes elsewhere are not blocked
                // while it waits.
                JSONObject body = call(app, "sync", new JSONObject().put("cursor", state.optLong("cursor")).put("records", outgoing));
                synchronized (Library.STORAGE_LOCK) {
                    if (!user.equals(user(app))) return;
                    // A deep copy of the remote records taken before accept(), so the revisions
                    // can be compared afterwards.
                    JSONObject before = new JSONObject(SyncState.object(state, "remote").toString());
                    SyncState.accept(state, body);
                    JSONObject remote = state.getJSONObject("remote"), queue = state.getJSONObject("queue");
                    Map<String, Object> now = records(app);
                    for (Iterator<String> keys = remote.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONObject record = remote.getJSONObject(key), old = before.optJSONObject(key);
                        // A change is skipped when its revision is unchanged or its key is still
                        // queued. It is also skipped when the store changed since `sent` was read,
                        // since the queueChanges call below queues that edit. Nothing is written
                        // when the store already holds the account value.
                        if (old != null && old.optLong("revision") == record.optLong("revision") || queue.has(key)
                                || !GuestMerge.same(now.get(key), sent.get(key)) || GuestMerge.same(now.get(key), value(record))) continue;
                        apply(app, key, value(record));
                        changed = true;
                    }
                    // Only the first round has guest records. A guest value is used as is when the
                    // account has none, otherwise GuestMerge.merge combines them.
                    if (guest != null) {
                        for (Map.Entry<String, Object> entry : guest.entrySet()) {
                            String key = entry.getKey();
                            Object account = value(remote.optJSONObject(key));
                            Object merged = account == null ? entry.getValue()
                                    : GuestMerge.merge(key, (JSONObject) entry.getValue(), (JSONObject) account);
                            // The records are re-read for each key because apply() changes the
                            // stores.
                            if (GuestMerge.same(merged, records(app).get(key))) continue;
                            apply(app, key, merged);
                            changed = true;
                        }
                        // Cleared so later rounds do not merge again.
                        guest = null;
                    }
                    // Requeues from the stores as they are now, so guest merges and edits made
                    // during the request are sent in the next round.
                    queueChanges(state, records(app));
                    syncStore(app, user).edit().putString("state", state.toString()).commit();
                }
                if (!SyncState.actionable(state)) break;
            }
            // The time of day is formatted as HH:mm with Locale.ROOT.
            prefs(app).edit().putString("status", "Синхронизировано в "
                    + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date())).apply();
        } catch (Exception error) {
            // The error status is written only while still signed in; a 401 has already cleared
            // the session and its status. The error is rethrown, and every caller here ignores it.
            if (signedIn(app)) prefs(app).edit().putString("status", "Не удалось синхронизировать: " + message(error)).apply();
            throw error;
        } finally {
            // In the finally block, so receivers hear of store writes even when a later round
            // fails.
            if (changed) broadcast(app);
        }
    }

    /** Writes one record of the account (null: deleted) into the stores it came from. */
    private static void apply(Context app, String key, Object value) throws JSONException {
        SharedPreferences library = Profiles.store(app, "library"), favorites = Profiles.store(app, "catalog-favorites");
        JSONArray items = new JSONArray(library.getString("items", "[]")), catalog = new JSONArray(favorites.getString("items", "[]"));
        // The id is the text after the first colon: "favorite:abc" gives "abc".
        String id = key.substring(key.indexOf(':') + 1);
        JSONObject item = null, record = value instanceof JSONObject ? (JSONObject) value : null;
        int at = -1;
        // Finds the first library item with that key; `at` keeps its index for removal.
        for (int i = 0; i < items.length() && item == null; i++)
            if (items.optJSONObject(i) != null && id.equals(SyncPayload.key(items.optJSONObject(i)))) item = items.optJSONObject(at = i);
        if (key.startsWith("progress:")) {
            if (record == null && item != null) {
                // When progress is deleted, a favourite item keeps its entry and loses "viewed";
                // any other item is removed.
                if (item.optBoolean("favorite")) item.remove("viewed"); else items.remove(at);
            } else if (record != null) {
                // An item the library lacks is appended as a new entry.
                if (item == null) items.put(item = new JSONObject());
                // The synced fields are replaced as a whole; fields that never sync stay.
                for (Iterator<String> keys = SyncPayload.progress(item).keys(); keys.hasNext(); ) item.remove(keys.next());
                for (Iterator<String> keys = record.keys(); keys.hasNext(); ) { String name = keys.next(); item.put(name, record.get(name)); }
            }
        } else if (key.startsWith("favorite:")) {
            JSONObject payload = record == null ? null : record.optJSONObject("item");
            // A favourite of kind "library" lives in the library: the item is created from a copy
            // of the payload if absent, then marked favourite.
            if (payload != null && "library".equals(record.optString("kind"))) {
                if (item == null) items.put(item = new JSONObject(payload.toString()));
                item.put("favorite", true);
            } else if (payload != null) {
                boolean present = false;
                for (int i = 0; i < catalog.length(); i++)
                    present |= catalog.optJSONObject(i) != null && id.equals(SyncPayload.key(catalog.optJSONObject(i)));
                // Other favourites go to the catalog store and are put first when absent, so the
                // newest comes first. An entry already present is left unchanged.
                if (!present) {
                    JSONArray next = new JSONArray().put(payload);
                    for (int i = 0; i < catalog.length(); i++) next.put(catalog.get(i));
                    catalog = next;
                }
            } else {
                // A favourite with no item payload, including a deletion, unmarks the library item
                // and drops every catalog entry with that key.
                if (item != null) item.put("favorite", false);
                JSONArray next = new JSONArray();
                for (int i = 0; i < catalog.length(); i++)
                    if (catalog.optJSONObject(i) == null || !id.equals(SyncPayload.key(catalog.optJSONObject(i)))) next.put(catalog.get(i));
                catalog = next;
            }
        }
        // Both stores are rewritten on every call, even when one of them did not change.
        library.edit().putString("items", items.toString()).apply();
        favorites.edit().putString("items", catalog.toString()).apply();
    }

    /** Runs a backend request on the account thread and answers on the main thread. */
    private static void request(Context context, String route, JSONObject body, BiConsumer<JSONObject, String> done) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            JSONObject data = null;
            String error = null;
            try { data = call(app, route, body); } catch (Exception failure) { error = message(failure); }
            JSONObject result = data;
            String text = error;
            // Exactly one of the two is non-null: the data on success, the user-facing message on
            // failure.
            MAIN.post(() -> done.accept(result, text));
        });
    }

    static void devices(Context context, String removeId, BiConsumer<JSONObject, String> done) {
        JSONObject body = new JSONObject();
        // The "remove" field is sent only when an id is given; without it the body is empty.
        try { if (removeId != null) body.put("remove", removeId); } catch (JSONException ignored) {}
        request(context, "devices", body, done);
    }

    static void remoteManage(Context context, JSONObject body, BiConsumer<JSONObject, String> done) {
        request(context, "remote-manage", body, done);
    }

    static void rebuildCatalog(Context context, Consumer<String> done) {
        // done receives the error, or else the server's "message", which is empty when the answer
        // has none.
        request(context, "catalog/rebuild", new JSONObject(), (data, error) -> done.accept(error != null ? error : data.optString("message")));
    }

    static void analyzeReel(Context context, String reel, BiConsumer<JSONObject, String> done) {
        JSONObject body = new JSONObject();
        try { body.put("url", reel); } catch (JSONException ignored) {}
        request(context, "reel", body, done);
    }

    /**
     * The backend adds the favourite record to the account; the sync that follows brings it into
     * this device's stores before the answer.
     */
    static void addImportedFavorite(Context context, JSONObject movie, BiConsumer<String, String> done) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            String action = null, error = null;
            try {
                // The key is built the same way records() builds favourite keys, so the next sync
                // sees the same record.
                JSONObject body = new JSONObject().put("movie", movie).put("key", "favorite:" + SyncPayload.key(movie))
                        .put("value", SyncPayload.favorite(movie));
                // When the answer has no "action", "added" is reported.
                action = call(app, "favorite/import", body).optString("action", "added");
                // The follow-up sync's failure is not reported; the import's action is still
                // returned.
                try { sync(app, null); } catch (Exception ignored) {}
            } catch (Exception failure) {
                error = message(failure);
            }
            String result = action, text = error;
            MAIN.post(() -> done.accept(result, text));
        });
    }

    static JSONObject remote(Context context, String route, JSONObject body) throws Exception {
        // Runs on the caller's thread instead of IO and throws call()'s errors; routes get the
        // "remote/" prefix.
        return call(context.getApplicationContext(), "remote/" + route, body);
    }

    static JSONObject advertising(Context context, String route, JSONObject body) throws Exception {
        // The route is used as is under the account prefix.
        return call(context.getApplicationContext(), route, body);
    }
}
