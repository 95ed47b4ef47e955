package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Preparing and playing torrents from MainActivity through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    // Releases of stubs/data/films.json: m1's feature and t1's three episodes.
    static final String FEATURE = "magnet:?xt=urn:btih:570e8fa314d6a82c5636b042242c1877e837f133&dn=The.Beaver.Dam.2024.1080p.WEB-DL.Rus.Eng";
    /**
     * Picking Серия 2 gives the player index 2, so episode indexes count from 1 in these tests.
     */
    static final String SERIES = "magnet:?xt=urn:btih:4efd60a8a62685f335ff4800ab9d27b4fd840434&dn=Forest.Chronicles.S01.1080p.WEB-DL.Rus";
    // A valid magnet whose hash is none of the data set's, so the engine never resolves it.
    static final String UNRESOLVED = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each launch so that tearDown closes it even when an assert fails.
     */
    Host host;

    @Before public void setUp() throws Exception {
        Decoders.install();
        Accounts.signIn(app);
    }

    /**
     * https.proxyHost is a JVM-wide property, so clearing it keeps a proxy set by one test out of
     * the next.
     */
    @After public void tearDown() {
        if (host != null) host.close();
        System.clearProperty("https.proxyHost");
    }

    /**
     * Opens the magnet as an outside app would and waits up to 40 s for playback.
     */
    private PlayerActivity view(String magnet) {
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)).setClass(app, MainActivity.class));
        return playing(host, 40_000);
    }

    /** The player on top once its content plays (within millis). */
    static PlayerActivity playing(Host host, long millis) {
        // The player being on top is not enough, because its content must also have started; on
        // failure the message carries the screen text.
        assertTrue(host.screen(), host.until(() -> host.top() instanceof PlayerActivity && ((PlayerActivity) host.top()).remotePlaybackStarted(), millis));
        return (PlayerActivity) host.top();
    }

    /** Finds m1 in the catalog's search, opens its release list and plays its first release. */
    private PlayerActivity playFromCatalog() {
        host = Host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        host.click("Поиск");
        host.type("Название фильма или сериала", "Бобровая плотина");
        host.click("Найти");
        host.click("Бобровая плотина");
        host.click("Смотреть");
        // The list takes its rows once the release search is done.
        assertTrue(host.until(() -> host.screen().contains("Найдено: "), 15_000));
        host.click("The.Beaver.Dam.2024.1080p.WEB-DL.Rus.Eng");
        return playing(host, 40_000);
    }

    @Test public void catalogReleaseIsPreparedAndPlaysThenReturnsToItsPage() throws Exception {
        PlayerActivity player = playFromCatalog();
        // The hash the player holds finds the entry the catalog route wrote, with the catalog's
        // title and id and the single file of m1's release.
        JSONObject saved = new Library(app).find(player.hash);
        assertEquals("Бобровая плотина", saved.getString("title"));
        assertEquals("m1", saved.getJSONObject("catalog_movie").getString("catalog_id"));
        assertEquals(1, saved.getJSONArray("files").length());
        // Back returns to the release list it came from, not to the catalog's start.
        player.onBackPressed();
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 5_000));
        assertTrue(host.screen().contains("Раздачи · название / размер / сиды"));
    }

    @Test public void withNetworkCompatTheMetadataRescueSuppliesTheTorrentFile() throws Exception {
        // With network_compat on, the journal must record metadata_http_ready, showing that the
        // rescue path ran.
        Host.proxy();
        app.getSharedPreferences("settings", 0).edit().putBoolean("network_compat", true).apply();
        playFromCatalog();
        assertTrue(Net.read(PlaybackJournal.file(app)).contains("\"event\":\"metadata_http_ready\""));
    }

    @Test public void invalidMagnetIsRefused() {
        // The hash part is not a valid topic, so the link is refused before any preparation.
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:beaver")).setClass(app, MainActivity.class));
        assertTrue(host.until(() -> host.screen().contains("Неверная ссылка"), 5_000));
    }

    /** Whether a shown dialog is a preparation. */
    private static boolean preparing() {
        // Preparation dialogs carry the view tag "preparation"; dialogs in the shadow's list that
        // are no longer showing are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow().getDecorView().findViewWithTag("preparation") != null) return true;
        return false;
    }

    @Test public void magnetLinkIsAddedOnceWhenTheActivityIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(UNRESOLVED))).create();
        // Rotated before the link is added: the new activity adds it. The first one is only
        // created, since on screen each frame of the catalog's spinner moves the test's clock on.
        controller.recreate();
        // One second of emulated time lets the recreated activity add the link and show its
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(preparing());
        // Rotated once it was added: it is not added again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The third instance shows no preparation, because the link was already added.
        assertFalse(preparing());
        controller.pause().stop().destroy();
    }

    @Test public void magnetTheEngineNeverResolvesEndsInTheRetryDialog() {
        // 75 polls 0.9 s apart (MainActivity.addMagnet) before the dialog.
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(UNRESOLVED))
                .setClass(app, MainActivity.class));
        // 75 polls at 0.9 s take 67.5 s, so the 100 s limit leaves margin.
        assertTrue(host.until(() -> host.screen().contains("Не удалось подключиться"), 100_000));
        assertTrue(host.screen().contains("Пиры пока не передали список файлов"));
        assertTrue(host.screen().contains("Повторить"));
    }

    @Test public void seriesOpensTheEpisodePickerAndPlaysAndMovesBetweenEpisodes() {
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SERIES)).setClass(app, MainActivity.class));
        // A series opens the episode picker instead of playing at once.
        assertTrue(host.until(() -> host.screen().contains("Сезоны и серии"), 30_000));
        host.click("Серия 2");
        PlayerActivity player = playing(host, 30_000);
        assertEquals(2, player.index);
        host.click("Следующая");
        // Next and previous restart playback in the same player, moving the index by one each way.
        assertTrue(host.until(() -> player.remotePlaybackStarted(), 30_000));
        assertEquals(3, player.index);
        host.click("Предыдущая");
        assertTrue(host.until(() -> player.remotePlaybackStarted(), 30_000));
        assertEquals(2, player.index);
    }

    @Test public void remoteCommandsDriveThePlayerAndAutonextFollowsTheEpisodeEnd() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putBoolean("autonext", true).apply();
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SERIES)).setClass(app, MainActivity.class));
        host.click("Серия 2");
        PlayerActivity player = playing(host, 30_000);
        // With autonext on, seeking to 3500 ms lets episode 2 end, and the player moves on to
        // index 3.
        player.remoteCommand("seek", new JSONObject().put("position_ms", 3500));
        // Episode 2 ends 1.5 s later and the last one follows; there is none after it.
        assertTrue(host.until(() -> player.index == 3 && player.remotePlaybackStarted(), 15_000));
        // Next from the last episode fails with an IOException whose message is episode_not_found.
        assertEquals("episode_not_found", assertThrows(IOException.class, () -> player.remoteCommand("next", new JSONObject())).getMessage());
    }

    @Test public void leavingSavesThePositionAndHistoryOffersResumeRestartAndAnotherFile() {
        PlayerActivity player = view(FEATURE);
        // Two seconds of play, then a pause, so the position read next stays put.
        host.run(2_000);
        host.click("Пауза");
        long position = player.player.getCurrentPosition();
        player.onBackPressed();
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 5_000));
        // Leaving wrote that exact position into the library entry.
        assertEquals(position, new Library(app).find(player.hash).optLong("position"));
        host.click("История");
        host.run(1_500);
        host.click("The.Beaver.Dam.2024.1080p.WEB-DL.Rus.Eng");
        // The history entry offers to resume at the saved position as formatted by Api.clock, to
        // restart, or to pick another file.
        assertTrue(host.screen(), host.until(() -> host.screen().contains("Продолжить с " + Api.clock(position)), 5_000));
        assertTrue(host.screen().contains("Начать заново") && host.screen().contains("Выбрать другую серию / файл"));
        host.click("Начать заново");
        // Restarting plays from before the saved position.
        assertTrue(playing(host, 30_000).player.getCurrentPosition() < position);
    }

    @Test public void magnetLinkIsPreparedAndPlaysWithEngineFigures() throws Exception {
        // commit, unlike apply, writes before returning, so the setting is stored when the link is
        // opened.
        app.getSharedPreferences("settings", 0).edit().putBoolean("disk", true).commit();
        PlayerActivity player = view(FEATURE);
        // The disk setting reaches the engine as UseDisk in its settings.json.
        assertTrue(new JSONObject(Net.read(new File(app.getFilesDir(), "engine/settings.json"))).getBoolean("UseDisk"));
        host.click("Пауза");
        JSONObject saved = new Library(app).find(player.hash);
        // Only the file name is compared, with the folders before it dropped; the wait that
        // follows also needs the buffer badge to show a nonzero percent with no leading zero.
        assertEquals("Feature.mp4", saved.getJSONArray("files").getJSONObject(0).getString("path").replaceFirst(".*/", ""));
        // m1's release has 40 seeds and 5 peers; the engine caps them at the 20 connections set.
        assertTrue(host.until(() -> player.stats.getText().toString().contains("20 сидов  ·  20 подключено")
                && player.bufferBadge.getText().toString().matches("[1-9][0-9]*%"), 10_000));
        // Paused earlier, the player reports paused through its remote status.
        assertEquals("paused", player.remoteStatus().getString("state"));
    }
}
