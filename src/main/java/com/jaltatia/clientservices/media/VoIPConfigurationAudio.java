package com.jaltatia.clientservices.media;

import android.os.Build;

import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * VoIPConfigurationAudio class for echo cancellation, noise suppression,
 * gain control and other audio parameters.
 */
public class VoIPConfigurationAudio
{
    /**
     * The defaults below are what a call uses unless a setter changes them. For certain device
     * models the constructor replaces the echo cancellation and transmit noise suppression
     * defaults.
     */
    private EchoCancellationMode                mEchoCancellationMode                   = EchoCancellationMode.DEFAULT;
    private EchoCancellationMobileMode          mEchoCancellationMobileMode             = EchoCancellationMobileMode.SPEAKERPHONE;

    private NoiseSuppressionMode                mTransmitNoiseSuppressionMode           = NoiseSuppressionMode.DEFAULT;
    private NoiseSuppressionMode                mReceiveNoiseSuppressionMode            = NoiseSuppressionMode.DEFAULT;
    private BackgroundNoiseGenerationMode       mBackgroundNoiseGenerationMode          = BackgroundNoiseGenerationMode.ON;
    private VoiceActivityDetectionMode          mVoiceActivityDetectionMode             = VoiceActivityDetectionMode.NORMAL;

    private AutomaticGainControlMode            mTransmitAutomaticGainControlMode       = AutomaticGainControlMode.DEFAULT;
    private AutomaticGainControlMode            mReceiveAutomaticGainControlMode        = AutomaticGainControlMode.OFF;
    private AutomaticGainControlConfiguration   mAutomaticGainControlConfiguration      = new AutomaticGainControlConfiguration();
    /**
     * The default is true, so silence suppression stays disabled unless a caller passes false.
     */
    private boolean                             mDisableSilenceSup                      = true;
    private OpusCodecProfileMode                mOpusCodecMode                          = OpusCodecProfileMode.WIDE_BAND; 

    private boolean                             mMediaEncryptionEnabled                 = false;

    private int                                 mDscpAudio                              = 46;
    private int                                 mFirstPingInterval                      = 2;
    private int                                 mPeriodicPingInterval                   = 15;
    /**
     * The audio ports 1024 to 1535 span 512 ports (1535 - 1024 + 1). The range ends just below the
     * default video range, which starts at 1536, so the two defaults do not overlap. Neither
     * setter checks that min is not above max.
     */
    private int                                 mMinPortRange                           = 1024;
    private int                                 mMaxPortRange                           = 1535;

    /**
     * Both payload type defaults lie in the RTP dynamic range of 96 to 127, and they differ from
     * each other. Neither setter checks the range or a clash between the two.
     */
    private int                                 mDtmfPayloadType                        = 120;
    private int                                 mOpusPayloadType                        = 116;
    /**
     * The list starts empty, so getCodecList returns a zero-length array until setCodecList stores
     * a list.
     */
    private List<Integer>                       mCodecList                              = new Vector<Integer>();

    private String                              mToneFilePath                           = "";

    /**
     * This stays null until it is set; equals treats two null configurations as equal.
     */
    private DSCPPrecedenceConfiguration         mDSCPConfig                             = null;

    /**
     * Constructor
     */
    public VoIPConfigurationAudio()
    {
        // This runs after the field initializers, so the per-model values replace the defaults.
        // Any setter called afterwards still overrides them.
        forceValuesForCustomModels();
    }

    /**
     * Forces the echo cancellation and transmit noise suppression modes for specific device models.
     */
    private void forceValuesForCustomModels()
    {
      // Only the listed models are changed; every other model keeps the field defaults. The mobile
      // echo cancellation mode is not touched here, so these models keep SPEAKERPHONE.
      switch (Build.MODEL)
      {
        case "SM-G930W8":
        case "SM-G935W8":
        case "SM-G950U":
          mEchoCancellationMode = EchoCancellationMode.MOBILE;
          mTransmitNoiseSuppressionMode = NoiseSuppressionMode.HIGH_SUPPRESSION;
          break;
      }
    }

