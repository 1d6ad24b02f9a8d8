package com.jaltatia.clientservices.media;

import java.util.Objects;

/**
 * Holds video call settings as plain fields. Setters store values as given, with no range or null
 * checks, and no value is adjusted per device model or platform.
 */
public class VoIPConfigurationVideo
{
    private boolean                     mEnabled                        = true;
    private boolean                     mCpuAdaptiveVideoEnabled        = true;
    /**
     * This is independent of the audio DSCP value; the setter accepts any int.
     */
    private int                         mDscpVideo                      = 34;
    private int                         mFirstVideoPingInterval         = 2;
    private int                         mPeriodicVideoPingInterval      = 15;
    /**
     * The video ports 1536 to 2047 span 512 ports (2047 - 1536 + 1). They start right after the
     * default audio range, which ends at 1535, so the two defaults do not overlap. No check keeps
     * min at or below max.
     */
    private int                         mMinPortRange                   = 1536;
    private int                         mMaxPortRange                   = 2047;
    /**
     * There are two separate caps in kbps: 1280 for any network and 512 for cellular. This class
     * only stores both and never chooses between them.
     */
    private int                         mAnyNetworkBandwidthLimitKbps   = 1280;
    private int                         mCellularNetworkBandwidthLimitKbps = 512;

    private boolean                     mEnableMultipleVideoStreamSupport = false;
    /**
     * The enum fields start non-null. The deprecated String getters call name() on them and throw
     * NullPointerException if a setter stored null.
     */
    private BfcpTransportMode           mBfcpMode                       = BfcpTransportMode.DISABLED;
    private CongestionControlAlgorithm  mCongestionControlAlgorithm     = CongestionControlAlgorithm.GOOGLE;
    private MaxVideoResolution          mMaxVideoResolution             = MaxVideoResolution.MAX_AUTO;
    private ForwardErrorCorrection      mForwardErrorCorrection         = ForwardErrorCorrection.NONE;
    private VideoCodecVendor            mVideoCodecVendor               = VideoCodecVendor.RADVISION;

    /**
     * This stays null until it is set; equals treats two null configurations as equal.
     */
    private DSCPPrecedenceConfiguration mDSCPConfig                     = null;
    /**
     * The default is true, so H.264 high profile stays enabled unless a caller passes false.
     */
    private boolean                     mH264HighProfileEnabled         = true;




    /**
     * Enable/Disable Video
     *
     * @param enabled boolean
     */
    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    /**
     * Get Video enabled status
     *
     * @return mEnabled boolean
     */
    public boolean isEnabled()
    {
        return mEnabled;
    }

    /**
     * Enable/Disable CPU-adaptive video
     * The default value is true
     *
     * @param cpuAdaptiveVideoEnabled boolean
     */
    public void setCpuAdaptiveVideoEnabled(boolean cpuAdaptiveVideoEnabled)
    {
        this.mCpuAdaptiveVideoEnabled = cpuAdaptiveVideoEnabled;
    }

    /**
     * Get CPU-adaptive video enabled status
     *
     * @return mCpuAdaptiveVideoEnabled boolean
     */
    public boolean isCpuAdaptiveVideoEnabled()
    {
        return mCpuAdaptiveVideoEnabled;
    }

    /**
     * Set DSCP Video
     *
     * @param dspc int
     */
    public void setDscpVideo(int dspc)
    {
        mDscpVideo = dspc;
    }

    /**
     * Get DSCP Video
     *
     * @return mDscpVideo int
     */
    public int getDscpVideo()
    {
        return mDscpVideo;
    }

    /**
     * Set First Video Ping Interval
     *
     * @param  firstVideoPingInterval int
     */
    public void setFirstVideoPingInterval(int firstVideoPingInterval)
    {
        mFirstVideoPingInterval = firstVideoPingInterval;
    }

    /**
     * Get First Video Ping Interval
     *
     * @return mFirstVideoPingInterval int
     */
    public int getFirstVideoPingInterval()
    {
        return mFirstVideoPingInterval;
    }

    /**
     * Set Periodic Video Ping Interval
     *
     * @param periodicVideoPingInterval int
     */
    public void setPeriodicVideoPingInterval(int periodicVideoPingInterval)
    {
        mPeriodicVideoPingInterval = periodicVideoPingInterval;
    }

    /**
     * Get Periodic Video Ping Interval
     *
     * @return mPeriodicVideoPingInterval int
     */
    public int getPeriodicVideoPingInterval()
    {
        return mPeriodicVideoPingInterval;
    }

    /**
     * Set minimum Video Port Range
     *
     * @param minPortRange int
     */
    public void setMinPortRange(int minPortRange)
    {
        mMinPortRange = minPortRange;
    }

