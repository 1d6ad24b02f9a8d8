package com.jaltatia.clientservices.media;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Whether the platform's own echo canceler, gain control and noise suppressor (android.media.audiofx)
 * may be used: the device has the effect and its model is not blacklisted for it.
 */
final class WebRtcAudioEffects
{
    /**
     * Models whose platform echo canceler and noise suppressor are not used: VoIPConfigurationAudio
     * sends these models to the engine's software echo cancellation and noise suppression.
     */
    private static final List<String> BLACKLISTED_AEC_MODELS = Arrays.asList("SM-G930W8", "SM-G935W8", "SM-G950U");
    private static final List<String> BLACKLISTED_NS_MODELS = BLACKLISTED_AEC_MODELS;
    /** No model is known to need the platform gain control kept off. */
    private static final List<String> BLACKLISTED_AGC_MODELS = Arrays.asList();

    private WebRtcAudioEffects()
    {
    }

    static boolean isAcousticEchoCancelerBlacklisted()
    {
        return BLACKLISTED_AEC_MODELS.contains(Build.MODEL);
    }

    static boolean isAutomaticGainControlBlacklisted()
    {
        return BLACKLISTED_AGC_MODELS.contains(Build.MODEL);
    }

    static boolean isNoiseSuppressorBlacklisted()
    {
        return BLACKLISTED_NS_MODELS.contains(Build.MODEL);
    }

    static boolean canUseAcousticEchoCanceler()
    {
        return AcousticEchoCanceler.isAvailable() && !isAcousticEchoCancelerBlacklisted();
    }

    static boolean canUseAutomaticGainControl()
    {
        return AutomaticGainControl.isAvailable() && !isAutomaticGainControlBlacklisted();
    }

    static boolean canUseNoiseSuppressor()
    {
        return NoiseSuppressor.isAvailable() && !isNoiseSuppressorBlacklisted();
    }
}