    /**
     * Set the EchoCancellationMode. The default mode is EchoCancellationMode.DEFAULT
     *
     * @param mode EchoCancellationMode
     */
    public void setEchoCancellationMode(EchoCancellationMode mode)
    {
        mEchoCancellationMode = mode;
    }

    /**
     * Get the enabled EchoCancellationMode.
     *
     * @return echoCancellationMode EchoCancellationMode
     */
    public EchoCancellationMode getEchoCancellationMode()
    {
        return mEchoCancellationMode;
    }

    /**
     * Set the EchoCancellationMobileMode. The default mode is EchoCancellationMobileMode.SPEAKERPHONE
     *
     * @param mode EchoCancellationMobileMode
     */
    public void setEchoCancellationMobileMode(EchoCancellationMobileMode mode)
    {
        mEchoCancellationMobileMode = mode;
    }

    /**
     * Get the enabled EchoCancellationMobileMode.
     *
     * @return echoCancellationMobileMode EchoCancellationMobileMode
     */
    public EchoCancellationMobileMode getEchoCancellationMobileMode()
    {
        return mEchoCancellationMobileMode;
    }

    /**
     * Set echo cancellation Transmit Noise Suppression mode
     *
     * @param mode NoiseSuppressionMode
     */
    public void setTransmitNoiseSuppressionMode(NoiseSuppressionMode mode)
    {
        mTransmitNoiseSuppressionMode = mode;
    }

    /**
     * Get enabled echo cancellation Transmit Noise Suppression mode
     *
     * @return transmitNoiseSuppressionMode NoiseSuppressionMode
     */
    public NoiseSuppressionMode getTransmitNoiseSuppressionMode()
    {
        return mTransmitNoiseSuppressionMode;
    }

    /**
     * Set echo cancellation Receive Noise Suppression mode
     *
     * @param mode NoiseSuppressionMode
     */
    public void setReceiveNoiseSuppressionMode(NoiseSuppressionMode mode)
    {
        mReceiveNoiseSuppressionMode = mode;
    }

    /**
     * Get enabled echo cancellation Receive Noise Suppression mode.
     * Always OFF on the Vantage platform.
     *
     * @return receiveNoiseSuppressionMode NoiseSuppressionMode
     */
    public NoiseSuppressionMode getReceiveNoiseSuppressionMode()
    {
        // The platform check changes only the returned value; the stored mode is kept. equals
        // compares the stored field, so two configurations can both report OFF here and still
        // compare unequal.
        if(WebRtcAudioUtils.IsVantagePlatform())
        {
            return NoiseSuppressionMode.OFF;
        }
        return mReceiveNoiseSuppressionMode;
    }

    /**
     * Set echo cancellation background noise generation mode
     *
     * @param mode BackgroundNoiseGenerationMode
     */
    public void setBackgroundNoiseGenerationMode(BackgroundNoiseGenerationMode mode)
    {
        mBackgroundNoiseGenerationMode = mode;
    }

    /**
     * Get enabled echo cancellation background noise generation mode.
     * Always OFF on the Vantage platform.
     *
     * @return bckgNoiseGenMode BackgroundNoiseGenerationMode
     */
    public BackgroundNoiseGenerationMode getBackgroundNoiseGenerationMode()
    {
        // The platform check overrides only what is returned; the stored mode is unchanged and
        // still takes part in equals.
        if(WebRtcAudioUtils.IsVantagePlatform())
        {
            return BackgroundNoiseGenerationMode.OFF;
        }
        return mBackgroundNoiseGenerationMode;
    }

    /**
     * Set the VoiceActivityDetectionMode
      *
     * @param mode VoiceActivityDetectionMode
     */
    public void setVoiceActivityDetectionMode(VoiceActivityDetectionMode mode)
    {
        mVoiceActivityDetectionMode = mode;
    }

