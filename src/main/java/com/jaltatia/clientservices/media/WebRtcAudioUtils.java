package com.jaltatia.clientservices.media;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Platform checks for the audio code.
 */
final class WebRtcAudioUtils
{
    /** The Vantage model names, as AudioEffectSoftware knows them. */
    private static final List<String> VANTAGE_MODELS = Arrays.asList(
            AudioEffectSoftware.getVantageBetaName(),
            AudioEffectSoftware.getVantageName(),
            AudioEffectSoftware.getVantageK155Name(),
            AudioEffectSoftware.getVantageK165Name(),
            AudioEffectSoftware.getVantageK175Name());

    private WebRtcAudioUtils()
    {
    }

    /**
     * @return true on a Vantage desk phone: MODEL or else PRODUCT is a Vantage model name, matched
     * exactly as AudioEffectSoftware matches its blacklists
     */
    static boolean IsVantagePlatform()
    {
        return VANTAGE_MODELS.contains(Build.MODEL) || VANTAGE_MODELS.contains(Build.PRODUCT);
    }

    /**
     * @return true on a Vantage K155, matched the same way
     */
    static boolean IsVantageK155()
    {
        String k155 = AudioEffectSoftware.getVantageK155Name();
        return k155.equals(Build.MODEL) || k155.equals(Build.PRODUCT);
    }

    static boolean runningOnJellyBeanOrHigher()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
