/*
 * Runs the media driver's PCM capture and playout the way the native engine would, calling the
 * driver's engine-facing methods by reflection. The native record-buffer-ready call is shadowed so
 * it samples the record buffer. A proxy on the driver's status listener logs each callback name
 * before passing the call on to the real audio interface. Capture reads from a fake microphone,
 * and the test polls while the driver's record thread runs. Playout is observed through
 * ShadowAudioTrack's data listener.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** PCM capture and playout as the engine drives the media driver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmDriverTest.ShadowEngineCapture.class)
public class PcmDriverTest {

    /** Plays the engine: on each "buffer ready" it takes the first 10 ms from the record buffer. */
    @Implements(className = "com.jaltatia.clientservices.media.AndroidMediaDriver", isInAndroidSdk = false)
    public static class ShadowEngineCapture {
        /**
         * Thread-safe lists, because the record thread appends while the test thread reads.
         */
        static final List<Integer> chunks = new CopyOnWriteArrayList<>();
        @RealObject Object driver;

        @Implementation
        protected int nativeRecordBufferReady(long storage) {
            ByteBuffer recorded = ReflectionHelpers.getField(driver, "_recBuffer");
            // A 320-byte chunk whose byte 0 and byte 319 agree is logged as that byte's value;
            // anything else is logged as -1.
            chunks.add(recorded.get(0) == recorded.get(319) ? (int) recorded.get(0) : -1);
            return 0;
        }
    }

    final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Calls a driver method by reflection with no argument or a single int argument; any value
     * after the first is ignored.
     */
    int call(AndroidMediaDriver driver, String method, int... value) {
        return ReflectionHelpers.callInstanceMethod(driver, method,
                value.length == 0 ? new ClassParameter[0] : new ClassParameter[] {ClassParameter.from(int.class, value[0])});
    }

    @Test
    public void capturesAndPlaysPcmForTheEngine() throws Exception {
        MediaServicesInstance engine = new MediaServicesInstance(RuntimeEnvironment.getApplication(), new VoIPConfigurationAudio(), new VoIPConfigurationVideo());
        AndroidMediaDriver driver = ReflectionHelpers.getField(engine, "mDriver");
        AudioStateListener audio = (AudioStateListener) engine.getAudioInterface();
        // Each listener call is logged by name and then forwarded unchanged to the audio
        // interface, so the session tracking still happens.
        driver.setStatusListener((AudioStateListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AudioStateListener.class},
                (proxy, method, args) -> {
                    heard.add(method.getName());
                    return method.invoke(audio, args);
                }));
        // The microphone: three 10 ms chunks of 1, 2 and 3, then silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // After three chunks each read sleeps 5 ms and returns 0, so no further chunks
                // reach the engine and the record loop does not spin.
                if (n == 3) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                n++;
                // Absolute puts fill exactly size bytes and leave the buffer's position where it
                // was.
                for (int i = 0; i < size; i++) {
                    buffer.put(i, (byte) n);
                }
                return size;
            }
        });

        // InitRecording(16000) returns 320 bytes, one 10 ms chunk: 16000 Hz × 10 ms is 160
        // samples, at 2 bytes each.
        assertEquals(320, call(driver, "InitRecording", 16000));
        assertEquals(0, call(driver, "StartRecording"));
        // Waits up to 500 × 10 ms for the record thread to deliver three chunks.
        for (int wait = 0; wait < 500 && ShadowEngineCapture.chunks.size() < 3; wait++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(1, 2, 3), ShadowEngineCapture.chunks);
        assertTrue(heard.contains("onStartRecording"));
        // The audio interface holds a session id while recording and resets it to -1 when the
        // recording objects are released.
        assertTrue("the audio interface has the session", (int) ReflectionHelpers.getField(audio, "mSessionId") != -1);
        call(driver, "ReleaseRecordingObjects");
        assertEquals(-1, (int) ReflectionHelpers.getField(audio, "mSessionId"));
        // The record task ends on its own thread and tells the listener once more.
        for (int wait = 0; wait < 500 && heard.size() < 4; wait++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("onInitRecording", "onStartRecording", "onStopRecording", "onStopRecording"), heard);

        // Playout: what the engine leaves in the play buffer reaches the AudioTrack; zeros while muted.
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener track = (AudioTrack t, byte[] data, AudioFormat format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(track);
        // Cleared so the playback callbacks are checked on their own.
        heard.clear();
        assertEquals(0, call(driver, "InitPlayback", 16000));
        assertEquals(0, call(driver, "StartPlayback"));
        // Plays the engine's side: fill the play buffer, then ask the driver to play 320 bytes
        // from it.
        ByteBuffer playBuffer = ReflectionHelpers.getField(driver, "_playBuffer");
        for (int i = 0; i < 320; i++) {
            playBuffer.put(i, (byte) 9);
        }
        assertTrue(call(driver, "PlayAudio", 320) >= 0);
        // With playback muted the track receives zeros, even though the play buffer still holds
        // nines.
        driver.setPlaybackMute(true);
        assertTrue(call(driver, "PlayAudio", 320) >= 0);
        byte[] nines = new byte[320];
        Arrays.fill(nines, (byte) 9);
        assertArrayEquals(nines, played.get(0));
        assertArrayEquals(new byte[320], played.get(1));
        assertEquals(0, call(driver, "ReleasePlaybackObjects"));
        // PlayAudio returns -2 once the playback objects are released.
        assertEquals(-2, call(driver, "PlayAudio", 320));
        assertEquals(Arrays.asList("onInitPlayback", "onStartPlayback", "onStopPlayback"), heard);
        // The data listener is static in ShadowAudioTrack, so it is removed here.
        ShadowAudioTrack.removeAudioDataListener(track);
    }
}
