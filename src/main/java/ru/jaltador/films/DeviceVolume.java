/*
 * Reads and sets the media stream volume as a 0–100 percentage. set writes the converted index,
 * then confirms it through matches, which reads the stream again. set reports failures as
 * IOException with user-facing messages, while the reads fall back to 100 or false.
 */
package ru.jaltador.films;

import android.content.Context;
import android.media.AudioManager;

import java.io.IOException;

final class DeviceVolume {
    static int percent(Context context) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A zero maximum or any error reports full volume; otherwise 7 of 15 reads as 47.
            return maximum > 0
                    ? Math.round(100f * audio.getStreamVolume(AudioManager.STREAM_MUSIC) / maximum)
                    : 100;
        } catch (Exception e) {
            return 100;
        }
    }

    /** Converts the UI percentage to the Android stream's actual discrete range. */
    static int index(int percent, int maximum) {
        int safe = Math.max(0, Math.min(100, percent));
        // Out-of-range input is clamped; 50% of 15 steps is 7.5, which Math.round makes 8.
        return Math.round(safe * maximum / 100f);
    }

    static boolean matches(Context context, int percent) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return !audio.isVolumeFixed() && audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    == index(percent, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } catch (Exception e) {
            return false;
        }
    }

    static void set(Context context, int percent) throws IOException {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null || audio.isVolumeFixed())
                throw new IOException("Громкость этого выхода зафиксирована. Используйте пульт телевизора или аудиосистемы.");
            int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Flag 0 changes the volume without showing the system volume UI or playing a sound.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, index(percent, maximum), 0);
            // Reading back catches devices that silently ignore or alter the request.
            if (!matches(context, percent))
                throw new IOException("Устройство не подтвердило изменение громкости");
        } catch (SecurityException e) {
            throw new IOException("Устройство запретило управление громкостью", e);
        }
    }
}
