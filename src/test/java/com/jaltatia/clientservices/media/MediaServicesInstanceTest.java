/*
 * Tests MediaServicesInstance with its native methods replaced by shadows. ShadowEngine keeps the
 * configurations given to nativeInit, answers the version and log level, and records alarm
 * expiries. ShadowPlayerEngine keeps the arguments of the player's native creation. The tests
 * cover log routing, alarms with their receivers, delayed wake-lock release, closing the engine
 * and creating the file player. Shadow state is static and is never reset; only the log provider
 * is cleared after each test.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import com.jaltatia.clientservices.client.Client;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The engine's start and close, version, log level and log callback, its alarms and wake locks, the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaServicesInstanceTest.ShadowEngine.class, MediaServicesInstanceTest.ShadowPlayerEngine.class})
public class MediaServicesInstanceTest {

    /**
     * Plays the engine: the configurations it starts with, its version, its log level and the
     * alarm expiries it is told of.
     */
    @Implements(className = "com.jaltatia.clientservices.media.MediaServicesInstance", isInAndroidSdk = false)
    public static class ShadowEngine {
        static List<Object> configurations;
        static int logLevel;
        /**
         * Holds each expiry as an alarm token followed by a wake lock value, in call order.
         */
        static final List<Long> expired = new ArrayList<>();

        @Implementation
        protected void nativeInit(AndroidMediaDriver driver, VoIPConfigurationAudio audioConfig, VoIPConfigurationVideo videoConfig) {
            configurations = Arrays.asList(audioConfig, videoConfig);
        }

        @Implementation
        protected static String nativeGetVersion() {
            return "9.1";
        }

        @Implementation
        protected static int nativeGetLogLevel() {
            return logLevel;
        }

        @Implementation
        protected static void nativeSetLogLevel(int level) {
            logLevel = level;
        }

        @Implementation
        protected void alarmExpiryCallback(long alarmToken, long wakeLock) {
            expired.addAll(Arrays.asList(alarmToken, wakeLock));
        }
    }

    /** Plays the engine's player: keeps what it was created with. */
    @Implements(className = "com.jaltatia.clientservices.media.AudioFilePlayerImpl", isInAndroidSdk = false)
    public static class ShadowPlayerEngine {
        static List<Object> created;

        @Implementation
        protected void createNativeObject(Object context, Object assets, long engine, AudioFilePlayerListener listener, String file) {
            created = Arrays.asList(context, assets, engine, listener, file);
        }
    }

    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unsetProvider() {
        Logger.setLogProvider(null);
    }

    // Counts the registered receivers whose first filter action carries the media-services alarm
    // marker, which is one receiver per pending alarm.
    int alarmReceivers() {
        int n = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            n += wrapper.getIntentFilter().getAction(0).contains(".JaltatiaClientServices.MEDIA_SERVICES_ALARM-") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startsAndClosesTheEngineAndRoutesItsLog() {
        VoIPConfigurationAudio audioConfig = new VoIPConfigurationAudio();
        VoIPConfigurationVideo videoConfig = new VoIPConfigurationVideo();
        // The engine is built through Client, and the very same configuration objects reach
        // nativeInit, as assertSame checks.
        MediaServicesInstance engine = new Client(context, audioConfig, videoConfig).getMediaEngine();
        assertSame(audioConfig, ShadowEngine.configurations.get(0));
        assertSame(videoConfig, ShadowEngine.configurations.get(1));
        // On a plain device the list holds two entries, the handset and the speaker.
        assertEquals(2, engine.getAudioInterface().getDevices().size());
        assertEquals("9.1", MediaServicesInstance.getVersion());
        MediaServicesInstance.setLogLevel(LogLevel.DEBUG);
        // LogLevel.DEBUG is passed to the native side as 3 and read back as DEBUG.
        assertEquals(3, ShadowEngine.logLevel);
        assertEquals(LogLevel.DEBUG, MediaServicesInstance.getLogLevel());

        List<String> seen = new ArrayList<>();
        MediaServicesInstance.setLogProvider((message, level, tag) -> seen.add(level + " " + tag + " " + message));
        // The message and tag arrive as UTF-8 bytes and reach the provider decoded, non-ASCII
        // letters included.
        MediaServicesInstance.onLogMessage("gr\u00fc\u00df".getBytes(StandardCharsets.UTF_8), LogLevel.INFO, "Eng".getBytes(StandardCharsets.UTF_8));
        assertEquals("INFO Eng gr\u00fc\u00df", seen.get(0));

        engine.close();
        // After close the audio interface no longer has a device list, so getDevices returns null.
        assertNull(engine.getAudioInterface().getDevices());
    }

    @Test
    public void alarmsWakeTheEngineOnceAndWakeLocksAreReleasedAfterTheDelay() {
        MediaServicesInstance engine = new MediaServicesInstance(context, new VoIPConfigurationAudio(), new VoIPConfigurationVideo());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Alarm ids count up from 1. The second argument is the token later passed to
        // alarmExpiryCallback.
        assertEquals(1, engine.setAlarm(1000, 77));
        assertEquals(2, engine.setAlarm(5000, 88));
        assertEquals(3, engine.setAlarm(9000, 99));
        // Android 12 and newer refuse a PendingIntent that does not say whether it is mutable.
        assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isImmutable());
        // Cancelling alarm 3 removes both its scheduled alarm and its receiver.
        engine.cancelAlarm(3);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2, alarmReceivers());

        // The earliest alarm, set with 1000 and token 77, fires. The engine gets token 77 with
        // wake lock 1, a wake lock is held, and that alarm and its receiver are gone.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(77L, 1L), ShadowEngine.expired);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, alarmReceivers());

        engine.setWakeLockReleaseDelay(200);
        // With a 200 ms release delay, wake lock 1 is still held after 199 ms and released at 200
        // ms.
        engine.releaseWakeLock(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(wakeLock.isHeld());

        // Closing the engine cancels the alarm still pending.
        engine.close();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, alarmReceivers());
    }

    @Test
    public void createsTheEnginesFilePlayerWithTheToneFolder() {
        VoIPConfigurationAudio config = new VoIPConfigurationAudio();
        config.setToneFilePath("/data/tones");
        MediaServicesInstance engine = new MediaServicesInstance(context, config, new VoIPConfigurationVideo());
        AudioFilePlayerListener listener = new AudioFilePlayerListener() { };
        AudioFilePlayer player = engine.getAudioInterface().createAudioFilePlayer(context, listener);
        assertTrue(player instanceof AudioFilePlayerImpl);
        // The player is created with the context, its assets, the native engine handle, the
        // listener and the tone folder from the audio configuration.
        assertEquals(Arrays.asList(context, context.getAssets(), engine.getNativeMediaEngine(), listener, "/data/tones"), ShadowPlayerEngine.created);
    }
}