    /**
     * Get minimum Video Port Range
     *
     * @return mMinPortRange int
     */
    public int getMinPortRange()
    {
        return mMinPortRange;
    }

    /**
     * Set maximum Video Port Range
     *
     * @param maxPortRange int
     */
    public void setMaxPortRange(int maxPortRange)
    {
        mMaxPortRange = maxPortRange;
    }

    /**
     * Get maximum Video Port Range
     *
     * @return mMaxPortRange int
     */
    public int getMaxPortRange()
    {
        return mMaxPortRange;
    }

    /**
     * Set any Network Bandwidth Limit (kbps)
     *
     * @param anyNetworkBandwidthLimit int
     */
    public void setAnyNetworkBandwidthLimitKbps(int anyNetworkBandwidthLimit)
    {
        mAnyNetworkBandwidthLimitKbps = anyNetworkBandwidthLimit;
    }

    /**
     * Get any Network Bandwidth Limit (kbps)
     *
     * @return mAnyNetworkBandwidthLimitKbps int
     */
    public int getAnyNetworkBandwidthLimitKbps()
    {
        return mAnyNetworkBandwidthLimitKbps;
    }

    /**
     * Set cellular Bandwidth Limit (kbps)
     *
     * @param cellularBandwidthLimit int
     */
    public void setCellularNetworkBandwidthLimitKbps(int cellularBandwidthLimit)
    {
        mCellularNetworkBandwidthLimitKbps = cellularBandwidthLimit;
    }

    /**
     * Get cellular Bandwidth Limit (kbps)
     *
     * @return mCellularNetworkBandwidthLimitKbps int
     */
    public int getCellularNetworkBandwidthLimitKbps()
    {
        return mCellularNetworkBandwidthLimitKbps;
    }

    /**
     * Set support status for multiple video stream support
     *
     * @param enable boolean
     */
    public void setEnableMultipleVideoStreamSupport(boolean enable)
    {
        mEnableMultipleVideoStreamSupport = enable;
    }

    /**
     * Get support status for multiple video stream support
     *
     * @return mEnableMultipleVideoStreamSupport boolean
     */
    public boolean isMultipleVideoStreamSupport()
    {
        return mEnableMultipleVideoStreamSupport;
    }

    /**
     * Set BFCP
     *
     * @param mode BfcpTransportMode
     */
    public void setBfcpMode(BfcpTransportMode mode)
    {
        // Null is accepted. getBfcpTransportMode then returns null, while the deprecated
        // getBfcpMode throws.
        mBfcpMode = mode;
    }

    /**
     * Get BFCP
     *
     * @return BfcpTransportMode
     */
    public BfcpTransportMode getBfcpTransportMode()
    {
        return mBfcpMode;
    }

    /**
     * Get BFCP
     *
     * @return the name of the BfcpTransportMode
     * @deprecated use {@link #getBfcpTransportMode()}
     */
    @Deprecated
    public String getBfcpMode()
    {
        // name() returns the declared constant name, for example "DISABLED" for the default.
        return mBfcpMode.name();
    }


    /**
     * Set SVA Congestion Control Algorithm for call.
     * The default value is CongestionControlAlgorithm.GOOGLE
     *
     * @param congestionControlAlgorithm the sva congestion control algorithm to use in calls
     */
    public void setCongestionControlAlgorithm(CongestionControlAlgorithm congestionControlAlgorithm)
    {
        mCongestionControlAlgorithm = congestionControlAlgorithm;
    }

    /**
     * Get SVA Congestion Control Algorithm for call.
     *
     * @return CongestionControlAlgorithm  the sva congestion control algorithm to use in calls
     */
    public CongestionControlAlgorithm getCongestionControlAlgorithmMode()
    {
        return mCongestionControlAlgorithm ;
    }

    /**
     * Get SVA Congestion Control Algorithm for call.
     *
     * @return the name of the sva congestion control algorithm to use in calls
     * @deprecated use {@link #getCongestionControlAlgorithmMode()}
     */
    @Deprecated
    public String getCongestionControlAlgorithm()
    {
        // name() returns the declared constant name, for example "GOOGLE" for the default. It
        // throws NullPointerException if null was stored.
        return mCongestionControlAlgorithm.name();
    }

    /**
     * Set the max video resolution to use.
     * The default value is MaxVideoResolution.MAX_AUTO
     *
     * @param maxVideoResolution MaxVideoResolution
     */
    public void setMaxVideoResolution(MaxVideoResolution maxVideoResolution)
    {
        mMaxVideoResolution = maxVideoResolution;
    }

    /**
     * Get the max video resolution to use.
     *
     * @return res MaxVideoResolution
     */
    public MaxVideoResolution getMaxVideoResolutionMode()
    {
       return mMaxVideoResolution;
    }

