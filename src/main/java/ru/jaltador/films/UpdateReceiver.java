/*
 * Runs after this app's package is replaced: it deletes the cached update APK and relaunches the
 * app only if an install was requested within fifteen minutes, consuming that stamp so it is used
 * once.
 */
package ru.jaltador.films;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        SharedPreferences preferences = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        new File(context.getCacheDir(), "updates/Beaver-Films-update.apk").delete();
        long requested = preferences.getLong("install_requested", 0L);
        preferences.edit().remove("install_requested").apply();
        // A missing stamp reads as 0 and exits; one requested ten minutes earlier gives 600000 ms,
        // under 900000, so the app relaunches.
        if (requested <= 0 || System.currentTimeMillis() - requested > 15L * 60L * 1000L) return;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return;
        try {
            // NEW_TASK is needed because a receiver context has no activity task to start into.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launch);
        } catch (RuntimeException ignored) {
        }
    }
}
