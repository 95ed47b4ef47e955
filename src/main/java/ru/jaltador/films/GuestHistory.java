/*
 * Sends a snapshot of a signed-out user's watch history and favourites to a server on a background
 * thread, but only while AccountSync reports no signed-in user. kick hands upload to one shared
 * single-thread executor, and the busy flag drops any kick that arrives while an upload is
 * pending. upload reads Library records under the shared storage lock, skips sending when the
 * snapshot equals the last one the server accepted, and sends a random bearer credential stored in
 * preferences along with an increasing revision number. All exceptions are swallowed.
 */
package ru.jaltador.films;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuestHistory {
    private static final int LIMIT = 100;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static volatile String lastPayload;

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("guest-history-sync", Context.MODE_PRIVATE);
    }

    static String existingCredential(Context context) {
        return state(context).getString("credential", "");
    }

    static void kick(Context source) {
        Context context = source.getApplicationContext();
        // A kick made while another upload is pending is dropped, not queued, so changes made
        // during an upload go out only with a later kick.
        if (!AccountSync.user(context).isEmpty() || !busy.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try {
                upload(context);
            } catch (Exception ignored) {
            } finally {
                busy.set(false);
            }
        });
    }

    private static String credential() {
        byte[] bytes = new byte[32];
        // Produces 64 lowercase hex characters, two per byte; the 15 masks undo sign extension, so
        // byte 0xA3 (-93) gives 'a' then '3'.
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder(64);
        for (byte b : bytes) {
            value.append(Character.forDigit((b >> 4) & 15, 16));
            value.append(Character.forDigit(b & 15, 16));
        }
        return value.toString();
    }

    private static void upload(Context context) throws Exception {
        SharedPreferences state = state(context);
        String credential = state.getString("credential", "");
        JSONObject payload;
        synchronized (Library.STORAGE_LOCK) {
            // Checked again under the lock because a user may have signed in between kick and this
            // point.
            if (!AccountSync.user(context).isEmpty()) return;
            payload = snapshot(context);
        }
        String comparable = payload.toString();
        // The text is compared without the revision field, which is added only after this copy is
        // taken, so an unchanged library is not sent twice in one process.
        if (comparable.equals(lastPayload)) return;
        if (credential.isEmpty()) {
            credential = credential();
            // commit writes synchronously; if the credential cannot be stored, nothing is sent, so
            // the server never sees a credential the app cannot reuse.
            if (!state.edit().putString("credential", credential).commit()) return;
        }
        long revision = state.getLong("revision", 0L) + 1L;
        // The revision is stored before sending, so a failed request still uses up its number and
        // the next attempt sends a higher one.
        if (!state.edit().putLong("revision", revision).commit()) return;
        Request request = new Request.Builder().url("https://films.example/api/guest/history")
                .header("Authorization", "Bearer " + credential)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        payload.put("revision", revision).toString())).build();
        try (Response response = Net.accountClient(context).newCall(request).execute()) {
            // lastPayload is set only on success, so a failed or rejected upload is tried again on
            // the next kick.
            if (response.isSuccessful()) lastPayload = comparable;
        }
    }

    private static JSONObject snapshot(Context context) throws Exception {
        JSONArray history = new JSONArray();
        JSONArray favorites = new JSONArray();
        JSONArray records = new Library(context).all();
        // Library.all returns records newest-viewed first, so each list keeps the 100 most recent
        // matches; the loop ends once both lists are full.
        for (int index = 0; index < records.length() && (history.length() < LIMIT || favorites.length() < LIMIT); index++) {
            JSONObject record = records.optJSONObject(index);
            if (record == null) continue;
            JSONObject movie = record.optJSONObject("catalog_movie");
            if (movie == null) movie = record;
            // Only records with a positive viewed time count as history; the title comes from the
            // nested catalog movie when there is one.
            if (history.length() < LIMIT && record.optLong("viewed") > 0) {
                history.put(new JSONObject().put("title", title(movie)).put("viewed", record.optLong("viewed"))
                        .put("position", record.optLong("position")).put("duration", record.optLong("duration")));
            }
            if (favorites.length() < LIMIT && record.optBoolean("favorite")) favorites.put(favorite(movie));
        }
        JSONArray catalogFavorites = new JSONArray(Profiles.store(context, "catalog-favorites").getString("items", "[]"));
        // Catalog favourites only fill the space left after library favourites, so both sources
        // together stay within 100.
        for (int index = 0; index < catalogFavorites.length() && favorites.length() < LIMIT; index++) {
            JSONObject item = catalogFavorites.optJSONObject(index);
            if (item != null) favorites.put(favorite(item));
        }
        return new JSONObject().put("history", history).put("favorites", favorites);
    }

    private static String title(JSONObject source) {
        // Control characters become spaces, so "A\tB" is sent as "A B", and the result is cut to
        // 160 characters.
        String value = source.optString("title").replaceAll("\\p{Cntrl}", " ");
        return value.substring(0, Math.min(160, value.length()));
    }

    private static JSONObject favorite(JSONObject source) throws Exception {
        String year = source.optString("year");
        // Any type other than "tv" is sent as "movie", and a year is kept only when it is exactly
        // four digits: "2019" stays, while "19" or "2019-20" becomes empty.
        return new JSONObject().put("title", title(source)).put("type", "tv".equals(source.optString("type")) ? "tv" : "movie")
                .put("year", year.matches("[0-9]{4}") ? year : "");
    }
}
