/*
 * Chooses smaller artwork and player memory budgets on constrained devices. The settings profile
 * forces the choice; otherwise the result is detected once and cached.
 */
package ru.jaltador.films;

import android.app.ActivityManager;
import android.content.Context;

final class DeviceBudget {
    private static volatile Boolean automatic;

    static boolean constrained(Context context) {
        String mode = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("device_profile", "auto");
        if (mode.equals("light")) return true;
        if (mode.equals("balanced")) return false;
        Boolean value = automatic;
        if (value != null) return value;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Auto mode counts a device as constrained if it reports low RAM, a memory class of at
        // most 128 MB, or less than 1.5 GiB of total memory.
        value = manager.isLowRamDevice() || manager.getMemoryClass() <= 128
                || info.totalMem < 1536L * 1024 * 1024;
        // Cached in a volatile field; concurrent first calls only recompute the same value.
        automatic = value;
        return value;
    }

    static int artworkBytes(Context context) {
        return (constrained(context) ? 6 : 16) * 1024 * 1024;
    }

    static int playerBytes(Context context) {
        return (constrained(context) ? 32 : 48) * 1024 * 1024;
    }
}
