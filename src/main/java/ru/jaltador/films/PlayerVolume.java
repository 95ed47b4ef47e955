/*
 * Converts player volume between the 0–1 float scale and a 0–100 integer percent, which is
 * clamped. set() saves the percent under volume_percent so restore() can reapply it, and a missing
 * value means 100. Example: 0.456 rounds to 46.
 */
package ru.jaltador.films;

import android.content.Context;

import androidx.media3.common.Player;

final class PlayerVolume {
    static int clamp(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    static int percent(Player player) {
        return Math.round(player.getVolume() * 100f);
    }

    static void set(Context context, Player player, int percent) {
        int value = clamp(percent);
        player.setVolume(value / 100f);
        context.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putInt("volume_percent", value).apply();
    }

    static void restore(Context context, Player player) {
        player.setVolume(clamp(context.getSharedPreferences("player", Context.MODE_PRIVATE).getInt("volume_percent", 100)) / 100f);
    }
}
