/*
 * Runs MainActivity under Robolectric through catalog paging, TV focus paging, filters, search,
 * details, release lists, favourites, history and the outage fallback. start signs in only when
 * needed, launches through launch and waits for the first catalog page. The static helpers find
 * views by text or content description, press them, and idle the main looper so posted work
 * settles. Pages shown as dialogs are reached through top, and conditions are waited on through
 * Accounts.await, which also moves the looper's clock on so delayed posts fire.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jaltador.films.Accounts.await;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.OutputStream;
import java.lang.ref.Reference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The catalog's jobs from MainActivity, signed in, against the catalog stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    /**
     * Kept in a field so a test can pause, stop and destroy the activity before starting a second
     * one.
     */
    ActivityController<MainActivity> controller;

    CatalogScreen start(boolean tv) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The feature must be set before launch, since the activity is built afterwards and reads
        // it then.
        if (tv) shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // A second start in the same test reuses the account that is already signed in.
        if (!AccountSync.signedIn(app)) Accounts.signIn(app);
        controller = launch();
        CatalogScreen screen = find(controller.get().getWindow().getDecorView(), CatalogScreen.class, null);
        await(() -> !screen.loading && !screen.items.isEmpty());
        return screen;
    }

    /**
     * Starts MainActivity as the launcher does and waits out its 5 s startup cover. Host: the
     * installed version is the one the update stand-in offers, so the update check after the cover
     * (UpdateTest's job) leaves no dialog over these jobs' pages.
     */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 89;
        // windowFocusChanged(true) gives the window focus as a real launch does, so focus-driven
        // views behave the same way.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // Six seconds of looper time covers the five-second cover with room to spare, so its
        // delayed removal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return controller;
    }

    /** The first view of the type whose text or description starts with label (any, when null). */
    static <T extends View> T find(View view, Class<T> type, String label) {
        // Text views match by their text; any other view, such as an icon, matches by its content
        // description.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // The search is depth-first with the parent first, so a matching container is returned
        // before any match inside it.
        if (type.isInstance(view) && (label == null || text != null && text.toString().startsWith(label))) return type.cast(view);
        // For a view that is not a group the loop condition is false at once, and that is where
        // the recursion stops.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Requires a dialog to have been shown, because getLatestDialog is dereferenced without a
     * check.
     */
    static View top() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static void click(View root, String label) {
        View view = find(root, View.class, label);
        // The label is the failure message, so a failed test names the control it could not find.
        assertNotNull(label, view);
        view.performClick();
        // idle runs only tasks that are already due; later work needs await or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(int item) {
        // The index is a row of the latest alert dialog's list, so callers must allow for any
        // leading row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> titles(CatalogScreen screen) {
        List<String> titles = new ArrayList<>();
        for (JSONObject item : screen.items) titles.add(item.optString("title"));
        return titles;
    }

    /** Searches on the page the header's search icon opens; returns that page once it shows the result. */
    static CatalogScreen search(CatalogScreen screen, String text) throws Exception {
        click(screen, "Поиск");
        // The search page opens as a dialog with its own CatalogScreen, separate from the screen
        // passed in.
        CatalogScreen page = find(top(), CatalogScreen.class, null);
        page.searchInput.setText(text);
        // IME_ACTION_SEARCH stands in for the keyboard's search key, which starts the query.
        page.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The skeleton going GONE marks the result as drawn, whether it found films or none.
        await(() -> !page.loading && page.skeleton.getVisibility() == View.GONE);
        return page;
    }

    static View card(CatalogScreen screen, int position) throws Exception {
        // A holder exists only after the position is laid out, so this waits for the layout passes
        // that await lets run.
        await(() -> screen.grid.findViewHolderForAdapterPosition(position) != null);
        return screen.grid.findViewHolderForAdapterPosition(position).itemView;
    }

    static void card(CatalogScreen screen, int position, boolean longPress) throws Exception {
        if (longPress) card(screen, position).performLongClick(); else card(screen, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> releases(TorrentScreen details) {
        List<String> names = new ArrayList<>();
        // visible holds the rows left after ranking and filtering, in the order they are shown.
        for (JSONObject row : details.visible) names.add(row.optString("name"));
        return names;
    }

    static void outage(boolean on) throws Exception {
        StandIns.web();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://catalog.service.example/standin/outage").openConnection();
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write((on ? "on" : "off").getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, connection.getResponseCode());
    }

    @Test public void launchShowsTheStartupCoverThenTheCatalog() throws Exception {
        Accounts.signIn(RuntimeEnvironment.getApplication());
        // Built without launch, so the startup cover is still up and can be inspected.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        CatalogScreen screen = find(controller.get().getWindow().getDecorView(), CatalogScreen.class, null);
        ViewGroup root = (ViewGroup) screen.getParent();
        // Over the catalog the cover plays its video; when the device's player fails on it, the still image shows.
        VideoView video = find(root.getChildAt(1), VideoView.class, null);
        ImageView still = find(root.getChildAt(1), ImageView.class, null);
        assertEquals("android.resource://ru.jaltador.films/" + R.raw.beaver_startup, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertFalse(still.isShown());
        // Calling the error listener by hand stands in for a device whose player cannot play the
        // clip.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(still.isShown() && !video.isShown());
        assertEquals(R.drawable.beaver_startup_still, shadowOf(still.getDrawable()).getCreatedFromResId());
        // Five seconds is the cover's full length; after it the root holds only the catalog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, root.getChildCount());
        await(() -> !screen.loading && !screen.items.isEmpty());
        assertTrue(screen.isShown());
    }

    @Test public void sectionsOpenPageByPageWithTheirCount() throws Exception {
        CatalogScreen screen = start(false);
        // A poster asked for a view that is not on screen is fetched once, not again and again.
        Artwork artwork = new Artwork(screen.activity, new Catalog(screen.activity));
        ImageView detached = new ImageView(screen.activity);
        // The request targets a view attached to no window, and waiting for jobs to drain shows
        // the poster is not fetched again and again.
        artwork.request(detached, screen.items.get(0), null, false);
        await(artwork.jobs::isEmpty);
        // The fence keeps detached reachable up to here, so garbage collection cannot drop it
        // while its job is running.
        Reference.reachabilityFence(detached);
        assertEquals("new", screen.category);
        // The new section's first page has 80 items, and a larger total means more pages remain.
        assertEquals(80, screen.items.size());
        assertTrue(screen.total > 80);
        assertTrue(screen.footer.getText().toString().endsWith("Фильмов: " + screen.total));
        // Scrolling to the last loaded card keeps pulling pages until items reach total, after
        // which nextOffset is −1.
        screen.grid.scrollToPosition(79);
        await(() -> screen.items.size() == screen.total);
        assertEquals(-1, screen.nextOffset);
        // Entry 0 is skipped; every other section must load items and show its count in the
        // footer.
        for (int i = 1; i < screen.menu.size(); i++) {
            String section = screen.menuSections.get(i);
            screen.menu.get(i).performClick();
            await(() -> screen.category.equals(section) && !screen.loading);
            assertFalse(section, screen.items.isEmpty());
            assertTrue(screen.footer.getText().toString().endsWith("Фильмов: " + screen.total));
        }
    }

    @Test public void tvSectionsFollowTheFocusAndPageWithTheRemote() throws Exception {
        CatalogScreen screen = start(true);
        screen.grid.requestFocus();
        // At most 30 presses; after each one the test waits until pendingGridFocus is negative and
        // no page is loading, so the next press acts on a settled grid.
        for (int press = 0; press < 30 && screen.items.size() < screen.total; press++) {
            screen.grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            await(() -> screen.pendingGridFocus < 0 && !screen.moreLoading);
        }
        assertEquals(screen.total, screen.items.size());
        // On TV, giving a menu entry focus, with no click, switches the section; the 200 ms idle
        // lets any delayed switch run.
        screen.menu.get(screen.menuSections.indexOf("series")).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> screen.category.equals("series") && !screen.loading);
        assertTrue(screen.footer.getText().toString().endsWith("Фильмов: " + screen.items.size()));
    }

    @Test public void filtersApplyAndStayAfterReopening() throws Exception {
        CatalogScreen screen = start(false);
        screen.menu.get(screen.menuSections.indexOf("movies")).performClick();
        await(() -> screen.category.equals("movies") && !screen.loading);
        JSONObject first = screen.items.get(0);
        String country = first.getJSONArray("countries").getString(0);
        // other is a second year that differs from the first film's, so two years are selected.
        int genre = first.getJSONArray("genre_ids").getInt(0), year = first.getInt("year"), other = year == 2009 ? 2010 : 2009;
        click(screen, "Фильтры");
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        View rows = filters.getWindow().getDecorView();
        click(rows, "Страна");
        // Country rows sit one below their index in screen.countries, hence i + 1, while genre
        // rows line up with the options list.
        for (int i = 0; i < screen.countries.length(); i++) if (screen.countries.getString(i).equals(country)) choose(i + 1);
        click(rows, "Жанр");
        JSONObject options = CatalogUi.options(screen.activity);
        for (int i = 0; i < options.getJSONArray("genres").length(); i++)
            if (options.getJSONArray("genres").getJSONObject(i).getInt("id") == genre) choose(i);
        click(rows, "Сортировка");
        // Row 1 is the rating sort, as the descending-rating check and sortFor confirm below.
        choose(1);
        click(rows, "Годы");
        // Year rows run down from next year, so row newest − year picks that year; if newest were
        // 2026, 2009 would be row 17.
        int newest = Calendar.getInstance().get(Calendar.YEAR) + 1;
        choose(newest - year);
        choose(newest - other);
        // The years picker's own OK closes it first, then the filters dialog's OK applies every
        // choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // screen.years holds the chosen years as low,high.
        String years = Math.min(year, other) + "," + Math.max(year, other);
        await(() -> !screen.loading && screen.years.equals(years) && !screen.items.isEmpty());
        List<JSONObject> shown = new ArrayList<>(screen.items);
        for (JSONObject item : shown) {
            assertTrue(Catalog.hasCountry(item, country) && Catalog.hasGenre(item, genre));
            assertTrue(years.contains(item.getString("year")));
        }
        for (int i = 1; i < shown.size(); i++) assertTrue(shown.get(i - 1).getDouble("rating") >= shown.get(i).getDouble("rating"));

        // Destroying and relaunching checks that the section, filters and sort outlive the
        // activity and that the same titles come back.
        controller.pause().stop().destroy();
        CatalogScreen reopened = start(false);
        assertEquals("movies", reopened.category);
        assertEquals(country + "|" + genre + "|" + years, reopened.country + "|" + reopened.genre + "|" + reopened.years);
        assertEquals("rating", Catalog.sortFor(reopened.activity, "movies"));
        assertEquals(titles(screen), titles(reopened));
    }

    @Test public void searchFindsFilmsOrNone() throws Exception {
        CatalogScreen page = search(start(false), "река");
        assertTrue(titles(page).contains("Северная река"));
        // Every title must contain the query in lower case; a query with no match empties the list
        // and shows the empty message.
        for (String title : titles(page)) assertTrue(title, title.toLowerCase().contains("река"));
        page.searchInput.setText("Несуществующее кино");
        page.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> !page.loading && page.skeleton.getVisibility() == View.GONE);
        assertTrue(page.items.isEmpty());
        assertEquals("Ничего не найдено", page.browseMessage.getText().toString());
    }

    @Test public void tvDetailsShowFactsOfTheServiceTmdbAndCinemeta() throws Exception {
        CatalogScreen screen = start(true);
        // Each pair is a title and a piece of text its details must show; the last film has no
        // releases.
        String[][] films = {{"Северная река", "Режиссёр: Пьер Дюпон"}, {"Пятая зима", "2ч 16м"}, {"Полночный курьер", "A retired officer"},
                {"Без раздач", "Архивист находит плёнку"}};
        for (String[] film : films) {
            CatalogScreen page = search(screen, film[0]);
            card(page, 0, false);
            TorrentScreen details = page.lastDetail;
            // facts, director and description are joined, so the expected text may appear in any
            // of them.
            await(() -> (details.facts.getText() + " " + details.director.getText() + details.description.getText()).contains(film[1]));
            await(() -> !details.busy);
            // Only the film without releases shows the no-releases message.
            assertEquals(film[0].equals("Без раздач"), details.emptyMessage.getText().toString().startsWith("Нет подходящих раздач"));
            // Both dialogs are closed so the next search starts again from the catalog header.
            details.page.dismiss();
            page.searchDialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void tvReleaseListRanksFiltersAndAddsFoundReleases() throws Exception {
        CatalogScreen screen = start(true), page = search(screen, "Северная река");
        card(page, 0, false);
        TorrentScreen details = page.lastDetail;
        await(() -> !details.busy);
        // By seeds; on this constrained device (Robolectric's memory class) 4K and HEVC lose points.
        assertEquals(List.of("Северная река / North River (2023) WEB-DL 1080p | Дубляж", "Северная река / North River (2023) BDRip 1080p HEVC | MVO",
                "North.River.2023.720p.WEBRip.Rus", "North.River.2023.2160p.HDR.WEB-DL.Eng"), releases(details));
        assertEquals("MegaPeer", TorrentSearch.sourceLabel(details.visible.get(1)));
        // A row of three values is menu entry, option and expected count; a one-value row picks
        // menu entry 5 and opens no second list.
        String[][] filters = {{"0", "2", "2"}, {"5"}, {"1", "1", "3"}, {"5"}, {"3", "1", "2"}, {"5"}, {"4", "2", "1"}};
        for (int i = 0; i < filters.length; i++) {
            click(details.page.getWindow().getDecorView(), "Фильтры раздач");
            choose(Integer.parseInt(filters[i][0]));
            if (filters[i].length > 1) {
                choose(Integer.parseInt(filters[i][1]));
                // After each filter, the visible releases must number exactly the expected count.
                assertEquals(Integer.parseInt(filters[i][2]), details.visible.size());
            }
        }
        assertEquals(List.of("North.River.2023.2160p.HDR.WEB-DL.Eng"), releases(details));
        click(details.page.getWindow().getDecorView(), "Фильтры раздач");
        choose(5);
        details.page.dismiss();
        page.searchDialog.dismiss();

        page = search(screen, "Тихий берег");
        card(page, 0, false);
        TorrentScreen rutor = page.lastDetail;
        await(() -> !rutor.busy);
        // The second film's releases come from the other source, and ranking still puts the
        // Russian-titled release first.
        assertEquals(List.of("Тихий берег / Quiet Shore (2022) WEB-DL 720p | AVO", "Quiet.Shore.2022.1080p.BDRip.Rus"), releases(rutor));
        assertEquals("RuTor", TorrentSearch.sourceLabel(rutor.visible.get(0)));
    }

    @Test public void phoneDetailsOpenTheReleaseListAndItsReleaseInfo() throws Exception {
        CatalogScreen page = search(start(false), "Бобровая плотина");
        card(page, 0, false);
        View details = top();
        await(() -> find(details, TextView.class, "Режиссёр: Дэвид Холм") != null);
        assertNotNull(find(details, TextView.class, "Плотина бобров меняет"));
        click(details, "Смотреть");
        View list = top();
        assertNotNull(find(list, TextView.class, "Раздачи"));
        ListView releases = find(list, ListView.class, null);
        // Both the adapter count and the drawn children are needed, because the long press is
        // passed a real row view.
        await(() -> releases.getAdapter().getCount() == 2 && releases.getChildCount() > 0);
        // The listener is called directly with the first row and position 0.
        releases.getOnItemLongClickListener().onItemLongClick(releases, releases.getChildAt(0), 0, 0);
        assertEquals("Сведения о раздаче", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" · Сиды: "));
    }

    @Test public void favouriteFromACardAndOffInTheFavouritesList() throws Exception {
        CatalogScreen screen = start(false);
        JSONObject film = screen.items.get(0);
        // A long press on a card toggles the film as a favourite, and a toast confirms it.
        card(screen, 0, true);
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        click(screen, "Избранное");
        assertEquals(List.of(film.getString("title")), titles(screen));
        card(screen, 0, true);
        assertEquals("Удалено из избранного", ShadowToast.getTextOfLatestToast());
        // Removing the only favourite empties the favourites list at once.
        assertTrue(screen.items.isEmpty());
        // A section left for the favourites while still loading (not in the page cache) loads on
        // the way back.
        screen.backToTop();
        screen.pageCache.clear();
        // Entry 1 is clicked and favourites opened straight away, before its load finishes; back
        // at the top, the section must then load and show hot.
        screen.menu.get(1).performClick();
        click(screen, "Избранное");
        screen.backToTop();
        await(() -> screen.category.equals("hot") && !screen.items.isEmpty());
    }

    @Test public void historyListsWatchedFilmsAndRemovesThem() throws Exception {
        CatalogScreen screen = start(false);
        JSONObject film = screen.items.get(0), torrent = film.getJSONArray("torrents").getJSONObject(0);
        Library library = new Library(screen.activity);
        // Library keys entries by the magnet's info hash.
        String hash = MagnetRules.infoHash(torrent.getString("magnet"));
        library.save(new JSONObject().put("hash", hash).put("magnet", torrent.getString("magnet")).put("title", film.getString("title")).put("catalog_movie", film));
        // 30 000 of 120 000 ms is 25%, which the history card shows after the title.
        library.progress(hash, 1, 30_000, 120_000, "Feature.mp4");
        click(screen, "История");
        assertEquals(1, screen.items.size());
        assertEquals(film.getString("title") + " · 25%", find(card(screen, 0), TextView.class, film.getString("title")).getText().toString());
        card(screen, 0, true);
        // Row 1 of the long-press menu removes the entry, and afterwards library.find returns an
        // empty object.
        choose(1);
        assertTrue(screen.items.isEmpty());
        assertEquals(0, library.find(hash).length());
    }

    @Test public void catalogDownRebuildsTheFirstPageFromTheRawLists() throws Exception {
        // The outage is switched off in finally, so no later test meets a failing catalog.
        outage(true);
        try {
            CatalogScreen screen = start(false);
            assertTrue(screen.remoteCatalogError.startsWith("Показан резервный каталог"));
            assertEquals("NAS недоступен: показан сохранённый или резервный каталог.", ShadowToast.getTextOfLatestToast());
            // The fallback is a single page: total equals the loaded count, nextOffset is −1, and
            // every item has releases.
            assertEquals(screen.items.size(), screen.total);
            assertEquals(-1, screen.nextOffset);
            for (JSONObject item : screen.items) assertTrue(item.getJSONArray("torrents").length() > 0);
        } finally {
            outage(false);
        }
    }

    @Test public void aFilmWithoutReleasesSaysSo() throws Exception {
        CatalogScreen page = search(start(false), "Без раздач");
        card(page, 0, false);
        click(top(), "Смотреть");
        // With no releases, pressing watch shows an alert with this message instead of a release
        // list.
        assertEquals("Для этого фильма раздач пока нет.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
