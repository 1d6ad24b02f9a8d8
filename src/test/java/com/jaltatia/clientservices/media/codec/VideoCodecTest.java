/*
 * Drives VideoEncoder and VideoDecoder under Robolectric with a fake codec list and pass-through
 * MediaCodec shadows, and replaces their engine-facing callbacks with shadows that feed two ASCII
 * frames and record what comes back. addCodec registers each codec twice: in ShadowMediaCodecList,
 * so driver selection can see name, mime, profiles and colour format, and in ShadowMediaCodec, so
 * the codec that gets created copies input to output. Tests call the private pump steps
 * dequeueInputBuffer and dequeueOutputBuffer by reflection, then compare the recorded strings. The
 * last test checks VideoMediaFormat's crop arithmetic on its own.
 */
package com.jaltatia.clientservices.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Both shadows apply to every test in the class, so the real handle* bodies never run here; each
 * encoder or decoder gets its own shadow instance, with its own frame list and record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoCodecTest.ShadowVideoEncoder.class, VideoCodecTest.ShadowVideoDecoder.class})
public class VideoCodecTest {

    /** The engine's side of a codec: it fills input buffers from a list and keeps what comes out. */
    public static class EngineSide {
        /**
         * Each shadow starts with exactly two frames; fill removes from the front, so a third fill
         * would make ArrayList.remove(0) throw IndexOutOfBoundsException.
         */
        final List<String> frames = new ArrayList<>(Arrays.asList("frame1", "frame2"));
        /**
         * Holds every output frame and, for the decoder, every format change, in arrival order, as
         * strings the tests compare whole.
         */
        final List<String> seen = new ArrayList<>();

        /**
         * Writes the next frame at the buffer's current position and sets BufferInfo to offset 0,
         * the frame's byte length, presentation time 1000 and no flags; offset 0 matches the data
         * only if the buffer arrives with position 0.
         */
        void fill(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            byte[] data = frames.remove(0).getBytes(StandardCharsets.US_ASCII);
            buffer.put(data);
            info.set(0, data.length, 1000, 0);
        }

        /**
         * Copies info.size bytes from info.offset, reads them as ASCII and appends the suffix,
         * e.g. the six bytes of frame2 plus the decoder's suffix give "frame2 1920x1080 colour
         * 19".
         */
        void take(ByteBuffer buffer, MediaCodec.BufferInfo info, String extra) {
            byte[] data = new byte[info.size];
            // get reads from the buffer's position, so moving it to info.offset makes the copy
            // start where the codec put the data.
            buffer.position(info.offset);
            buffer.get(data);
            seen.add(new String(data, StandardCharsets.US_ASCII) + extra);
        }
    }

    // A class-name @Implements with isInAndroidSdk false lets Robolectric shadow an app class;
    // each @Implementation method replaces the real method with the same signature.
    @Implements(className = "com.jaltatia.clientservices.media.codec.VideoEncoder", isInAndroidSdk = false)
    public static class ShadowVideoEncoder extends EngineSide {
        @Implementation
        protected void handleInputBuffer(int colorFormat, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            fill(buffer, info);
        }

