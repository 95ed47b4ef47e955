package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jaltador.films.CatalogJobsTest.find;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Self-update against the update stand-in, which offers the APK the build made (next version,
 * signed with the build's key): from Settings and from the check after the startup cover.
 * Host settings: the installed package's version and signing certificate, the permission to
 * install packages, and the installer's status reports.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final File BUILT = new File(System.getProperty("standin.dir"));
    private Application app;
    private MainActivity activity;

    @Before public void signedIn() throws Exception {
        // Each test is a fresh process: no check or install is left running from an earlier one.
        UpdateClient.ACTIVE.set(null);
        UpdateClient.INSTALLING.set(false);
        app = RuntimeEnvironment.getApplication();
        // The user has not yet let the app install packages.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Accounts.signIn(app);
        Host.installed("signing.crt", 88);
    }

    @Test public void updateFromSettingsInstalledLaterThenRelaunched() throws Exception {
        Host.installed("signing.crt", 89);
        launch();
        PrerollTest.run(() -> UpdateClient.ACTIVE.get() == null);
        click("Настройки");
        click("Общие");
        click("Проверить обновления");
        assertEquals("Установлена актуальная версия 2.4.71", message("Обновления"));
        click("Понятно");
        Host.installed("signing.crt", 88);
        click("Проверить обновления");
        message("Доступна версия 2.4.72");
        click("Обновить");
        message("Разрешить обновления Beaver Films");
        // The download's dialog, under that prompt (which may come up before click() returns).
        View download = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (find(dialog.getWindow().getDecorView(), ProgressBar.class, null) != null) download = dialog.getWindow().getDecorView();
        ProgressBar bar = find(download, ProgressBar.class, null);
        assertEquals(100, bar.getProgress());
        String size = Api.size(new File(BUILT, "updates").listFiles()[0].length());
        assertNotNull(find(download, TextView.class, size + " / " + size));
        click("Позже");
        assertTrue(UpdateClient.pending(activity).exists());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click("Назад");
        click("Общие");
        click("Установить скачанное обновление");
        PrerollTest.run(this::committed);
        Intent confirm = new Intent(Host.CONFIRM_INSTALL);
        InstallStatusActivity status = report(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(status.isFinishing());
        assertTrue(report(PackageInstaller.STATUS_SUCCESS, null, null).isFinishing());
        assertTrue(UpdateClient.INSTALLING.get());

        // The system replaced the package: the receiver drops the APK and opens the app again.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UpdateClient.pending(activity).exists());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void installFailureReportedFromTheCheckAfterStartup() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        message("Доступна версия 2.4.72");
        click("Обновить");
        PrerollTest.run(this::committed);
        InstallStatusActivity status = report(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE", null);
        assertTrue(status.isFinishing());
        assertEquals("Обновление не установлено: INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast());
        assertFalse(UpdateClient.INSTALLING.get());
        PrerollTest.run(() -> PlaybackJournal.file(app).exists() && Net.read(PlaybackJournal.file(app)).contains("\"installer_status\""));
    }

    @Test public void changedApkAndForeignSignatureRefused() throws Exception {
        launch();
        message("Доступна версия 2.4.72");
        // The mirror now sends other bytes of the same size than the manifest describes.
        File apk = new File(BUILT, "updates").listFiles()[0];
        byte[] held = Files.readAllBytes(apk.toPath());
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.seek(held.length / 2);
            file.write(~held[held.length / 2]);
            click("Обновить");
            assertEquals("Контрольная сумма не совпала", message("Обновление не установлено"));
        } finally {
            Files.write(apk.toPath(), held);
        }
        assertFalse(UpdateClient.pending(activity).exists());
        click("Понятно");
        Host.installed("standin.crt", 88);
        click("Настройки");
        click("Общие");
        click("Проверить обновления");
        message("Доступна версия 2.4.72");
        click("Обновить");
        assertEquals("Версия или подпись APK не совпала", message("Обновление не установлено"));
        assertFalse(UpdateClient.pending(activity).exists());
    }

    /** MainActivity as the launcher starts it, past the startup cover and its update check. */
    private void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 60; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Committed once Robolectric's installer has answered the session (it starts the status target with no status). */
    private boolean committed() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && InstallStatusActivity.class.getName().equals(next.getComponent().getClassName())) return true;
        return false;
    }

    /** Host: the installer reports the session's status through the app's PendingIntent. */
    private InstallStatusActivity report(int status, String message, Intent confirm) throws Exception {
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        PendingIntent pending = PendingIntent.getActivity(app, sessions.get(sessions.size() - 1).getSessionId(),
            new Intent(app, InstallStatusActivity.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        shadowOf(app).clearNextStartedActivities();
        pending.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent[] started = {null};
        PrerollTest.run(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(InstallStatusActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(InstallStatusActivity.class, started[0]).setup().get();
    }

    /** Waits for the dialog with this title and returns its message. */
    private String message(String title) throws Exception {
        PrerollTest.run(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Clicks what shows this text or description in the topmost window that has it, as a user does. */
    private void click(String text) throws Exception {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        View target = null;
        for (int i = dialogs.size() - 1; i >= 0 && target == null; i--)
            if (dialogs.get(i).isShowing()) target = find(dialogs.get(i).getWindow().getDecorView(), View.class, text);
        if (target == null) target = find(activity.getWindow().getDecorView(), View.class, text);
        assertNotNull(text, target);
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
