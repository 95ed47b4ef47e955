package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Preparing and playing torrents from MainActivity through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    // Releases of stubs/data/films.json: m1's feature and t1's three episodes.
    static final String FEATURE = "magnet:?xt=urn:btih:570e8fa314d6a82c5636b042242c1877e837f133&dn=The.Beaver.Dam.2024.1080p.WEB-DL.Rus.Eng";
    static final String SERIES = "magnet:?xt=urn:btih:4efd60a8a62685f335ff4800ab9d27b4fd840434&dn=Forest.Chronicles.S01.1080p.WEB-DL.Rus";
    final Application app = RuntimeEnvironment.getApplication();
    Host host;

    @Before public void setUp() throws Exception {
        Decoders.install();
        Accounts.signIn(app);
    }

    @After public void tearDown() {
        if (host != null) host.close();
        System.clearProperty("https.proxyHost");
    }

    private PlayerActivity view(String magnet) {
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)).setClass(app, MainActivity.class));
        assertTrue(host.until(() -> host.top() instanceof PlayerActivity && ((PlayerActivity) host.top()).remotePlaybackStarted(), 40_000));
        return (PlayerActivity) host.top();
    }

    private String screen() {
        StringBuilder text = new StringBuilder();
        for (android.view.View window : host.windows()) text.append(Host.texts(window)).append('\n');
        return text.toString();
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
        assertTrue(host.until(() -> screen().contains("Найдено: "), 15_000));
        host.click("The.Beaver.Dam.2024.1080p.WEB-DL.Rus.Eng");
        assertTrue(screen(), host.until(() -> host.top() instanceof PlayerActivity && ((PlayerActivity) host.top()).remotePlaybackStarted(), 40_000));
        return (PlayerActivity) host.top();
    }

    @Test public void catalogReleaseIsPreparedAndPlaysThenReturnsToItsPage() throws Exception {
        PlayerActivity player = playFromCatalog();
        JSONObject saved = new Library(app).find(player.hash);
        assertEquals("Бобровая плотина", saved.getString("title"));
        assertEquals("m1", saved.getJSONObject("catalog_movie").getString("catalog_id"));
        assertEquals(1, saved.getJSONArray("files").length());
        player.onBackPressed();
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 5_000));
        assertTrue(screen().contains("Раздачи · название / размер / сиды"));
    }

    @Test public void withNetworkCompatTheMetadataRescueSuppliesTheTorrentFile() throws Exception {
        Host.proxy();
        app.getSharedPreferences("settings", 0).edit().putBoolean("network_compat", true).apply();
        playFromCatalog();
        assertTrue(Api.read(new java.io.FileInputStream(PlaybackJournal.file(app))).contains("\"event\":\"metadata_http_ready\""));
    }

    @Test public void invalidMagnetIsRefused() {
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:beaver")).setClass(app, MainActivity.class));
        assertTrue(host.until(() -> screen().contains("Неверная ссылка"), 5_000));
    }

    @Test public void magnetTheEngineNeverResolvesEndsInTheRetryDialog() {
        // 75 polls 0.9 s apart (MainActivity.addMagnet) before the dialog.
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567"))
                .setClass(app, MainActivity.class));
        assertTrue(host.until(() -> screen().contains("Не удалось подключиться"), 100_000));
        assertTrue(screen().contains("Пиры пока не передали список файлов"));
        assertTrue(screen().contains("Повторить"));
    }

    @Test public void seriesOpensTheEpisodePickerAndPlaysAndMovesBetweenEpisodes() {
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SERIES)).setClass(app, MainActivity.class));
        assertTrue(host.until(() -> screen().contains("Сезоны и серии"), 30_000));
        host.click("Серия 2");
        assertTrue(host.until(() -> host.top() instanceof PlayerActivity && ((PlayerActivity) host.top()).remotePlaybackStarted(), 30_000));
        PlayerActivity player = (PlayerActivity) host.top();
        assertEquals(2, player.index);
        host.click("Следующая");
        assertTrue(host.until(() -> player.remotePlaybackStarted(), 30_000));
        assertEquals(3, player.index);
        host.click("Предыдущая");
        assertTrue(host.until(() -> player.remotePlaybackStarted(), 30_000));
        assertEquals(2, player.index);
    }

    @Test public void remoteCommandsDriveThePlayerAndAutonextFollowsTheEpisodeEnd() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putBoolean("autonext", true).apply();
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SERIES)).setClass(app, MainActivity.class));
        host.click("Серия 1");
        assertTrue(host.until(() -> host.top() instanceof PlayerActivity && ((PlayerActivity) host.top()).remotePlaybackStarted(), 30_000));
        PlayerActivity player = (PlayerActivity) host.top();
        JSONObject none = new JSONObject();
        String[][] commands = {{"pause", "{}"}, {"seek", "{\"position_ms\":3500}"}, {"volume_player", "{\"volume\":40}"}, {"resume", "{}"}};
        for (String[] command : commands) {
            JSONObject payload = new JSONObject(command[1]);
            player.remoteCommand(command[0], payload);
            assertTrue(command[0], host.until(() -> player.remoteControlReady(command[0], payload), 5_000));
        }
        assertEquals(40, player.remoteStatus().getInt("player_volume"));
        assertEquals("playing", player.remoteStatus().getString("state"));
        // Episode 1 ends 1.5 s later and episode 2 follows.
        assertTrue(host.until(() -> player.index == 2 && player.remotePlaybackStarted(), 15_000));
        player.remoteCommand("previous", none);
        assertTrue(host.until(() -> player.remoteControlReady("previous", none), 15_000));
        assertEquals(1, player.index);
        try {
            player.remoteCommand("previous", none);
            fail();
        } catch (java.io.IOException expected) {
            assertEquals("episode_not_found", expected.getMessage());
        }
        player.remoteCommand("stop", none);
        assertTrue(player.remoteControlReady("stop", none));
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 5_000));
    }

    @Test public void leavingSavesThePositionAndHistoryOffersResumeRestartAndAnotherFile() {
        PlayerActivity player = view(FEATURE);
        host.run(2_000);
        host.click("Пауза");
        long position = player.player.getCurrentPosition();
        player.onBackPressed();
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 5_000));
        assertEquals(position, new Library(app).find(player.hash).optLong("position"));
        host.click("История");
        host.run(1_500);
        host.click("The.Beaver.Dam.2024.1080p.WEB-DL.Rus.Eng");
        assertTrue(screen(), host.until(() -> screen().contains("Продолжить с " + Api.clock(position)), 5_000));
        assertTrue(screen().contains("Начать заново") && screen().contains("Выбрать другую серию / файл"));
        host.click("Начать заново");
        assertTrue(host.until(() -> host.top() instanceof PlayerActivity && ((PlayerActivity) host.top()).remotePlaybackStarted(), 30_000));
        assertTrue(((PlayerActivity) host.top()).player.getCurrentPosition() < position);
    }

    @Test public void notificationAndSettingsStopTheEngine() throws Exception {
        host = Host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        assertTrue(host.until(() -> StandIns.listening(18090), 20_000));
        android.app.Notification notice = org.robolectric.Shadows.shadowOf(host.services.get(EngineService.class.getName()).get()).getLastForegroundNotification();
        assertEquals("Остановить", notice.actions[0].title.toString());
        notice.actions[0].actionIntent.send();
        assertTrue(host.until(() -> host.services.isEmpty() && !StandIns.listening(18090), 5_000));
        host.click("Настройки");
        host.click("Сеть");
        host.click("Соединения");
        host.click("30");
        assertTrue(host.until(() -> StandIns.listening(18090), 20_000));
        host.click("Готово");
        host.click("Назад");
        host.click("Общие");
        host.click("Остановить движок");
        assertTrue(host.until(() -> host.services.isEmpty() && !StandIns.listening(18090), 5_000));
    }

    @Test public void magnetLinkIsPreparedAndPlaysWithEngineFigures() throws Exception {
        PlayerActivity player = view(FEATURE);
        host.click("Пауза");
        JSONObject saved = new Library(app).find(player.hash);
        assertEquals("Feature.mp4", saved.getJSONArray("files").getJSONObject(0).getString("path").replaceFirst(".*/", ""));
        // m1's release has 40 seeds and 5 peers; the engine caps them at the 20 connections set.
        assertTrue(host.until(() -> player.stats.getText().toString().contains("20 сидов  ·  20 подключено")
                && player.bufferBadge.getText().toString().matches("[1-9][0-9]*%"), 10_000));
        assertEquals("paused", player.remoteStatus().getString("state"));
    }
}
