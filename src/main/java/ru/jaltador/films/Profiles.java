/*
 * Picks a per-user SharedPreferences file. A signed-in account gets base-account-<user>; otherwise
 * the active local profile is used, and profile 0 keeps the unsuffixed base name.
 */
package ru.jaltador.films;

import android.content.Context;
import android.content.SharedPreferences;

final class Profiles {
    static int current(Context context) { return context.getSharedPreferences("profiles", Context.MODE_PRIVATE).getInt("active", 0); }
    static SharedPreferences store(Context context, String base) {
        String account = AccountSync.user(context);
        if (!account.isEmpty()) return context.getSharedPreferences(base + "-account-" + account, Context.MODE_PRIVATE);
        int profile = current(context);
        return context.getSharedPreferences(profile == 0 ? base : base + "-profile-" + profile, Context.MODE_PRIVATE);
    }
    static String name(Context context, int profile) {
        // Default names are 1-based, so profile 1 shows as Профиль 2.
        return context.getSharedPreferences("profiles", Context.MODE_PRIVATE).getString("name-" + profile, profile == 0 ? "Основной" : "Профиль " + (profile + 1));
    }
}
