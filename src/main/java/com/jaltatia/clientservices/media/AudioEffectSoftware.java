package com.jaltatia.clientservices.media;

import android.os.Build;

import java.util.Arrays;

/**
 * Audio Effect manager that handles software acoustic echo cancellation, automatic gain control
 * and noise suppression.
 */
@SuppressWarnings({"unused", "CanBeFinal"})
class AudioEffectSoftware extends Logger
{
    /** The following models are blacklisted. **/
    /** Vantage Beta model **/
    private static final String sVantageBetaName   = "brio";
    /** Vantage model **/
    private static final String sVantageName   = "Vantage";
    /** Vantage K155 model **/
    private static final String sVantageK155Name = "K155";
    /** Vantage K165 model **/
    private static final String sVantageK165Name = "K165";
    /** Vantage K175 model **/
    private static final String sVantageK175Name = "K175";
    /** Zebra TC55 model **/
    private static final String sZebraTC55Name = "TC55";
    /** Zebra MC40N0 model **/
    private static final String sZebraMC4Name = "MC40N0";

    /** List of blacklisted models**/
    private static final String[] BLACKLISTED_EC_MODELS =  {sVantageBetaName, sVantageName, sVantageK155Name, sVantageK165Name, sVantageK175Name, sZebraTC55Name, sZebraMC4Name};
    // The three lists hold the same names today. They are separate so each effect can be blocked
    // per model on its own.
    private static final String[] BLACKLISTED_AGC_MODELS = {sVantageBetaName, sVantageName, sVantageK155Name, sVantageK165Name, sVantageK175Name, sZebraTC55Name, sZebraMC4Name};
    private static final String[] BLACKLISTED_NS_MODELS =  {sVantageBetaName, sVantageName, sVantageK155Name, sVantageK165Name, sVantageK175Name, sZebraTC55Name, sZebraMC4Name};


    /** Opaque Native Storage **/
    private long mNativeStorage = 0;

    /**
     * Constructor
     * @param nativeMediaEngine Opaque JNI storage
     */
    AudioEffectSoftware(final long nativeMediaEngine)
    {
        logD("");
        // The engine handle is passed straight to native code; this class keeps no copy of it.
        nativeInit(nativeMediaEngine);
    }

    /** Shutting down software audio adaptor */
    public void shutdown()
    {
        logD("");
        // Close on the native side first, then clear the stored handle so it reads 0 after
        // shutdown.
        nativeClose();
        mNativeStorage= 0;
    }

    // These getters expose the blocked model names to other code; the lists themselves stay
    // private.
    public static String getVantageBetaName()
    {
        return sVantageBetaName;
    }

    public static String getVantageName()
    {
        return sVantageName;
    }

    public static String getVantageK155Name() { return sVantageK155Name; }

    public static String getVantageK165Name() { return sVantageK165Name; }

    public static String getVantageK175Name() {return sVantageK175Name;}

    public static String getZebraTC55Name() {return sZebraTC55Name;}

    public static String getZebraMC4Name() {return sZebraMC4Name;}

    /**
     * Sets the automatic gain control mode; blacklisted devices are always set to OFF.
     *
     * @param mode mode of AGC
     * @return true if successful, false otherwise
     */
    public boolean setAutomaticGainControlMode(final AutomaticGainControlMode mode)
    {
        boolean blackListed = isBlackListedForAutomaticGainControl();
        AutomaticGainControlMode allowedMode;
        if (blackListed)
        {
            // Blocked devices still send OFF to native code, so any mode set earlier is switched
            // off rather than left running.
            allowedMode = AutomaticGainControlMode.OFF;
        }
        else
        {
            allowedMode = mode;
        }

        boolean result = false;
        logD("calling nativeSetAutomaticGainControlMode(" + allowedMode.name() +")");
        int iResult = nativeSetAutomaticGainControlMode(allowedMode.intValue());
        if (iResult == 0)
        {
            logI(": " + allowedMode);
            result = true;
        }
        else
        {
            //We should never enter this state but will log an error message if it becomes reality.
            logE(": nativeSetAutomaticGainControlMode(" + allowedMode.name() + ") = " + iResult);
        }

        // A blocked device returns false even when native code accepted OFF, so the caller learns
        // the requested mode was not applied. This holds even when OFF was the mode requested.
        return result && !blackListed;
    }