        @Implementation
        protected void handleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            take(buffer, info, "");
        }
    }

    @Implements(className = "com.jaltatia.clientservices.media.codec.VideoDecoder", isInAndroidSdk = false)
    public static class ShadowVideoDecoder extends EngineSide {
        @Implementation
        protected void handleInputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            fill(buffer, info);
        }

        @Implementation
        protected void handleOutputFormatChanged(int color, int width, int height, int left, int top, int right, int bottom) {
            // right and bottom are inclusive crop edges, so a full 1920x1080 frame is recorded as
            // 1919,1079.
            seen.add("format " + width + "x" + height + " " + right + "," + bottom + " colour " + color);
        }

        @Implementation
        protected void handleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info, int color, int width, int height,
                int left, int top, int right, int bottom) {
            // Each output frame is tagged with the size and colour passed along with it, so the
            // test can see they agree with the last format change.
            take(buffer, info, " " + width + "x" + height + " colour " + color);
        }
    }

    // Registers one fake codec for both lookup and creation. Every profile gets level AVCLevel31,
    // and NV21 is the only colour format offered; with no profiles given, the capabilities carry
    // an empty profile list, as for the VP8 encoder.
    private static void addCodec(String name, boolean encoder, String mime, int... profiles) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel31;
        }
        // This entry is what the driver search reads: name, encoder flag, mime, profile levels and
        // colour formats.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(encoder)
                        .setProfileLevels(levels).setColorFormats(new int[] {VideoCodecInfo.COLOR_FORMAT_NV21}).build())
                .build());
        // The codec copies each input buffer unchanged to its output, so whatever fill writes
        // comes back to take.
        ShadowMediaCodec.CodecConfig.Codec copy = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            /** Decoders output planar frames, whatever colour format they were asked for. */
            @Override
            public void onConfigured(MediaFormat outputFormat, Surface surface, MediaCrypto crypto, int flags) {
                if (!encoder) {
                    outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Planar);
                }
            }
        };
        // The CodecConfig sizes are the input and output buffer sizes Robolectric allocates, 64
        // bytes each, enough for the six-byte frames.
        if (encoder) {
            ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(64, 64, copy));
        } else {
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64, 64, copy));
        }
    }

    // Order matters, because the search takes the first codec that fits: the Baseline-only
    // encoders come before enc.avc.high. No VP8 decoder and no HEVC codec is added, so those
    // lookups find nothing.
    private static void addCodecs() {
        addCodec("enc.avc.base", true, "video/avc", CodecProfileLevel.AVCProfileBaseline);
        addCodec("OMX.v4l.h264.encoder", true, "video/avc", CodecProfileLevel.AVCProfileBaseline);
        addCodec("enc.avc.high", true, "video/avc", CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileHigh);
        addCodec("dec.avc.high", false, "video/avc", CodecProfileLevel.AVCProfileHigh);
        addCodec("OMX.v4l.h264.decoder", false, "video/avc", CodecProfileLevel.AVCProfileMain);
        addCodec("enc.vp8", true, "video/x-vnd.on2.vp8");
    }

    /** Calls a pump step as the engine does. */
    private static boolean pump(Object codec, String step) {
        // The step is private and takes no arguments; the tests treat true as "a buffer was
        // handled" and repeat output steps until false.
        return ReflectionHelpers.<Boolean>callInstanceMethod(codec, step);
    }

    @Test
    public void driverIsTheFirstCodecThatFitsThePlatformsRules() {
        addCodecs();
        // Elsewhere H.264 needs High profile; other formats take the first codec of their kind.
        assertEquals("enc.avc.high", VideoEncoder.getDriverForFormat("video/avc"));
        // The same rule applies to decoders: dec.avc.high is the only High-profile H.264 decoder,
        // so the Main-profile v4l decoder is passed over.
        assertEquals("dec.avc.high", VideoDecoder.getDriverForFormat("video/avc"));
        assertEquals("enc.vp8", VideoEncoder.getDriverForFormat("video/x-vnd.on2.vp8"));
        // A search that finds nothing returns an empty string, not null.
        assertEquals("", VideoDecoder.getDriverForFormat("video/x-vnd.on2.vp8"));
        assertEquals("", VideoEncoder.getDriverForFormat("video/hevc"));

        // A Vantage desk phone takes its v4l codecs for H.264 whatever their profiles.
        ShadowBuild.setModel("K175");
        // Once the model is set, the v4l encoder is chosen even though it offers only Baseline,
        // ahead of enc.avc.high.
        assertEquals("OMX.v4l.h264.encoder", VideoEncoder.getDriverForFormat("video/avc"));
        assertEquals("OMX.v4l.h264.decoder", VideoDecoder.getDriverForFormat("video/avc"));
        // The overload that takes a boolean gives the same decoder when passed false.
        assertEquals("OMX.v4l.h264.decoder", VideoDecoder.getDriverForFormat("video/avc", false));
        // The model rule touches only H.264; VP8 still takes the first encoder of its kind.
        assertEquals("enc.vp8", VideoEncoder.getDriverForFormat("video/x-vnd.on2.vp8"));
    }

    @Test
    public void encoderMovesTheEnginesFramesThroughMediaCodec() throws Exception {
        addCodecs();
        VideoEncoder encoder = new VideoEncoder(1, "video/avc", "enc.avc.high");
        // setFormat refuses a mime other than the one the encoder was built with, and accepts its
        // own.
        assertFalse(encoder.setFormat("video/x-vnd.on2.vp8", 320, 240, 100000, 15, 1, 1));
        assertTrue(encoder.setFormat("video/avc", 640, 360, 500000, 30, CodecProfileLevel.AVCProfileHigh,
                CodecProfileLevel.AVCLevel31));
        // Before start there is no running codec, so the input step does nothing and returns
        // false.
        assertFalse(pump(encoder, "dequeueInputBuffer"));
        encoder.start();
        // The check after the restart below reads this same reference, so a restart reconfigures
        // the existing MediaCodec rather than replacing it.
        MediaCodec codec = ReflectionHelpers.getField(encoder, "m_codec");
        assertEquals(640, codec.getInputFormat().getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(500000, codec.getInputFormat().getInteger(MediaFormat.KEY_BIT_RATE));

        // One input step queues frame1; the loop then drains output until the step returns false,
        // and exactly one frame comes back, unchanged by the copying codec.
        assertTrue(pump(encoder, "dequeueInputBuffer"));
        while (pump(encoder, "dequeueOutputBuffer")) {
        }
        // Shadow.extract returns the shadow bound to this encoder, where fill and take kept their
        // lists.
        ShadowVideoEncoder engine = Shadow.extract(encoder);
        assertEquals(Arrays.asList("frame1"), engine.seen);

        // A new bit rate goes to the running codec and into the next configuration.
        encoder.requestBitRate(800000);
        encoder.requestKeyFrame();
        // Restarting applies the bit rate requested above, 800000, to the configuration.
        encoder.start();
        assertEquals(800000, codec.getInputFormat().getInteger(MediaFormat.KEY_BIT_RATE));

        encoder.stop();
        // After stop the input step is idle again, and destroy releases the codec and sets the
        // field to null.
        assertFalse(pump(encoder, "dequeueInputBuffer"));
        encoder.destroy();
        assertEquals(null, ReflectionHelpers.getField(encoder, "m_codec"));
    }

    @Test
    public void decoderMovesTheEnginesFramesThroughMediaCodecAndResets() {
        addCodecs();
        VideoDecoder decoder = new VideoDecoder(1, "video/avc", "dec.avc.high");
        // The decoder, like the encoder, takes only the mime it was built with.
        assertTrue(decoder.setFormat("video/avc"));
        assertFalse(decoder.setFormat("video/x-vnd.on2.vp8"));
        decoder.start();
        ShadowVideoDecoder engine = Shadow.extract(decoder);

        // The first frame is queued, then a reset flushes it before the second is taken.
        assertTrue(pump(decoder, "dequeueInputBuffer"));
        // reset flushes frame1, which is already queued, so only frame2 comes out, after one
        // format change.
        decoder.reset();
        assertTrue(pump(decoder, "dequeueInputBuffer"));
        while (pump(decoder, "dequeueOutputBuffer")) {
        }
        // 19 is CodecCapabilities.COLOR_FormatYUV420Planar, the colour onConfigured forces on
        // decoders; the format change is recorded before the first buffer.
        assertEquals(Arrays.asList("format 1920x1080 1919,1079 colour 19", "frame2 1920x1080 colour 19"), engine.seen);

        decoder.stop();
        // A reset after stop leaves no running codec, so the output step returns false.
        decoder.reset();
        assertFalse(pump(decoder, "dequeueOutputBuffer"));
        decoder.destroy();
        assertEquals(null, ReflectionHelpers.getField(decoder, "m_codec"));
    }

    @Test
    public void mediaFormatGivesSizeAndInclusiveCrop() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 368);
        // Without crop keys the format counts as not cropped, and the cropped height is the full
        // 368.
        VideoMediaFormat plain = new VideoMediaFormat(format);
        assertFalse(plain.IsCropped());
        assertEquals(368, plain.CroppedHeight());

        // crop-bottom is inclusive: bottom 359 with top 0 gives 359 - 0 + 1 = 360 rows, and the
        // width stays 640 because no left or right crop is set.
        format.setInteger("crop-bottom", 359);
        VideoMediaFormat cropped = new VideoMediaFormat(format);
        assertTrue(cropped.IsCropped());
        assertEquals(640, cropped.CroppedWidth());
        assertEquals(360, cropped.CroppedHeight());
        // Two formats that differ only in their crop are not Equals.
        assertFalse(cropped.Equals(plain));
    }
}
