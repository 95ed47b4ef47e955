package ru.jaltador.films;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The account: sign-in against the backend (films.example), the session, favourites and watch
 * history synced through SyncState/SyncPayload/GuestMerge, devices, remote-control and ad routes.
 * Callbacks come on the main thread.
 */
final class AccountSync {
    private AccountSync() {}

    static String user(Context context) { throw new UnsupportedOperationException("TODO issue 3"); }
    static boolean signedIn(Context context) { throw new UnsupportedOperationException("TODO issue 3"); }
    static String email(Context context) { throw new UnsupportedOperationException("TODO issue 3"); }
    static String status(Context context) { throw new UnsupportedOperationException("TODO issue 3"); }
    static boolean canRebuildCatalog(Context context) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void login(Context context, String email, String password, boolean register, Consumer<String> done) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void logout(Context context, Consumer<Object> done) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void validateEntrance(Activity activity, Consumer<Object> done) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void kick(Context context) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void visible(Activity activity, boolean visible) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void beforeResume(Activity activity, Runnable then) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void orderFavorites(Context context, List<JSONObject> rows) { throw new UnsupportedOperationException("TODO issue 3"); }
    static String favoriteOrderFingerprint(Context context) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void devices(Context context, String removeId, BiConsumer<JSONObject, String> done) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void remoteManage(Context context, JSONObject body, BiConsumer<JSONObject, String> done) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void rebuildCatalog(Context context, Consumer<String> done) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void analyzeReel(Context context, String reel, BiConsumer<JSONObject, String> done) { throw new UnsupportedOperationException("TODO issue 3"); }
    static void addImportedFavorite(Context context, JSONObject movie, BiConsumer<String, String> done) { throw new UnsupportedOperationException("TODO issue 3"); }
    static JSONObject remote(Context context, String route, JSONObject body) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    static JSONObject advertising(Context context, String route, JSONObject body) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
}
