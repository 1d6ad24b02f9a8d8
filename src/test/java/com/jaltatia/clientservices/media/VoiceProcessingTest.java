/*
 * Checks which component handles echo cancellation, noise suppression and gain control in a
 * recording session: a platform AudioEffect, the engine's software effect, or neither. The outcome
 * depends on the requested mode, the platform effect types the device reports, and its model. A
 * shadow of the software effect stores the last mode each native setter received. start builds a
 * fresh audio interface on a chosen model with chosen platform effects registered, and record
 * starts a session. effects then reads the enabled platform effects by reflection and joins them
 * with the stored engine modes into one string that tests compare.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.audiofx.AudioEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Echo cancellation, noise suppression and gain control: the platform effect, the engine's, or off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceProcessingTest.ShadowSoftwareEffects.class)
public class VoiceProcessingTest {

    /** Plays the engine's software effects: keeps the last mode each was given. */
    @Implements(className = "com.jaltatia.clientservices.media.AudioEffectSoftware", isInAndroidSdk = false)
    public static class ShadowSoftwareEffects {
        /**
         * These are static so each test can read them without holding the shadow instance; null
         * means the setter was not called since the last reset.
         */
        static String ec, mobile, ns, agc, agcConfig;

        @Implementation
        protected int nativeSetEchoCancellationMode(int mode) {
            ec = EchoCancellationMode.fromInt(mode).name();
            return 0;
        }

        @Implementation
        protected int nativeSetEchoCancellationMobileMode(int mode) {
            mobile = EchoCancellationMobileMode.fromInt(mode).name();
            return 0;
        }

        @Implementation
        protected int nativeSetNoiseSuppressionMode(int mode) {
            ns = NoiseSuppressionMode.fromInt(mode).name();
            return 0;
        }

        @Implementation
        protected int nativeSetAutomaticGainControlMode(int mode) {
            agc = AutomaticGainControlMode.fromInt(mode).name();
            return 0;
        }

        @Implementation
        protected int nativeSetAutomaticGainControlConfiguration(boolean limiter, int target, int gain) {
            agcConfig = limiter + "/" + target + "/" + gain;
            return 0;
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    AudioInterface audio;

    void start(String model, UUID... platformEffects) {
        // mobile is not cleared here; record clears it, so each session's string shows only the
        // mobile mode that session set.
        ShadowSoftwareEffects.ec = ShadowSoftwareEffects.ns = ShadowSoftwareEffects.agc = ShadowSoftwareEffects.agcConfig = null;
        ShadowBuild.setModel(model);
        for (UUID type : platformEffects) {
            // Adds a descriptor whose type is the given effect UUID to what the platform's effect
            // query returns, so that effect counts as available on the device.
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), "Pre Processing", type.toString(), "Test"));
        }
        // The configuration is built after setModel so the model's defaults apply to it.
        audio = new MediaServicesInstance(context, new VoIPConfigurationAudio(), new VoIPConfigurationVideo()).getAudioInterface();
    }

    /** The engine's driver starts recording: effects are set up for the session. */
    void record() {
        ShadowSoftwareEffects.mobile = null;
        ((AudioStateListener) audio).onStartRecording(7);
    }

    /** The platform effects now on, then the engine's modes. */
    String effects() {
        List<String> on = new ArrayList<>();
        // Walks private fields by name: the platform-effect holder and then its three effect
        // slots. An effect is listed by its class simple name only when it exists and is enabled.
        Object platform = ReflectionHelpers.getField(audio, "mAudioEffectNative");
        for (String field : new String[] {"mEchoCanceller", "mNoiseSuppressor", "mAutomaticGainControl"}) {
            AudioEffect effect = ReflectionHelpers.getField(platform, field);
            if (effect != null && effect.getEnabled()) {
                on.add(effect.getClass().getSimpleName());
            }
        }
        return on + " EC " + ShadowSoftwareEffects.ec + "/" + ShadowSoftwareEffects.mobile + " NS " + ShadowSoftwareEffects.ns
                + " AGC " + ShadowSoftwareEffects.agc + " " + ShadowSoftwareEffects.agcConfig;
    }

    @Test
    public void modesAreAppliedToTheSession() {
        start("Pixel", AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC);
        audio.setEchoCancellationMode(EchoCancellationMode.MOBILE);
        audio.setEchoCancellationMobileMode(EchoCancellationMobileMode.QUIET_EARPIECE_OR_HEADSET);
        audio.setNoiseSuppressionMode(NoiseSuppressionMode.HIGH_SUPPRESSION);
        audio.setAutomaticGainControlMode(AutomaticGainControlMode.NATIVE);
        audio.setAutomaticGainControlConfiguration(new AutomaticGainControlConfiguration(false, 6, 12));
        assertEquals("nothing is applied before a session", "[] EC null/null NS null AGC null null", effects());

        record();
        // NATIVE gain control enables the platform AutomaticGainControl and sets the engine's AGC
        // to OFF without sending it a configuration. MOBILE echo cancellation and HIGH_SUPPRESSION
        // go to the engine.
        assertEquals("[AutomaticGainControl] EC MOBILE/QUIET_EARPIECE_OR_HEADSET NS HIGH_SUPPRESSION AGC OFF null", effects());
        // Mode changes during a session apply at once. AGC OFF disables the platform effect, and
        // NS DEFAULT, with a platform suppressor present, enables it and sets the engine's NS to
        // OFF.
        audio.setAutomaticGainControlMode(AutomaticGainControlMode.OFF);
        audio.setNoiseSuppressionMode(NoiseSuppressionMode.DEFAULT);
        assertEquals("[NoiseSuppressor] EC MOBILE/QUIET_EARPIECE_OR_HEADSET NS OFF AGC OFF null", effects());

        ((AudioStateListener) audio).onStopRecording(7);
        // Once the session stops, no platform effect is enabled. Only the bracketed list is
        // compared because the stored engine values keep whatever was last set.
        assertEquals("[]", effects().substring(0, 2));
    }

    @Test
    public void echoCancellationIsThePlatformsTheEnginesOrOffByModeAndDevice() {
        start("Pixel", AudioEffect.EFFECT_TYPE_AEC);
        // With a platform canceller present, DEFAULT and NATIVE use it and set the engine OFF,
        // while MOBILE runs in the engine with the earpiece-or-headset mode. The mobile mode stays
        // null unless MOBILE is chosen.
        String[][] cases = {
                {"OFF", "[] EC OFF/null"},
                {"DEFAULT", "[AcousticEchoCanceler] EC OFF/null"},
                {"NATIVE", "[AcousticEchoCanceler] EC OFF/null"},
                {"MOBILE", "[] EC MOBILE/QUIET_EARPIECE_OR_HEADSET"}};
        for (String[] c : cases) {
            audio.setEchoCancellationMode(EchoCancellationMode.valueOf(c[0]));
            record();
            assertEquals(c[0], c[1], effects().substring(0, c[1].length()));
        }
        // Routing to the speaker switches the engine's mobile mode to SPEAKERPHONE; 25 is the
        // length of the expected text.
        audio.setUserRequestedDevice(AudioDevice.speaker);
        record();
        assertEquals("[] EC MOBILE/SPEAKERPHONE", effects().substring(0, 25));
    }

    @Test
    public void withoutThePlatformEffectDefaultAndNativeFallBackToTheEngine() {
        start("Pixel");
        record();
        // With no platform effects, every default runs in the engine, and gain control receives
        // limiter true, target 3 and gain 9.
        assertEquals("[] EC DEFAULT/QUIET_EARPIECE_OR_HEADSET NS DEFAULT AGC DEFAULT true/3/9", effects());
        // NATIVE requests then reach the engine as DEFAULT, producing the same string.
        audio.setEchoCancellationMode(EchoCancellationMode.NATIVE);
        audio.setNoiseSuppressionMode(NoiseSuppressionMode.NATIVE);
        audio.setAutomaticGainControlMode(AutomaticGainControlMode.NATIVE);
        record();
        assertEquals("[] EC DEFAULT/QUIET_EARPIECE_OR_HEADSET NS DEFAULT AGC DEFAULT true/3/9", effects());
    }

    @Test
    public void aModelBlacklistedForTheEnginesEffectsGetsThemOff() {
        start("TC55");
        record();
        // On this model the engine sets all three effects OFF, and no platform effect is
        // registered to take over.
        assertEquals("[] EC OFF/null NS OFF AGC OFF null", effects());
    }

    @Test
    public void aModelBlacklistedForThePlatformEchoCancelerGetsTheEngines() {
        start("SM-G950U", AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC);
        audio.setEchoCancellationMode(EchoCancellationMode.DEFAULT);
        audio.setNoiseSuppressionMode(NoiseSuppressionMode.NATIVE);
        record();
        // On this model the registered platform canceller and suppressor stay disabled, and the
        // engine runs echo cancellation and noise suppression as DEFAULT. Only gain control uses
        // the platform effect.
        assertEquals("[AutomaticGainControl] EC DEFAULT/QUIET_EARPIECE_OR_HEADSET NS DEFAULT AGC OFF null", effects());
    }
}
