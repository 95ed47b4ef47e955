/*
 * Chooses whether a compatibility audio path is used, and builds the ExoPlayer renderers factory
 * for either choice. When the path is on, inputs of 1 to 8 channels are downmixed to stereo
 * through fixed matrices and played through a 16-bit sink, and extension decoders are preferred
 * over platform ones.
 */
package ru.jaltador.films;

import android.content.Context;
import android.os.Build;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

final class AudioCompat {
    /**
     * A stored "audio_compat" value wins. Without one, the default is on only for Android 9 (API
     * 28) devices that are not TVs.
     */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(
                "audio_compat", Build.VERSION.SDK_INT == Build.VERSION_CODES.P && !Ui.isTv(context));
    }

    static DefaultRenderersFactory renderers(Context appContext, boolean compatible) {
        DefaultRenderersFactory factory = new DefaultRenderersFactory(appContext) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean floatOutput, boolean playbackParams) {
                if (!compatible) return super.buildAudioSink(context, floatOutput, playbackParams);
                ChannelMixingAudioProcessor mixer = new ChannelMixingAudioProcessor();
                // Registers one matrix for each input count from 1 to 8, each mapping to two
                // outputs.
                for (int channels = 1; channels <= 8; channels++)
                    mixer.putChannelMixingMatrix(matrix(channels));
                return new DefaultAudioSink.Builder()
                        .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                        .setEnableFloatOutput(false)
                        .setEnableAudioTrackPlaybackParams(false)
                        .setAudioProcessors(new AudioProcessor[]{mixer})
                        .build();
            }
        };
        factory.setExtensionRendererMode(compatible
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        factory.setEnableDecoderFallback(true);
        return factory;
    }

    /**
     * Coefficients are stored two per input: index input*2 is that input's left share and
     * input*2+1 its right. Inputs 0 and 1 go straight to left and right.
     */
    static ChannelMixingMatrix matrix(int channels) {
        if (channels <= 2)
            return ChannelMixingMatrix.createForConstantPower(channels, 2);
        float[] coefficients = new float[channels * 2];
        coefficients[0] = 1f;
        coefficients[3] = 1f;
        if (channels == 4) {
            coefficients[4] = .7071f; coefficients[7] = .7071f;
        } else {
            // With five or more inputs, input 2 feeds both sides at about -3 dB. With six or more,
            // input 3 gets no coefficient and is dropped.
            coefficients[5] = .7071f; coefficients[4] = .7071f;
            if (channels == 5) { coefficients[6] = .7071f; coefficients[9] = .7071f; }
            if (channels >= 6) { coefficients[8] = .7071f; coefficients[11] = .7071f; }
        }
        if (channels == 7) { coefficients[12] = .35f; coefficients[13] = .35f; }
        // Seven inputs split input 6 across both sides at .35. Eight inputs send inputs 6 and 7 to
        // left and right at .5.
        if (channels == 8) { coefficients[12] = .5f; coefficients[15] = .5f; }
        float left = 0f;
        float right = 0f;
        for (int input = 0; input < channels; input++) {
            left += coefficients[input * 2];
            right += coefficients[input * 2 + 1];
        }
        // Keeps each output's summed gain at or below 1. For 6 channels, left = 1 + .7071 + .7071
        // = 2.4142, so every coefficient is scaled by about 0.414.
        float normalize = 1f / Math.max(1f, Math.max(left, right));
        return new ChannelMixingMatrix(channels, 2, coefficients).scaleBy(normalize);
    }
}