    /**
     * Get the VoiceActivityDetectionMode
     * @return vadMode VoiceActivityDetectionMode
     */
    public VoiceActivityDetectionMode getVoiceActivityDetectionMode()
    {
        return mVoiceActivityDetectionMode;
    }

    /**
     * Set AutomaticGainControlMode for transmit
     *
     * @param mode AutomaticGainControlMode
     */
    public void setTransmitAutomaticGainControlMode(AutomaticGainControlMode mode)
    {
        mTransmitAutomaticGainControlMode = mode;
    }
    /**
     * Get AutomaticGainControlMode for transmit
     *
     * @return AutomaticGainControlMode
     */
    public AutomaticGainControlMode getTransmitAutomaticGainControlMode()
    {
        return mTransmitAutomaticGainControlMode;
    }

    /**
     * Set AutomaticGainControlMode for receive
     *
     * @param mode AutomaticGainControlMode
     */
    public void setReceiveAutomaticGainControlMode(AutomaticGainControlMode mode)
    {
        mReceiveAutomaticGainControlMode = mode;
    }
    /**
     * Get AutomaticGainControlMode for receive.
     * Always OFF on the Vantage platform.
     *
     * @return AutomaticGainControlMode
     */
    public AutomaticGainControlMode getReceiveAutomaticGainControlMode()
    {
        // The platform check overrides only what is returned; the stored mode is unchanged and
        // still takes part in equals.
        if(WebRtcAudioUtils.IsVantagePlatform())
        {
            return AutomaticGainControlMode.OFF;
        }
        return mReceiveAutomaticGainControlMode;
    }

    /**
     * Set the limiter, target level and digital compression gain of the current
     * AutomaticGainControlConfiguration.
     * @param useLimiter boolean 
     * @param targetLeveldb Integer
     * @param targetCompressiondb Integer
     */
    public void setAutomaticGainControlConfiguration(boolean useLimiter, int targetLeveldb, int targetCompressiondb)
    {
        // This updates the current configuration object in place, so a reference obtained earlier
        // from getAutomaticGainControlConfiguration sees the new values. It throws
        // NullPointerException if a null configuration was stored through the other overload.
        mAutomaticGainControlConfiguration.setLimiterEnabled(useLimiter);
        mAutomaticGainControlConfiguration.setTargetLeveldBOv(targetLeveldb);
        mAutomaticGainControlConfiguration.setDigitalCompressionGaindB(targetCompressiondb);
    }