    /**
     * Get the max video resolution to use.
     *
     * @return res String
     * @deprecated use {@link #getMaxVideoResolutionMode()}
     */
    @Deprecated
    public String getMaxVideoResolution()
    {
        // name() returns the declared constant name, for example "MAX_AUTO" for the default. It
        // throws NullPointerException if null was stored.
        return mMaxVideoResolution.name();
    }

    /**
     * Set the VideoCodecVendor
     * @param videoCodecVendor  VideoCodecVendor
     */
    public void setVideoCodecVendor(VideoCodecVendor videoCodecVendor)
    {
        mVideoCodecVendor = videoCodecVendor;
    }

    /**
     * Get the VideoCodecVendor
     * @return VideoCodecVendor
     */
    public VideoCodecVendor getVideoCodecVendor()
    {
       return mVideoCodecVendor;
    }


    /**
     * Set Forward Error Correction.
     * The default value is ForwardErrorCorrection.NONE
     *
     * @param fec ForwardErrorCorrection
     */
    public void setForwardErrorCorrection(ForwardErrorCorrection fec)
    {
        this.mForwardErrorCorrection = fec;
    }

    /**
     * Get the enabled ForwardErrorCorrection mode.
     *
     * @return mForwardErrorCorrection ForwardErrorCorrection
     */
    public ForwardErrorCorrection getForwardErrorCorrectionMode()
    {
        return mForwardErrorCorrection;
    }

    /**
     * Get the enabled ForwardErrorCorrection mode.
     *
     * @return mForwardErrorCorrection String
     * @deprecated use {@link #getForwardErrorCorrectionMode()}
     */
    @Deprecated
    public String getForwardErrorCorrection()
    {
        // name() returns the declared constant name, for example "NONE" for the default. It throws
        // NullPointerException if null was stored.
        return mForwardErrorCorrection.name();
    }

    /**
     * Set the DSCP Precedence Configuration
     * @param dscpConfig DSCPPrecedenceConfiguration
     */
    public void setDSCPPrecedenceConfiguration(DSCPPrecedenceConfiguration dscpConfig)
    {
        mDSCPConfig = dscpConfig;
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
     * Set the h264HighProfileEnabled
     *
     * @param enabled boolean
     */
    public void setH264HighProfileEnabled(boolean enabled)
    {
        mH264HighProfileEnabled = enabled;
    }

    /**
     * Get the h264HighProfileEnabled
     *
     * @return h264HighProfileEnabled boolean
     */
    public boolean getH264HighProfileEnabled()
    {
        return mH264HighProfileEnabled;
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

        if ( !(input instanceof VoIPConfigurationVideo) )
        {
            return false;
        }

        final VoIPConfigurationVideo in = (VoIPConfigurationVideo) input;

        // Every stored field takes part in the comparison. Enums and primitives are compared with
        // ==, and the DSCP configuration uses its own equals, with null on both sides counting as
        // equal.
        return (mEnabled == in.mEnabled
                && mCpuAdaptiveVideoEnabled == in.mCpuAdaptiveVideoEnabled
                && mDscpVideo == in.mDscpVideo
                && mFirstVideoPingInterval == in.mFirstVideoPingInterval
                && mPeriodicVideoPingInterval == in.mPeriodicVideoPingInterval
                && mMinPortRange == in.mMinPortRange
                && mMaxPortRange == in.mMaxPortRange
                && mAnyNetworkBandwidthLimitKbps == in.mAnyNetworkBandwidthLimitKbps
                && mCellularNetworkBandwidthLimitKbps == in.mCellularNetworkBandwidthLimitKbps
                && mEnableMultipleVideoStreamSupport == in.mEnableMultipleVideoStreamSupport
                && mBfcpMode == in.mBfcpMode
                && mCongestionControlAlgorithm == in.mCongestionControlAlgorithm 
                && mMaxVideoResolution == in.mMaxVideoResolution
                && mForwardErrorCorrection == in.mForwardErrorCorrection
                && mVideoCodecVendor == in.mVideoCodecVendor
                && (mDSCPConfig == null?(in.mDSCPConfig == null):mDSCPConfig.equals(in.mDSCPConfig))
                && mH264HighProfileEnabled == in.mH264HighProfileEnabled);
    }

    /**
     * Built from the same fields as equals, so equal configurations hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(mEnabled, mCpuAdaptiveVideoEnabled, mDscpVideo, mFirstVideoPingInterval,
                mPeriodicVideoPingInterval, mMinPortRange, mMaxPortRange, mAnyNetworkBandwidthLimitKbps,
                mCellularNetworkBandwidthLimitKbps, mEnableMultipleVideoStreamSupport, mBfcpMode,
                mCongestionControlAlgorithm, mMaxVideoResolution, mForwardErrorCorrection, mVideoCodecVendor,
                mDSCPConfig, mH264HighProfileEnabled);
    }
}