    /**
     * Gets the automatic gain control mode.
     *
     * @return the current mode, or null if an error has occurred
     */
    public AutomaticGainControlMode getAutomaticGainControlMode()
    {
        AutomaticGainControlMode mode = null;

        // One-element array used as an out-parameter that native code fills in.
        int iMode[] = new int[1];
        logD("calling nativeGetAutomaticGainControlMode");
        int iResult = nativeGetAutomaticGainControlMode(iMode);
        if (iResult == 0)
        {
            // mode stays null when native code reports an error, which is the null return
            // described above.
            mode = AutomaticGainControlMode.fromInt(iMode[0]);
            logI("= " + mode);
        }
        else
        {
            logE("nativeGetAutomaticGainControlMode = " + iResult);
        }

        return mode;
    }

    // config is dereferenced at once, so it must not be null. Unlike the mode setters, this one
    // does not check the blacklist.
    public boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration config)
    {
        boolean result = false;

        boolean limiterEnable                  = config.isLimiterEnabled();
        int     targetLeveldBOv                = config.getTargetLeveldBOv();
        int     digitalCompressionGaindB       = config.getDigitalCompressionGaindB();

        logD("calling nativeSetAutomaticGainControlConfiguration");

        int iResult = nativeSetAutomaticGainControlConfiguration(limiterEnable, targetLeveldBOv, digitalCompressionGaindB);
        if (iResult == 0)
        {
            result = true;
            logI("limiterEnable: " + limiterEnable +
                    " targetLevel: " + targetLeveldBOv +
                    " compressionGain: " + digitalCompressionGaindB + ")");
        }
        else
        {
            //We should never enter this state but will log an error message if it becomes reality.
            logE("limiterEnable: " + limiterEnable +
                    " targetLevel: " + targetLeveldBOv +
                    " compressionGain: " + digitalCompressionGaindB + ", nativeSetAutomaticGainControlConfiguration = " + iResult);
        }

        return result;
    }

    public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration()
    {
        AutomaticGainControlConfiguration config = null;

        // Each one-element array receives one value from native code.
        boolean limiterEnable[] = new boolean[1];
        int     targetLeveldBOv[] = new int[1];
        int     digitalCompressionGaindB[] = new int[1];

        logD("calling nativeGetAutomaticGainControlConfiguration");
        int iResult = nativeGetAutomaticGainControlConfiguration(limiterEnable,
                targetLeveldBOv,
                digitalCompressionGaindB);

        if (iResult == 0)
        {
            // A configuration is built only on success; on error the method returns null.
            config = new AutomaticGainControlConfiguration(limiterEnable[0], targetLeveldBOv[0], digitalCompressionGaindB[0]);
            logI("= limiterEnable: " + limiterEnable[0] +
                    " targetLevel: " + targetLeveldBOv[0] +
                    " compressionGain: " + digitalCompressionGaindB[0]);
        }
        else
        {
            logE("nativeGetAutomaticGainControlConfiguration = " + iResult);
        }

        return config;
    }

    /**
     * Sets the echo cancellation mode; blacklisted devices are always set to OFF.
     *
     * @param mode
     * @return true if successful, false otherwise
     */
    public boolean setEchoCancellationMode(final EchoCancellationMode mode)
    {
        // The blacklist rules match setAutomaticGainControlMode: the mode is forced to OFF, and a
        // blocked device returns false.
        boolean blackListed = isBlackListedForEchoCancellation();
        EchoCancellationMode allowedMode;
        if (blackListed)
        {
            allowedMode = EchoCancellationMode.OFF;
        }
        else
        {
            allowedMode = mode;
        }

        boolean result = false;
        logD("calling nativeSetEchoCancellationMode(" + allowedMode.name() + ")");
        // OFF is still sent on blocked devices, so any echo cancellation mode set earlier is
        // switched off.
        int iResult = nativeSetEchoCancellationMode(allowedMode.intValue());
        if (iResult == 0)
        {
            logI(": " + allowedMode);
            result = true;
        }
        else
        {
            //We should never enter this state but will log an error message if it becomes reality.
            logE(": nativeSetEchoCancellationMode(" + allowedMode.name() + ") = " + iResult);
        }

        return result && !blackListed;
    }

    /**
     * Gets the echo cancellation mode.
     *
     * @return the current mode, or null if an error has occurred
     */
    public EchoCancellationMode getEchoCancellationMode()
    {
        EchoCancellationMode mode = null;

        int iMode[] = new int[1];
        logD("calling nativeGetEchoCancellationMode");
        int iResult = nativeGetEchoCancellationMode(iMode);
        if (iResult == 0)
        {
            mode = EchoCancellationMode.fromInt(iMode[0]);
            logI("= " + mode);
        }
        else
        {
            logE("nativeGetEchoCancellationMode = " + iResult);
        }

        return mode;
    }

    /**
     * Sets the mobile echo cancellation mode.
     *
     * @param mode
     * @return true if successful, false otherwise
     */
    public boolean setEchoCancellationMobileMode(final EchoCancellationMobileMode mode)
    {
        // Mobile mode is not gated by the blacklist. mode must not be null, because name() is
        // called on it.
        boolean result = false;

        logD("calling nativeSetEchoCancellationMobileMode(" + mode.name() + ")");
        int iResult = nativeSetEchoCancellationMobileMode(mode.intValue());
        if (iResult == 0)
        {
            logI(": " + mode);
            result = true;
        }
        else
        {
            //We should never enter this state but will log an error message if it becomes reality.
            logE(": nativeSetEchoCancellationMobileMode(" + mode.name() + ") = " + iResult);
        }

        return result;
    }

    /**
     * Gets the mobile echo cancellation mode.
     *
     * @return the current mode, or null if an error has occurred
     */
    public EchoCancellationMobileMode getEchoCancellationMobileMode()
    {
        EchoCancellationMobileMode mode = null;

        int iMode[] = new int[1];
        logD("calling nativeGetEchoCancellationMobileMode");
        int iResult = nativeGetEchoCancellationMobileMode(iMode);
        if (iResult == 0)
        {
            mode = EchoCancellationMobileMode.fromInt(iMode[0]);
            logI("= " + mode);
        }
        else
        {
            logE("nativeGetEchoCancellationMobileMode = " + iResult);
        }

        return mode;
    }

    /**
     * Sets the noise suppression mode; blacklisted devices are always set to OFF.
     *
     * @param mode mode of noise suppression
     * @return true if successful, false otherwise
     */
    public boolean setNoiseSuppressionMode(final NoiseSuppressionMode mode)
    {
        // The blacklist rules match setAutomaticGainControlMode: the mode is forced to OFF, and a
        // blocked device returns false.
        boolean blackListed = isBlackListedForNoiseSuppression();
        NoiseSuppressionMode allowedMode;
        if (blackListed)
        {
            allowedMode = NoiseSuppressionMode.OFF;
        }
        else
        {
            allowedMode = mode;
        }

        boolean result = false;
        logD("calling nativeSetNoiseSuppressionMode(" + allowedMode.name() +")");
        int iResult = nativeSetNoiseSuppressionMode(allowedMode.intValue());
        if (iResult == 0)
        {
            logI(": " + allowedMode);
            result = true;
        }
        else
        {
            //We should never enter this state but will log an error message if it becomes reality.
            logE(": nativeSetNoiseSuppressionMode(" + allowedMode.name() + ") = " + iResult);
        }

        return result && !blackListed;
    }

    /**
     * Gets the noise suppression mode.
     *
     * @return the current mode, or null if an error has occurred
     */
    public NoiseSuppressionMode getNoiseSuppressionMode()
    {
        NoiseSuppressionMode mode = null;

        int iMode[] = new int[1];
        logD("calling nativeGetNoiseSuppressionMode");
        int iResult = nativeGetNoiseSuppressionMode(iMode);
        if (iResult == 0)
        {
            mode = NoiseSuppressionMode.fromInt(iMode[0]);
            logI("= " + mode);
        }
        else
        {
            logE("nativeGetNoiseSuppressionMode = " + iResult);
        }

        return mode;
    }


    /**
     * Check to see whether the device can use software acoustic echo cancellation.
     *
     * @return true if the device is in the black list
     */
    public boolean isBlackListedForEchoCancellation()
    {
        // List.contains uses exact, case-sensitive equality. A model "K155" matches, but "K155A"
        // or "k155" does not.
        boolean result = Arrays.asList(BLACKLISTED_EC_MODELS).contains(android.os.Build.MODEL);
        if (result) {
            logI(android.os.Build.MODEL + " is blacklisted for Software Echo Cancellation!");
        }
        else {
            // PRODUCT is checked only when MODEL missed, so a name can match either field. For
            // example, "brio" blocks a device whose MODEL differs but whose PRODUCT is "brio".
            result = Arrays.asList(BLACKLISTED_EC_MODELS).contains(android.os.Build.PRODUCT);
            if (result) {
                logI(android.os.Build.PRODUCT + " is blacklisted for Software Echo Cancellation!");
            }
            else {
                logI(android.os.Build.MODEL + " can use Software Echo Cancellation.");
            }
        }

        return result;
    }

    /**
     * Check to see whether the device can use software automatic gain control.
     *
     * @return true if the device is in the black list
     */
    public boolean isBlackListedForAutomaticGainControl()
    {
        // Same MODEL-then-PRODUCT exact match as isBlackListedForEchoCancellation, using the gain
        // control list.
        boolean result = Arrays.asList(BLACKLISTED_AGC_MODELS).contains(android.os.Build.MODEL);
        if (result) {
            logI(android.os.Build.MODEL + " is blacklisted for Software Automatic Gain Control!");
        }
        else {
            result = Arrays.asList(BLACKLISTED_AGC_MODELS).contains(android.os.Build.PRODUCT);
            if (result) {
                logI(android.os.Build.PRODUCT + " is blacklisted for Software Automatic Gain Control!");
            }
            else {
                logI(android.os.Build.MODEL + " can use Software Automatic Gain Control.");
            }
        }

        return  result;
    }

    /**
     * Check to see whether the device can use software noise suppression.
     *
     * @return true if the device is in the black list
     */
    public boolean isBlackListedForNoiseSuppression()
    {
        // Same MODEL-then-PRODUCT exact match as isBlackListedForEchoCancellation, using the noise
        // suppression list.
        boolean result = Arrays.asList(BLACKLISTED_NS_MODELS).contains(android.os.Build.MODEL);
        if (result) {
            logI(android.os.Build.MODEL + " is blacklisted for Software Noise Suppression!");
        }
        else{
            result = Arrays.asList(BLACKLISTED_NS_MODELS).contains(android.os.Build.PRODUCT);
            if (result) {
                logI(android.os.Build.PRODUCT + " is blacklisted for Software Noise Suppression!");
            }
            else {
                logI(android.os.Build.MODEL + " can use Software Noise Suppression.");
            }
        }
        return result;
    }


    //
    // native methods
    //
    private native void nativeInit(long mediaEngine);
    private native void nativeClose();
    /** @return 0 if ok, an error code otherwise */
    private native int nativeSetAutomaticGainControlMode(int mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeGetAutomaticGainControlMode(int[] mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeSetAutomaticGainControlConfiguration(boolean limiterEnable,
                                                                  int     targetLeveldBOv,
                                                                  int     digitalCompressionGaindB);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeGetAutomaticGainControlConfiguration(boolean limiterEnable[],
                                                                  int     targetLeveldBOv[],
                                                                  int     digitalCompressionGaindB[]);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeSetEchoCancellationMode(int mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeGetEchoCancellationMode(int[] mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeSetEchoCancellationMobileMode(int mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeGetEchoCancellationMobileMode(int[] mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeSetNoiseSuppressionMode(int mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeGetNoiseSuppressionMode(int[] mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeSetAcousticProfileMode(int mode);
    /** @return 0 if ok, an error code otherwise */
    private native int nativeGetAcousticProfileMode(int[] mode);
}