    /**
     * Replace the AutomaticGainControlConfiguration.
     * @param config AutomaticGainControlConfiguration
     */
    public void setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration config)
    {
        // The given object itself is stored, so later changes the caller makes to it show up here.
        // Null is accepted; equals handles it.
        mAutomaticGainControlConfiguration= config;
    }

    /**
     * Get the configured AutomaticGainControlConfiguration.
     * @return the configured AutomaticGainControlConfiguration
     */
    public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration()
    {
        // The stored object is returned, not a copy, so changes made through it alter this
        // configuration.
        return mAutomaticGainControlConfiguration;
    }
    /**
     * Set if silence suppression is disabled
     * The default value is true
     *
     * @param disable boolean
     */
    public void setDisableSilenceSup(boolean disable)
    {
        mDisableSilenceSup = disable;
    }

    /**
     * Get if silence suppression is disabled
     *
     * @return disableSilenceSup boolean
     */
    public boolean getDisableSilenceSup()
    {
        return mDisableSilenceSup;
    }

    /**
     * Set OPUS payload type
     *
     * @param nPayloadType Integer
     */
    public void setOpusPayloadType(int nPayloadType)
    {
        mOpusPayloadType = nPayloadType;
    }

    /**
     * Get OPUS payload type
     *
     * @return Integer OpusPayloadType
     */
    public int getOpusPayloadType()
    {
        return mOpusPayloadType;
    }
    
    /**
     * Set OPUS mode
     *
     * @param mode OpusCodecProfileMode
     */
    public void setOpusMode(OpusCodecProfileMode mode)
    {
        mOpusCodecMode = mode;
    }

    /**
     * Get OPUS mode
     *
     * @return OpusCodecProfileMode opusCodecMode
     */
    public OpusCodecProfileMode getOpusMode()
    {
        return mOpusCodecMode;
    }

    /**
     * Set media encryption enabled or not
     *
     * @param enable boolean
     */
    public void setMediaEncryptionEnabled(boolean enable)
    {
        mMediaEncryptionEnabled = enable;
    }

    /**
     * Get media encryption enabled or not
     *
     * @return boolean
     */
    public boolean getMediaEncryptionEnabled()
    {
        return mMediaEncryptionEnabled;
    }

    /**
     * Set the DSCP Precedence Configuration
     * @param config DSCPPrecedenceConfiguration
     */
    public void setDSCPPrecedenceConfiguration(DSCPPrecedenceConfiguration config)
    {
        mDSCPConfig = config;
    }

    /**
     * Get the DSCP Precedence Configuration
     *
     * @return config DSCPPrecedenceConfiguration
     */
    public DSCPPrecedenceConfiguration getDSCPPrecedenceConfiguration()
    {
        return mDSCPConfig;
    }

    /**
     * Set dscp for audio
     *
     * @param dcsp int
     */
    public void setDscpAudio(int dcsp)
    {
        mDscpAudio = dcsp;
    }

    /**
     * Get dscp for audio
     *
     * @return dscp int
     */
    public int getDscpAudio()
    {
        return mDscpAudio;
    }

    /**
     * Set the FirstPingInterval
     * @param firstPingInterval  int
     */
    public void setFirstPingInterval(int firstPingInterval)
    {
        mFirstPingInterval = firstPingInterval;
    }

    /**
     * Get the FirstPingInterval
     * @return firstPingInterval int
     */
    public int getFirstPingInterval()
    {
        return mFirstPingInterval ;
    }

    /**
     * Set the PeriodicPingInterval
     *
     * @param periodicPingInterval  int
     */
    public void setPeriodicPingInterval(int periodicPingInterval)
    {
        mPeriodicPingInterval = periodicPingInterval;
    }

    /**
     * Get the PeriodicPingInterval
     */
    public int getPeriodicPingInterval()
    {
        return mPeriodicPingInterval ;
    }

    /**
     * Set the Min Port Range
     * @param  minPortRange int
     */
    public void setMinPortRange(int minPortRange)
    {
        mMinPortRange = minPortRange;
    }

    /**
     * Get the Min Port Range
     *
     * @return minPortRange int
     */
    public int getMinPortRange()
    {
        return mMinPortRange ;
    }

    /**
     * Set the Max PortRange
     *
     * @param maxPortRange int
     */
    public void setMaxPortRange(int maxPortRange)
    {
        mMaxPortRange = maxPortRange;
    }

    /**
     * Get the Max PortRange
     * @return maxPortRange int
     */
    public int getMaxPortRange()
    {
        return mMaxPortRange ;
    }

    /**
     * Set the payload type for telephony event
     *
     * @param nPayloadType int
     */
    public void setTelephonyEventPayloadType(int nPayloadType)
    {
        mDtmfPayloadType = nPayloadType;
    }

    /**
     * Get the payload type for telephony event
     *
     * @return Integer dtmfPayloadType
     */
    public int getTelephonyEventPayloadType()
    {
        return mDtmfPayloadType;
    }

    /**
     * Set codec list used in calls. A null list is ignored.
     *
     * @param codecList The list of enabled codecs
     */
    public void setCodecList(List<Integer> codecList)
    {
        // instanceof is false for null, so a null argument leaves the current list untouched.
        if (codecList instanceof List) {
            // Copying into a new Vector means later changes to the caller's list do not affect
            // this configuration.
            mCodecList = new Vector<Integer>(codecList);
        }
    }
     
    /**
     * Get configured codecs used in calls.
     *
     * @return int[] The int array containing list of configured codecs.
     */
    public int[] getCodecList()
    {
        // A new array is built on every call, so changing it has no effect on the stored list.
        // Each element is unboxed, so a null entry in the list would throw NullPointerException.
        int[] retCodecs = new int[mCodecList.size()];
        for(int i = 0; i < mCodecList.size(); i++) {
            retCodecs[i] = mCodecList.get(i);
        }

        return retCodecs;
    }

    /**
     * Set the path to local tone files like ringback
     *
     * @param path String
     */
    public void setToneFilePath(String path)
    {
        mToneFilePath = path;
    }

    /**
     * Get the tone file path
     *
     * @return toneFilePath String
     */
    public String getToneFilePath()
    {
        return mToneFilePath;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param input input Object
     */
    @Override
    public boolean equals(Object input)
    {
        if (null == input)
        {
            return false;
        }

        if (this == input)
        {
            return true;
        }

        if ( !(input instanceof VoIPConfigurationAudio) )
        {
            return false;
        }

        final VoIPConfigurationAudio in = (VoIPConfigurationAudio) input;

        // This compares the stored fields, not the getter results, so the platform overrides in
        // the getters never make two configurations equal. Enums and primitives are compared with
        // ==. Object fields use their own equals, with null on both sides counting as equal.
        return (mEchoCancellationMode == in.mEchoCancellationMode
                && mEchoCancellationMobileMode == in.mEchoCancellationMobileMode
                && mTransmitNoiseSuppressionMode == in.mTransmitNoiseSuppressionMode
                && mReceiveNoiseSuppressionMode == in.mReceiveNoiseSuppressionMode
                && mBackgroundNoiseGenerationMode == in.mBackgroundNoiseGenerationMode
                && mVoiceActivityDetectionMode == in.mVoiceActivityDetectionMode
                && mTransmitAutomaticGainControlMode == in.mTransmitAutomaticGainControlMode
                && mReceiveAutomaticGainControlMode == in.mReceiveAutomaticGainControlMode
                && mDisableSilenceSup == in.mDisableSilenceSup
                && mOpusCodecMode == in.mOpusCodecMode 
                && mMediaEncryptionEnabled == in.mMediaEncryptionEnabled
                && mDscpAudio == in.mDscpAudio
                && mFirstPingInterval == in.mFirstPingInterval
                && mPeriodicPingInterval == in.mPeriodicPingInterval
                && mMinPortRange == in.mMinPortRange
                && mMaxPortRange == in.mMaxPortRange
                && mDtmfPayloadType == in.mDtmfPayloadType
                && mOpusPayloadType == in.mOpusPayloadType
                && (mAutomaticGainControlConfiguration == null?(in.mAutomaticGainControlConfiguration == null):mAutomaticGainControlConfiguration.equals(in.mAutomaticGainControlConfiguration))
                && (mToneFilePath == null?(in.mToneFilePath == null):mToneFilePath.equals(in.mToneFilePath))
                && (mDSCPConfig == null?(in.mDSCPConfig == null):mDSCPConfig.equals(in.mDSCPConfig))
                && (mCodecList == null?(in.mCodecList == null):mCodecList.equals(in.mCodecList)));
    }

    /**
     * Built from the same fields as equals, so equal configurations hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(mEchoCancellationMode, mEchoCancellationMobileMode, mTransmitNoiseSuppressionMode,
                mReceiveNoiseSuppressionMode, mBackgroundNoiseGenerationMode, mVoiceActivityDetectionMode,
                mTransmitAutomaticGainControlMode, mReceiveAutomaticGainControlMode, mDisableSilenceSup,
                mOpusCodecMode, mMediaEncryptionEnabled, mDscpAudio, mFirstPingInterval, mPeriodicPingInterval,
                mMinPortRange, mMaxPortRange, mDtmfPayloadType, mOpusPayloadType, mAutomaticGainControlConfiguration,
                mToneFilePath, mDSCPConfig, mCodecList);
    }
}
