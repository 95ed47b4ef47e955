/*
 * Drives MainActivity's account flows under Robolectric: views are found by their visible text,
 * hint or content description, clicked or filled, and the main looper is idled so posted work
 * runs. Results that arrive from background work are waited for with Accounts.await polling a
 * condition, not asserted straight after a click. Two devices on one account are simulated by
 * device(), which swaps the whole shared_prefs set out and back in after waiting on AccountSync's
 * IO executor. Several tests chain sign-in, sync and the swaps, and each check depends on the
 * steps before it.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs from MainActivity and its account page, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    /**
     * Runs before every test, so each starts with StandIns.web() applied.
     */
    @Before public void standIn() throws Exception { StandIns.web(); }

    /**
     * Sets controller, which catalog() and catalogShown() read, so tests call this before either
     * of them.
     */
    private void launch() { controller = CatalogJobsTest.launch(); }

    /**
     * Depth-first search that returns the first view in tree order whose text, hint or content
     * description equals the label, or null if none does; for example "Введите пароль" matches the
     * password field by its hint even after text is typed into it.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && (text.equals(((TextView) root).getText().toString())
                || text.equals(String.valueOf(((TextView) root).getHint())))) return root;
        if (text.equals(String.valueOf(root.getContentDescription()))) return root;
        // Children are searched in index order, so when a label appears twice the earlier view in
        // the tree wins.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The label is the assertion message, so a missing view names itself in the failure; idling
     * afterwards lets handlers posted by the click run before the next step.
     */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches CatalogJobsTest.top(), not a given root, and casts the view found by its hint, so
     * the match must be an EditText.
     */
    private static void type(String hint, String value) { ((EditText) find(CatalogJobsTest.top(), hint)).setText(value); }

    /**
     * Polls until the label appears, then looks it up again to return the view.
     */
    static View await(View root, String text) throws Exception {
        Accounts.await(() -> find(root, text) != null);
        return find(root, text);
    }

    /**
     * Goes from the "Аккаунт" view to its root view, so later searches cover the whole window and
     * not just the content frame.
     */
    private View catalog() { return find(controller.get().findViewById(android.R.id.content), "Аккаунт").getRootView(); }

    /**
     * Walks up from the "Аккаунт" view to the enclosing CatalogScreen and reports whether that
     * screen is visible; the label must be in the tree, since the walk has no stop at the root.
     */
    private boolean catalogShown() {
        View root = controller.get().findViewById(android.R.id.content);
        View screen = find(root, "Аккаунт");
        while (!(screen instanceof CatalogScreen)) screen = (View) screen.getParent();
        return screen.getVisibility() == View.VISIBLE;
    }

    /**
     * Puts another device's app data in place (null: a fresh install) and returns this one's: the
     * preferences are all of the app's account, sync and library state. Two devices share no
     * account thread, so what this one's still runs (a sync writes its state back) ends first.
     */
    private Map<String, Map<String, ?>> device(Map<String, Map<String, ?>> other) throws Exception {
        // AccountSync.IO is private, so reflection reaches it; submitting an empty task and
        // blocking on get() waits until the executor has run that task before the files are read.
        Field io = AccountSync.class.getDeclaredField("IO");
        io.setAccessible(true);
        ((java.util.concurrent.ExecutorService) io.get(null)).submit(() -> {}).get();
        Map<String, Map<String, ?>> current = new HashMap<>();
        // list() can return null when the directory does not exist, which the loop below treats as
        // no files.
        String[] files = new File(app.getApplicationInfo().dataDir, "shared_prefs").list();
        for (String file : files == null ? new String[0] : files) {
            // A file being written shows as its backup for a moment.
            String name = file.replaceFirst("\\.xml(\\.bak)?$", "");
            if (current.containsKey(name)) continue;
            // getAll() takes this store's values before the clear below; commit() clears
            // synchronously, so nothing from this device remains when the other's values are
            // written.
            current.put(name, app.getSharedPreferences(name, 0).getAll());
            app.getSharedPreferences(name, 0).edit().clear().commit();
        }
        // With null nothing is written back, which leaves the app data empty as on a fresh
        // install.
        if (other != null) for (Map.Entry<String, Map<String, ?>> store : other.entrySet()) {
            SharedPreferences.Editor editor = app.getSharedPreferences(store.getKey(), 0).edit();
            for (Map.Entry<String, ?> value : store.getValue().entrySet()) {
                // Only String, Boolean, Long and Integer values are written back; values of any
                // other type are not copied.
                Object v = value.getValue();
                if (v instanceof String) editor.putString(value.getKey(), (String) v);
                else if (v instanceof Boolean) editor.putBoolean(value.getKey(), (Boolean) v);
                else if (v instanceof Long) editor.putLong(value.getKey(), (Long) v);
                else if (v instanceof Integer) editor.putInt(value.getKey(), (Integer) v);
            }
            editor.commit();
        }
        // Returns the data from before the swap, so a later device(current) call brings this
        // device back.
        return current;
    }

    /** Waits until the account's sync state holds the text and nothing waits to be sent. */
    private void synced(String text) throws Exception {
        Accounts.await(() -> {
            // The sync state is read from the store named after the signed-in user; an empty queue
            // shows in it as "\"queue\":{}".
            String state = app.getSharedPreferences("account-sync-" + AccountSync.user(app), 0).getString("state", "");
            return state.contains("\"queue\":{}") && state.contains(text);
        });
    }

    private void signOut() throws Exception {
        // A one-element array is a flag the callback can set; await polls it until logout reports
        // back.
        boolean[] done = {false};
        AccountSync.logout(app, ignored -> done[0] = true);
        Accounts.await(() -> done[0]);
    }

    @Test public void registerRefusesShortPasswordThenTakenEmail() throws Exception {
        launch();
        View page = CatalogJobsTest.top();
        click(page, "Регистрация");
        // nanoTime makes the address new on each run, so the first registration cannot hit the
        // taken-address error.
        String email = "new" + System.nanoTime() + "@films.example";
        type("name@example.com", email);
        type("Введите пароль", "too-short");
        click(page, "Создать аккаунт");
        // Checked straight after the click with no await, so the refusal is shown within the idled
        // looper work.
        assertNotNull(find(page, "Пароль должен содержать не меньше 12 символов"));
        type("Введите пароль", Accounts.PASSWORD);
        click(page, "Создать аккаунт");
        Accounts.await(() -> AccountSync.signedIn(app));
        signOut();
        shadowOf(Looper.getMainLooper()).idle();
        // The top page is looked up again because signing out replaces what was on screen.
        page = CatalogJobsTest.top();
        click(page, "Регистрация");
        type("name@example.com", email);
        // Same address with a different password: the second registration must be refused and
        // leave the app signed out.
        type("Введите пароль", Accounts.PASSWORD + "-other");
        click(page, "Создать аккаунт");
        await(page, "Аккаунт с этой почтой уже есть. Войдите.");
        assertFalse(AccountSync.signedIn(app));
    }

    @Test public void signInWrongThenRightPasswordShowsCatalog() throws Exception {
        String email = Accounts.signIn(app);
        signOut();
        launch();
        // After signing out and relaunching, the catalog stays hidden behind the sign-in page.
        assertFalse(catalogShown());
        View page = CatalogJobsTest.top();
        assertEquals(email, ((TextView) find(page, "name@example.com")).getText().toString());
        EditText password = (EditText) find(page, "Введите пароль");
        click(page, "Показать пароль");
        // Masking with TYPE_MASK_VARIATION isolates the variation bits, so the first click
        // switches to a visible password and the second switches back.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        click(page, "Показать пароль");
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        type("Введите пароль", "wrong-password-here");
        click(page, "Войти");
        await(page, "Неверная почта или пароль");
        type("Введите пароль", Accounts.PASSWORD);
        click(page, "Войти");
        // The latest dialog must close before the catalog is checked, and idling then applies what
        // was posted on close.
        Accounts.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(catalogShown());
    }

    @Test public void emptyEmailIsRefusedByTheForm() {
        launch();
        View page = CatalogJobsTest.top();
        type("name@example.com", "");
        type("Введите пароль", Accounts.PASSWORD);
        click(page, "Войти");
        assertNotNull(find(page, "Проверьте адрес почты"));
        assertFalse(AccountSync.signedIn(app));
    }

    @Test public void signOutLocksTheCatalogAndKeepsTheEmail() throws Exception {
        String email = Accounts.signIn(app);
        launch();
        assertTrue(catalogShown());
        click(catalog(), "Аккаунт");
        click(CatalogJobsTest.top(), "Выйти");
        Accounts.await(() -> !AccountSync.signedIn(app) && !catalogShown());
        assertEquals(email, ((TextView) find(CatalogJobsTest.top(), "name@example.com")).getText().toString());
    }

    @Test public void syncCarriesFavouriteAndPositionToSecondDevice() throws Exception {
        String email = Accounts.signIn(app);
        launch();
        Library library = new Library(app);
        // The catalog_movie entry with catalog_id m1 ties the torrent to a catalog film, and the
        // test waits for "favorite:movie:m1" in the sync state.
        library.save(new JSONObject().put("hash", "a1").put("magnet", "magnet:?xt=urn:btih:a1").put("title", "Бобровая плотина")
                .put("catalog_movie", new JSONObject().put("catalog_id", "m1").put("title", "Бобровая плотина"))
                .put("files", new JSONArray().put(new JSONObject().put("id", 1).put("path", "Feature.mp4").put("length", 9))));
        // Records 61000 ms watched out of 600000 for file 1; the second device must see exactly
        // that position.
        library.progress("a1", 1, 61_000, 600_000, "Feature.mp4");
        library.favorite("a1");
        click(catalog(), "Аккаунт");
        click(CatalogJobsTest.top(), "Синхронизировать");
        synced("favorite:movie:m1");
        // The activity is destroyed before the swap so it writes nothing into the fresh device's
        // data.
        controller.pause().stop().destroy();

        device(null);
        Accounts.login(app, email, Accounts.PASSWORD, false);
        JSONObject item = new Library(app).find("a1");
        assertEquals(61_000, item.optLong("position"));
        assertTrue(item.optBoolean("favorite"));
    }

    @Test public void removalOnOneDeviceReachesTheOther() throws Exception {
        String email = Accounts.signIn(app);
        SharedPreferences favorites = Profiles.store(app, "catalog-favorites");
        favorites.edit().putString("items", "[{\"catalog_id\":\"m2\",\"title\":\"Северная река\"}]").commit();
        AccountSync.kick(app);
        synced("favorite:movie:m2");
        // first keeps device A's data; logging in on the empty data makes device B, which must
        // receive the favourite.
        Map<String, Map<String, ?>> first = device(null);
        Accounts.login(app, email, Accounts.PASSWORD, false);
        assertTrue(Profiles.store(app, "catalog-favorites").getString("items", "").contains("Северная река"));
        // B's data goes into second and A's comes back; A then clears its favourites and syncs the
        // removal, which the sync state shows as "\"value\":null".
        Map<String, Map<String, ?>> second = device(first);
        Profiles.store(app, "catalog-favorites").edit().putString("items", "[]").commit();
        AccountSync.kick(app);
        synced("\"value\":null");
        // Back on B, the next sync must bring the removal and leave B's favourites as "[]".
        device(second);
        AccountSync.kick(app);
        Accounts.await(() -> Profiles.store(app, "catalog-favorites").getString("items", "").equals("[]"));
    }

    @Test public void favouriteSyncedFromAnotherDeviceRefreshesTheOpenList() throws Exception {
        Accounts.signIn(app);
        launch();
        CatalogScreen screen = CatalogJobsTest.find(catalog(), CatalogScreen.class, null);
        click(catalog(), "Избранное");
        assertTrue(screen.items.isEmpty());
        // Another device of the account adds a favourite; this one's next sync brings it.
        Accounts.post(app, "sync", new JSONObject("{records:[{id:'other',key:'favorite:movie:m2',base:0,"
                + "value:{kind:'catalog',item:{catalog_id:'m2',title:'Северная река'}}}]}"));
        AccountSync.kick(app);
        // The open favourites list must refresh on its own after the sync, with no reopening.
        Accounts.await(() -> CatalogJobsTest.titles(screen).equals(List.of("Северная река")));
    }

    @Test public void guestHistoryIsUploadedWhileSignedOut() throws Exception {
        Library library = new Library(app);
        library.save(new JSONObject().put("hash", "g1").put("title", "Гостевой фильм").put("viewed", 3));
        library.favorite("g1");
        // lastPayload is private and static, so reflection reads it; the test waits until the
        // upload payload carries the guest title.
        Field sent = GuestHistory.class.getDeclaredField("lastPayload");
        sent.setAccessible(true);
        Accounts.await(() -> { try { return String.valueOf(sent.get(null)).contains("Гостевой фильм"); } catch (Exception e) { return false; } });
        // The guest upload also stores a 64-character credential in guest-history-sync.
        assertEquals(64, app.getSharedPreferences("guest-history-sync", 0).getString("credential", "").length());
    }

    @Test public void guestHistoryJoinsTheAccountAtSignIn() throws Exception {
        Accounts.signIn(app);
        new Library(app).save(new JSONObject().put("hash", "b1").put("title", "Аккаунт").put("viewed", 5));
        AccountSync.kick(app);
        // b1 belongs to the account once its progress key has synced; b2 is saved afterwards while
        // signed out, as guest history.
        synced("progress:torrent:b1");
        signOut();
        new Library(app).save(new JSONObject().put("hash", "b2").put("title", "Гость").put("viewed", 7));
        launch();
        // Only the password is typed because the sign-in form keeps the last address.
        type("Введите пароль", Accounts.PASSWORD);
        click(CatalogJobsTest.top(), "Войти");
        Accounts.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        JSONArray all = new Library(app).all();
        // After signing in the library holds both items, with the guest's b2 first.
        assertEquals(2, all.length());
        assertEquals("b2", all.getJSONObject(0).getString("hash"));
    }

    @Test public void devicesListRemovalByMasterAndRename() throws Exception {
        String email = Accounts.signIn(app);
        // master is the device that signed in first; the login after the swap creates a second
        // device, whose data is kept in second once master's comes back.
        Map<String, Map<String, ?>> master = device(null);
        Accounts.login(app, email, Accounts.PASSWORD, false);
        Map<String, Map<String, ?>> second = device(master);
        launch();
        click(catalog(), "Аккаунт");
        View page = CatalogJobsTest.top();
        click(page, "Устройства");
        // The header counts devices out of a limit, 2/5 here and 1/5 after the removal.
        await(page, "Устройства · 2/5");
        assertNotNull(find(page, "Мастер · Это устройство"));
        // Both simulated devices report the same Build name, so the first matching rename button
        // is clicked.
        click(page, "Переименовать " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        type("Название устройства для голосовых команд", "Гостиная");
        click(page, "Сохранить");
        await(page, "Удалить " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        assertNotNull(find(page, "Гостиная"));
        click(page, "Удалить " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(page, "Устройства · 1/5");

        // The removed device's session is refused at its next start: the app signs out and locks.
        controller.pause().stop().destroy();
        // Loads the second device's data so the next launch uses its session.
        device(second);
        launch();
        Accounts.await(() -> !AccountSync.signedIn(app) && !catalogShown());
    }
}
