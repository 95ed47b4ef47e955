/*
 * Checks PlayerVolume, DeviceVolume and DeviceBudget against the Robolectric application. Each
 * test sets its inputs directly, through stored preferences or the shadowed audio manager's stream
 * volumes, and reads back the computed percent, step index or byte budget.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioManager;

/** Player and device volume, and the memory budget picked by the device profile setting. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    final Application context = RuntimeEnvironment.getApplication();

    /**
     * With nothing stored, restore leaves the player at 100 percent; set clamps before storing, so
     * 250 is kept as 100 under player/volume_percent, and restore reads a stored 42 back.
     */
    @Test public void playerVolumeIsStoredAsAClampedPercent() {
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        try {
            PlayerVolume.restore(context, player);
            assertEquals(100, PlayerVolume.percent(player));
            PlayerVolume.set(context, player, 37);
            assertEquals(37, PlayerVolume.percent(player));
            PlayerVolume.set(context, player, 250);
            assertEquals(100, context.getSharedPreferences("player", 0).getInt("volume_percent", -1));
            context.getSharedPreferences("player", 0).edit().putInt("volume_percent", 42).commit();
            PlayerVolume.restore(context, player);
            assertEquals(42, PlayerVolume.percent(player));
        } finally {
            player.release();
        }
    }

    @Test public void deviceVolumeMapsPercentsToTheStreamSteps() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadow = Shadows.shadowOf(audio);
        shadow.setStreamMaxVolume(15);
        shadow.setStreamVolume(7);
        // 7 of 15 steps is 46.7 percent, rounded to 47.
        assertEquals(47, DeviceVolume.percent(context));
        // Half of 15 steps is 7.5, rounded up to 8; percents above 100 or below 0 clamp to the
        // ends 15 and 0.
        assertEquals(8, DeviceVolume.index(50, 15));
        assertEquals(15, DeviceVolume.index(140, 15));
        assertEquals(0, DeviceVolume.index(-3, 15));
        DeviceVolume.set(context, 50);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(DeviceVolume.matches(context, 50));
        // A stream with no steps reads as 100 percent instead of dividing by zero.
        shadow.setStreamMaxVolume(0);
        assertEquals(100, DeviceVolume.percent(context));
    }

    @Test public void deviceProfileSettingOverridesTheMemoryCheck() {
        context.getSharedPreferences("settings", 0).edit().putString("device_profile", "light").commit();
        // The light profile gives 6 MiB for artwork and 32 MiB for the player, balanced 16 and 48
        // MiB, whatever the memory check would decide.
        assertEquals(6 << 20, DeviceBudget.artworkBytes(context));
        assertEquals(32 << 20, DeviceBudget.playerBytes(context));
        context.getSharedPreferences("settings", 0).edit().putString("device_profile", "balanced").commit();
        assertEquals(16 << 20, DeviceBudget.artworkBytes(context));
        assertEquals(48 << 20, DeviceBudget.playerBytes(context));
    }
}
