package ru.jaltador.films;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Host setting: the device's decoders for the stand-ins' H.264 + AAC (stereo) media, as Robolectric's
 * MediaCodec shadows; Robolectric resets them after every test. The video decoder passes each
 * buffer through; the audio decoder gives an AAC frame's worth of silent PCM (1024 samples x 2
 * channels x 16 bits), whole frames as the audio sink expects.
 */
final class Decoders {
    private Decoders() {}

    static void install() {
        add("host.h264.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel62,
            (in, out) -> out.put(in));
        add("host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, CodecProfileLevel.AACObjectLC, 0, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[4096]);
        });
    }

    private static void add(String name, String mime, int profile, int level, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel supported = new CodecProfileLevel();
        supported.profile = profile;
        supported.level = level;
        CodecCapabilitiesBuilder capabilities = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setIsEncoder(false).setProfileLevels(new CodecProfileLevel[] {supported});
        if (mime.startsWith("video/")) capabilities.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
    }
}
