/*
 * Checks a remote JSON manifest for a newer build of the running package, asks the user, downloads
 * the APK into one fixed cache file, verifies its size, SHA-256, package name, version code and
 * first signing certificate, then streams it into a PackageInstaller session. check runs on the
 * client's single-thread executor, download on its own thread, and install on another thread; each
 * hands UI work back through runOnUiThread. Two static locks are shared by all instances: the
 * ACTIVE slot, held from acquire until a dialog dismiss or a failure calls release, and the
 * INSTALLING flag, which blocks new checks while an install session is pending. The order is
 * acquire, then check, then download, then the static install.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class UpdateClient {
    static final String MANIFEST = "https://updates.example/updates/stable.json";
    // Only one client may check or download at a time.
    static final AtomicReference<UpdateClient> ACTIVE = new AtomicReference<>();
    /**
     * Set by install once it claims the single install session; cleared when that install fails or
     * when its two-minute timer fires. While it is set, acquire refuses every client.
     */
    static final AtomicBoolean INSTALLING = new AtomicBoolean();
    /**
     * Bumped on every install so that an older install's timer cannot clear the flag of a newer
     * one. For example, install A gets 1 and fails; install B gets 2; when A's timer fires it sees
     * 2, not 1, and leaves the flag set.
     */
    static final AtomicInteger INSTALL_GENERATION = new AtomicInteger();
    final Activity activity;
    /**
     * Used for a single check task and shut down afterwards, or at once when acquire fails, so
     * each client runs at most one check.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Written on the UI thread by the download dialog's cancel button or cancel listener, and read
     * by the download thread and its progress callback. It is volatile so those threads see the
     * change.
     */
    volatile boolean cancelled;
    /**
     * The download thread, once started. Its slot stays taken while it runs, even if the activity
     * is gone, since it writes the one cache file.
     */
    volatile Thread downloader;

    UpdateClient(Activity activity) { this.activity = activity; }
    /**
     * compareAndSet clears the slot only when this client holds it, so repeated calls, or calls
     * from a client that never acquired it, change nothing.
     */
    void release() { ACTIVE.compareAndSet(this, null); }

    /**
     * Returns true only when this client took the free slot and no install is running. A manual
     * request that is refused shows a toast; an automatic one fails silently.
     */
    boolean acquire(boolean manual) {
        UpdateClient active = ACTIVE.get();
        // A holder whose activity is finishing or destroyed can no longer release through its
        // dialogs, so its slot is freed here, unless its download still runs.
        if (active != null && (active.activity.isFinishing() || active.activity.isDestroyed())
                && (active.downloader == null || !active.downloader.isAlive())) ACTIVE.compareAndSet(active, null);
        // INSTALLING is tested before the slot is taken, so no check starts while an installer
        // session may still be open.
        if (!INSTALLING.get() && ACTIVE.compareAndSet(null, this)) return true;
        if (manual) Toast.makeText(activity, "Проверка или обновление уже выполняется", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Every exit must end in exactly one release. Automatic checks release directly; manual ones
     * show a message whose dismissal releases. When the update dialog is accepted, the slot passes
     * to download instead.
     */
    void check(boolean manual) {
        SharedPreferences preferences = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE);
        if (!acquire(manual)) {
            io.shutdown();
            return;
        }
        io.execute(() -> {
        try {
            // The manifest body is decoded as UTF-8 and parsed as one JSON object; a network or
            // parse failure goes to the catch below.
            JSONObject manifest = new JSONObject(new String(Net.get(activity, MANIFEST, 65536), "UTF-8"));
            PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // A manifest for another package throws, so it is reported like a connection error and
            // the check time is not saved.
            if (!activity.getPackageName().equals(manifest.getString("packageName"))) throw new IOException("Неверное приложение в обновлении");
            // The check time is saved even when no update follows, as long as the package name
            // matched.
            preferences.edit().putLong("checked", System.currentTimeMillis()).apply();
            // An equal code counts as current: a manifest with 41 and an installed build with 41
            // end here.
            if (manifest.getInt("versionCode") <= installed.versionCode) {
                if (manual) message("Обновления", "Установлена актуальная версия " + installed.versionName);
                else release();
                return;
            }
            // A manifest without minSdk is treated as requiring API 23.
            if (manifest.optInt("minSdk", 23) > Build.VERSION.SDK_INT) {
                if (manual) message("Обновления", "Новая версия не поддерживает этот Android.");
                else release();
                return;
            }
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    release();
                    return;
                }
                // A one-element array because the lambdas need an effectively final capture. The
                // positive button sets it before the dialog dismisses, so the dismiss listener
                // leaves the slot to download.
                boolean[] proceed = {false};
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Доступна версия " + manifest.optString("versionName"))
                        .setMessage(manifest.optString("notes", "Обновление Beaver Films"))
                        .setPositiveButton("Обновить", (d, w) -> {
                            proceed[0] = true;
                            download(manifest);
                        })
                        .setNegativeButton("Позже", null)
                        .create();
                Ui.dialogStyle(dialog, activity);
                dialog.setOnDismissListener(d -> {
                    if (!proceed[0]) release();
                });
                dialog.show();
            });
        } catch (Exception e) {
            Diagnostics.record(activity, "update_check_error", e.getClass().getSimpleName());
            if (manual) message("Обновления", "Не удалось связаться с сервером обновлений. Проверь подключение и повтори проверку.");
            else release();
        } finally {
            // The task is already running, so shutdown only stops the executor from accepting more
            // work.
            io.shutdown();
        }
        });
    }

    /**
     * Dismissing this dialog releases the slot. If the activity is already gone, the slot is
     * released without showing anything.
     */
    void message(String title, String text) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                release();
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("Понятно", null).create();
            Ui.dialogStyle(dialog, activity);
            dialog.setOnDismissListener(d -> release());
            dialog.show();
        });
    }

    /**
     * Runs on the UI thread from the update dialog's button. Cancelling only sets the flag; the
     * thread notices it at the next progress callback or once the transfer returns.
     */
    void download(JSONObject manifest) {
        cancelled = false;
        LinearLayout content = Ui.column(activity);
        content.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 22), Ui.dp(activity, 24), Ui.dp(activity, 18));
        content.addView(LuxUi.heading(activity, "Загрузка обновления", 19));
        Ui.gap(content, 16);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(0xffe3e8f0));
        content.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 6)));
        TextView status = Ui.text(activity, "Проверка файла перед установкой", 12, Ui.MUTED);
        Ui.gap(content, 12);
        content.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setNegativeButton("Отмена", (d, w) -> cancelled = true)
                .create();
        dialog.setOnCancelListener(d -> cancelled = true);
        Ui.dialogStyle(dialog, activity);
        dialog.show();

        (downloader = new Thread(() -> {
            // Stays null until the cache path is chosen, so the catch deletes a file only when one
            // may have been written.
            File work = null;
            try {
                URL url = new URL(manifest.getString("apkUrl"));
                // Only HTTPS from the update host, with a path that is exactly one versioned APK
                // name under /releases/, is accepted; a path in a subfolder or with any other
                // suffix fails.
                if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost()) || !url.getPath().matches("/releases/Beaver-Films-[0-9.]+\\.apk"))
                    throw new IOException("Неверный адрес обновления");
                long expectedSize = manifest.getLong("size");
                // Accepts sizes from 1,000,000 bytes up to 150 MiB (157,286,400 bytes).
                if (expectedSize < 1_000_000 || expectedSize > 150L * 1024 * 1024) throw new IOException("Неверный размер обновления");
                File dir = new File(activity.getCacheDir(), "updates");
                dir.mkdirs();
                // One fixed path, the same one pending returns, so a verified file can be
                // installed later without downloading it again.
                work = new File(dir, "Beaver-Films-update.apk");
                File apk = work;
                Net.download(activity, url.toString(), apk, expectedSize, (done, total) -> {
                    // Throwing from the progress callback is how a cancel stops the transfer.
                    if (cancelled) throw new IOException("Cancelled");
                    activity.runOnUiThread(() -> {
                        if (dialog.isShowing()) {
                            // Percent of the expected total; max(1, total) avoids dividing by
                            // zero. For example, 3,000,000 of 12,000,000 bytes gives 25.
                            bar.setProgress((int) (done * 100 / Math.max(1, total)));
                            status.setText(Api.size(done) + " / " + Api.size(total));
                        }
                    });
                });
                // Checked again because a cancel can land after the last progress callback.
                if (cancelled) throw new IOException("Cancelled");
                // The exact length is compared first; the hex digest is then compared without
                // regard to case against the manifest's sha256.
                if (apk.length() != expectedSize || !digest(apk).equalsIgnoreCase(manifest.getString("sha256")))
                    throw new IOException("Контрольная сумма не совпала");

                PackageManager packageManager = activity.getPackageManager();
                PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                // The archive must match the installed package, carry exactly the manifest's
                // version code, be strictly newer, and have first-certificate bytes equal to the
                // installed ones. Only index 0 of each signature array is compared.
                if (archive == null || !archive.packageName.equals(installed.packageName)
                        || archive.versionCode != manifest.getInt("versionCode")
                        || archive.versionCode <= installed.versionCode
                        || archive.signatures == null || installed.signatures == null
                        || !Arrays.equals(archive.signatures[0].toByteArray(), installed.signatures[0].toByteArray()))
                    throw new IOException("Версия или подпись APK не совпала");

                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        release();
                        return;
                    }
                    // On API 26 and later without install permission, the verified file is kept in
                    // the cache and the user is sent to settings; dismissing this dialog releases
                    // the slot.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                        AlertDialog permissionDialog = new AlertDialog.Builder(activity)
                                .setTitle("Разрешить обновления Beaver Films")
                                .setMessage("Android просит разрешить установку из этого приложения. После разрешения нажми «Установить скачанное обновление» в настройках.")
                                .setPositiveButton("Разрешить", (ignored, which) -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))))
                                .setNegativeButton("Позже", null).create();
                        Ui.dialogStyle(permissionDialog, activity);
                        permissionDialog.setOnDismissListener(d -> release());
                        permissionDialog.show();
                    } else {
                        // The slot is released before install so that install's own INSTALLING
                        // lock takes over.
                        release();
                        install(activity, apk);
                    }
                });
            } catch (Exception e) {
                // A failed or cancelled file is deleted so pending never points install at it.
                if (work != null) work.delete();
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    // A cancel releases quietly; any other failure shows its message, and
                    // dismissing that message releases.
                    if (!cancelled) message("Обновление не установлено",
                            e.getMessage() == null ? "Не удалось получить APK" : e.getMessage());
                    else release();
                });
            }
        }, "beaver-update-download")).start();
    }

    static File pending(Activity activity) { return new File(activity.getCacheDir(), "updates/Beaver-Films-update.apk"); }

    /**
     * Static so it can also be started from the cached file without a client. The first three
     * early returns leave INSTALLING untouched.
     */
    static void install(Activity activity, File apk) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!apk.exists()) {
            Ui.message(activity, "Обновления", "Сначала проверь наличие новой версии.");
            return;
        }
        // Opens the settings screen instead of installing; the user has to start install again
        // after granting permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        // Only one install session at a time.
        if (!INSTALLING.compareAndSet(false, true)) {
            Toast.makeText(activity, "Установка уже выполняется", Toast.LENGTH_SHORT).show();
            return;
        }
        // On success the flag is not cleared on this thread; only this timer clears it, two
        // minutes later.
        int generation = INSTALL_GENERATION.incrementAndGet();
        // Frees the install lock after two minutes unless a newer install has started.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (INSTALL_GENERATION.get() == generation) INSTALLING.set(false);
        }, 120_000);
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Подготовка установки")
                .setMessage("Android запросит подтверждение установки обновления.")
                .create();
        Ui.dialogStyle(progress, activity);
        progress.show();
        // Made non-cancellable after show, so it stays up until the session is committed or fails.
        progress.setCancelable(false);
        new Thread(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // -1 marks that no session exists yet, so the catch abandons only a session that was
            // created.
            int sessionId = -1;
            try {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null || !installed.packageName.equals(archive.packageName)
                        || archive.signatures == null || installed.signatures == null
                        || !Arrays.equals(archive.signatures[0].toByteArray(), installed.signatures[0].toByteArray()))
                    throw new IOException("Некорректный APK или подпись приложения");
                // Unlike download, an equal version code is accepted here; an older file is
                // deleted so it is not offered again.
                if (archive.versionCode < installed.versionCode) {
                    apk.delete();
                    throw new IOException("Скачанный APK устарел. Нажми «Проверить обновления».");
                }

                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                params.setSize(apk.length());
                // From API 31 on, the session explicitly asks for user confirmation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                sessionId = installer.createSession(params);
                // The whole file is copied into the session as base.apk in 64 KiB chunks and
                // synced before the streams close.
                try (PackageInstaller.Session session = installer.openSession(sessionId);
                     InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
                    session.fsync(out);
                }
                Intent intent = new Intent(activity, InstallStatusActivity.class);
                // Using the session id as the request code keeps a separate PendingIntent for each
                // session. It is mutable on API 31 and later so the installer can add its status
                // extras to the intent delivered to InstallStatusActivity.
                PendingIntent pending = PendingIntent.getActivity(activity, sessionId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                activity.getSharedPreferences("updates", Activity.MODE_PRIVATE).edit().putLong("install_requested", System.currentTimeMillis()).apply();
                // The first session handle was closed by the try-with-resources above, so the
                // session is opened again to commit.
                try (PackageInstaller.Session session = installer.openSession(sessionId)) { session.commit(pending.getIntentSender()); }
                Diagnostics.record(activity, "installer_session_committed", "session=" + sessionId);
                activity.runOnUiThread(progress::dismiss);
            } catch (Exception e) {
                // A failure frees the lock at once instead of waiting for the timer.
                INSTALLING.set(false);
                if (sessionId >= 0) try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
                Diagnostics.record(activity, "installer_error", e.getClass().getSimpleName() + ": " + e.getMessage());
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    Ui.message(activity, "Обновление не установлено",
                            e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                });
            }
        }, "beaver-install-session").start();
    }

    /**
     * Reads the file in 64 KiB chunks and returns the SHA-256 as 64 lowercase hex characters.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[65536];
            for (int n = in.read(b); n != -1; n = in.read(b)) digest.update(b, 0, n);
        }
        StringBuilder out = new StringBuilder();
        // & 0xff stops sign extension, so a byte of -1 prints as ff.
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
}
