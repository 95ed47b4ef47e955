/*
 * Walks through the Settings screens on phone and TV by clicking visible text, and checks what
 * each row changes. The effects covered are engine settings read back over Api.call, shared
 * preferences, UI motion and device profile, the catalog after a relaunch, diagnostics export and
 * sharing, the event journal on a local port, and the engine service's stop paths. settings()
 * signs in when needed, launches MainActivity and opens Settings, while relaunch() restarts the
 * app and waits for the first catalog page. Each test starts on a device that reports 4 of 8 GB
 * free, and closes its host afterwards.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings from the catalog header, phone and TV, and the engine service they reach. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    Host host;

    @Before public void device() {
        // A device with 4 of 8 GB free, so the memory budget admits the larger buffers.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 << 20 bytes is 4 GiB, and 8192 << 20 is 8 GiB.
        memory.availMem = 4096L << 20;
        memory.totalMem = 8192L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    @After public void close() { if (host != null) host.close(); }

    /** Launches the signed-in app, waits out the cover and opens Settings from the header. */
    void settings() throws Exception {
        // An earlier test in the same process may already have signed in.
        if (!AccountSync.signedIn(app)) Accounts.signIn(app);
        host = Host.launch(new Intent(app, MainActivity.class));
        // Runs 5.5 s of app time so the cover is gone before clicking.
        host.run(5500);
        host.click("Настройки");
    }

    /** Starts the app again: its catalog once the cover is gone and the first page is in. */
    CatalogScreen relaunch() {
        host.close();
        host = Host.launch(new Intent(app, MainActivity.class));
        host.run(5500);
        // The catalog view is found by its type in the top activity's view tree.
        CatalogScreen catalog = CatalogJobsTest.find(host.top().getWindow().getDecorView(), CatalogScreen.class, null);
        // Items are read only after loading ends and the first page has at least one item.
        assertTrue(host.until(() -> !catalog.loading && !catalog.items.isEmpty(), 15_000));
        return catalog;
    }

    /** Clicks a TV card, the view described by text (its label below is not the card). */
    void card(String text) {
        for (View window : host.windows()) {
            ArrayList<View> found = new ArrayList<>();
            // Matches content descriptions as well as text, since a TV card's visible label is a
            // separate view.
            window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Only views with a click listener count, so the first clickable match is clicked and
            // the label beneath it is skipped.
            for (View view : found) if (view.hasOnClickListeners()) { view.performClick(); return; }
        }
        // If no window has a clickable match, the test fails with the searched text.
        throw new AssertionError(text);
    }

    private boolean engine(long cache, int preload, int peers) {
        try {
            JSONObject settings = new JSONObject(Api.call("/settings", Api.object("action", "get"), 2000));
            // Uses a 2 s timeout. CacheSize is in bytes, so 128 MB is compared as 128 << 20 =
            // 134217728. Any failure, such as an engine that does not answer yet, counts as no
            // match, so host.until keeps polling.
            return settings.getLong("CacheSize") == cache << 20 && settings.getInt("PreloadCache") == preload && settings.getInt("ConnectionsLimit") == peers;
        } catch (Exception notYet) { return false; }
    }

    @Test public void playbackAndNetworkRowsOnPhoneReachEngineAndCatalog() throws Exception {
        settings();
        host.click("Просмотр");
        host.click("Предбуфер");
        // 32 MB of prebuffer against the 128 MB RAM cache chosen next is 25%, the PreloadCache
        // value the engine should show.
        host.click("32 МБ");
        host.click("Готово");
        host.click("RAM-кэш");
        host.click("128 МБ");
        host.click("Готово");
        host.click("Минимальное качество");
        host.click("Только 4K");
        host.click("Готово");
        // Each click flips a toggle: autonext turns on, resume turns off and PCM stereo turns on.
        for (String toggle : new String[]{"Автовоспроизведение следующей серии", "Продолжать с места остановки", "Совместимый звук (PCM стерео)"}) host.click(toggle);
        host.click("Язык звука");
        // The original-track choice is stored as "und", as the assertion below reads.
        host.click("Оригинальная дорожка");
        host.click("Назад");
        host.click("Сеть");
        host.click("Соединения");
        host.click("40 соединений");
        host.click("Готово");
        // Turns network_compat on.
        host.click("Резервный доступ к источникам");
        // A 128 MB cache, 25% prebuffer and 40 connections must reach the engine within 30 s.
        assertTrue(host.until(() -> engine(128, 25, 40), 30_000));
        assertTrue(AudioCompat.enabled(app));
        SharedPreferences prefs = app.getSharedPreferences("settings", 0);
        // Each fallback is the opposite of the expected value, so a missing key fails the
        // assertion.
        assertEquals("true false und true", prefs.getBoolean("autonext", false) + " " + prefs.getBoolean("resume", true)
                + " " + prefs.getString("audio_language", "") + " " + prefs.getBoolean("network_compat", false));
        // Restarts the app and checks the catalog with the 4K-only setting in force.
        CatalogScreen catalog = relaunch();
        // Only films with a 4K release stay, and those announced without any.
        for (JSONObject item : catalog.items) assertTrue(item.getJSONArray("torrents").toString().matches("\\[]|.*2160p.*"));
    }

    @Test public void interfaceRowsOnTvSetProfileStartScreenAnimationsAndRatings() throws Exception {
        // The leanback feature switches the app to its TV layout, where some choices are cards.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        settings();
        host.click("Интерфейс");
        host.click("Профиль устройства");
        host.click("Лёгкий · слабый ТВ");
        // The light profile marks the device as constrained and sets motion to 160.
        assertTrue(DeviceBudget.constrained(app));
        assertEquals(160, Ui.motion(app));
        host.click("Стартовый экран");
        // The section names are blanked in StartScreen.NAMES: the item is picked by its place.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(StartScreen.index("movies"));
        host.click("Показывать оценки на постерах");
        host.click("Анимации интерфейса");
        card("Без анимации");
        // No animation gives motion 0, and standard gives 120.
        assertEquals(0, Ui.motion(app));
        card("Стандартные");
        assertEquals(120, Ui.motion(app));
        // The first catalog title is kept so its card can be found on screen.
        String title = relaunch().items.get(0).optString("title");
        // The start-screen choice makes the relaunched app open on movies.
        assertEquals("movies", ((MainActivity) host.top()).remoteUiState().getString("screen"));
        // The cards show, without their ratings.
        assertTrue(host.until(() -> host.screen().contains(title), 5_000));
        // A rating would show as ", d.d, " in the screen text, and none may appear.
        assertFalse(host.screen(), host.screen().matches("(?s).*, \\d\\.\\d, .*"));
    }

    @Test public void generalRowsAboutStopEngineAndRebuildForPrivilegedAccount() throws Exception {
        settings();
        host.click("Общие");
        // A regular account does not see the rebuild row.
        assertFalse(host.screen().contains("Пересобрать каталог на сервере"));
        host.click("О приложении");
        // The About text shows the app name and version, followed by a line break.
        assertTrue(host.screen().contains("Beaver Films 2.4.71\n"));
        host.click("Понятно");
        // The engine must answer before it can be stopped.
        assertTrue(host.until(Api::ready, 30_000));
        host.click("Остановить движок");
        assertEquals("Движок остановлен. Запустится при следующем просмотре.", ShadowToast.getTextOfLatestToast());
        // After the stop, Api.ready turns false within 10 s.
        assertTrue(host.until(() -> !Api.ready(), 10_000));
        host.close();

        // Signs in as an account that does see the rebuild row.
        Accounts.login(app, "demo@films.example", "beaver-demo-2025", false);
        settings();
        host.click("Общие");
        host.click("Пересобрать каталог на сервере");
        // Once the server finishes, the row's status shows the build number and film count.
        assertTrue(host.until(() -> host.screen().matches(".*Сборка каталога, Каталог пересобран \\(сборка \\d+\\): фильмов \\d+, .*"), 10_000));
    }

    @Test public void probeAndEngineDiagnostics() throws Exception {
        settings();
        host.click("Сеть");
        host.click("Проверить доступность источников");
        // This text appears once the probe report is complete.
        assertTrue(host.until(() -> host.screen().contains("Для разбора ошибки"), 30_000));
        // Every listed source must report OK, a time in ms and a non-zero byte count on its own
        // line.
        for (String source : new String[]{"Сервер приложения", "Каталог", "TMDB", "Cinemeta", "RuTor"})
            assertTrue(source, host.screen().matches("(?s).*\\b" + source + ": OK · \\d+ мс · [1-9]\\d* байт\n.*"));
        host.click("Понятно");
        host.click("Диагностика сети и движка");
        assertTrue(host.until(() -> host.screen().contains("Движок: MatriX.stand-in"), 30_000));
        // These are the engine values with nothing changed in this test: a 64 MB cache, 25%
        // prebuffer and 20 connections.
        assertTrue(host.screen().contains("Кэш: 64 МБ\nПредбуфер: 25% кэша\nСоединения: 20\n"));
    }

    @Test public void exportIsSavedThroughThePickerNotWhenCancelledAndShared() throws Exception {
        settings();
        host.click("Сеть");
        host.click("Экспорт диагностики");
        host.click("Сохранить файл");
        // Saving opens the system document picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(host.top()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        File target = new File(app.getCacheDir(), "picked.json");
        // A cancelled pick writes nothing, so the target file still does not exist half a second
        // later.
        shadowOf(host.top()).callOnActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
        host.run(500);
        assertFalse(target.exists());
        // Returning a file URI makes the app write the export there.
        shadowOf(host.top()).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertTrue(host.until(() -> "Диагностика сохранена".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // The export holds device info and the journal events, starting with app_start.
        assertEquals("2.4.71", saved.getJSONObject("device").getString("version"));
        assertEquals("app_start", saved.getJSONArray("events").getJSONObject(0).getString("event"));

        host.click("Экспорт диагностики");
        host.click("Поделиться");
        // Sharing starts a chooser, and the intent wrapped inside it carries the file.
        Intent shared = shadowOf(host.top()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is offered through the app's content provider path rather than as a file URI.
        assertEquals("content://ru.jaltador.films.updates/diagnostics/Beaver-Films-diagnostics.json", shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The receiving app gets read access through the intent flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test public void journalServesRecordedEventsAsNdjson() throws Exception {
        settings();
        // Without the reader's key (another app on the device) the journal is not served.
        assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:18109/events").openConnection()).getResponseCode());
        // PlaybackJournal.key is passed as the key query parameter.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18109/events?key=" + PlaybackJournal.key).openConnection();
        assertEquals("application/x-ndjson; charset=utf-8", connection.getContentType());
        // The reader serves the journal of the app that first started it in this process (an earlier
        // test's, with whatever it recorded before its start).
        boolean started = false;
        for (String line : new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            JSONObject event = new JSONObject(line);
            // Every line is one JSON object with a positive at timestamp.
            assertTrue(event.getLong("at") > 0);
            started |= event.optString("event").equals("app_start");
        }
        assertTrue(started);
    }

    @Test public void engineServiceNotificationStopsItAndIdleStopFollowsTheLastUnbind() throws Exception {
        host = Host.launch(new Intent(app, MainActivity.class));
        // Waits until port 18090 accepts connections.
        assertTrue(host.until(() -> StandIns.listening(18090), 20_000));
        Notification notice = shadowOf(host.services.get(EngineService.class.getName()).get()).getLastForegroundNotification();
        // The service's foreground notification offers a stop action first.
        assertEquals("Остановить", notice.actions[0].title.toString());
        notice.actions[0].actionIntent.send();
        // Sending that action stops the service and closes the port within 5 s.
        assertTrue(host.until(() -> host.services.isEmpty() && !StandIns.listening(18090), 5_000));

        // A separate service instance, driven only by bind and unbind.
        ServiceController<EngineService> service = Robolectric.buildService(EngineService.class).create().bind();
        service.unbind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Binding again within 20 s of the unbind keeps the service running.
        service.bind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.unbind();
        // 29 s after the last unbind it is still running, and 2 s later it has stopped itself, so
        // the idle stop falls between 29 and 31 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
