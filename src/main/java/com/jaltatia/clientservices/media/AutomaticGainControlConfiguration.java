/*
 * Holds automatic gain control settings as three mutable fields. Callers build an instance from
 * the defaults or from explicit values, adjust it with setters, and compare instances by value.
 * equals and hashCode read the same three fields, so equal configurations share a hash.
 */
package com.jaltatia.clientservices.media;

/**
 * The engine's automatic gain control settings: the limiter, the target level in dBOv and the
 * digital compression gain in dB. The defaults are the usual WebRTC AGC ones (limiter on, 3 dBOv,
 * 9 dB).
 */
public class AutomaticGainControlConfiguration
{
    /**
     * The field initializers supply the defaults that the no-argument constructor keeps.
     */
    private boolean mLimiterEnabled = true;
    private int mTargetLeveldBOv = 3;
    private int mDigitalCompressionGaindB = 9;

    public AutomaticGainControlConfiguration()
    {
    }

    /**
     * Values are stored as given, with no range checks.
     */
    public AutomaticGainControlConfiguration(boolean limiterEnabled, int targetLeveldBOv, int digitalCompressionGaindB)
    {
        mLimiterEnabled = limiterEnabled;
        mTargetLeveldBOv = targetLeveldBOv;
        mDigitalCompressionGaindB = digitalCompressionGaindB;
    }

    public boolean isLimiterEnabled()
    {
        return mLimiterEnabled;
    }

    public void setLimiterEnabled(boolean limiterEnabled)
    {
        mLimiterEnabled = limiterEnabled;
    }

    public int getTargetLeveldBOv()
    {
        return mTargetLeveldBOv;
    }

    public void setTargetLeveldBOv(int targetLeveldBOv)
    {
        mTargetLeveldBOv = targetLeveldBOv;
    }

    public int getDigitalCompressionGaindB()
    {
        return mDigitalCompressionGaindB;
    }

    public void setDigitalCompressionGaindB(int digitalCompressionGaindB)
    {
        mDigitalCompressionGaindB = digitalCompressionGaindB;
    }

    @Override
    public boolean equals(Object other)
    {
        // A null argument fails this instanceof test and returns false.
        if (!(other instanceof AutomaticGainControlConfiguration))
        {
            return false;
        }
        AutomaticGainControlConfiguration in = (AutomaticGainControlConfiguration) other;
        return mLimiterEnabled == in.mLimiterEnabled
                && mTargetLeveldBOv == in.mTargetLeveldBOv
                && mDigitalCompressionGaindB == in.mDigitalCompressionGaindB;
    }

    /**
     * With the defaults (true, 3, 9) this gives (1*31+3)*31+9 = 34*31+9 = 1063. Changing a field
     * after storing the object in a hash collection changes its hash.
     */
    @Override
    public int hashCode()
    {
        return ((mLimiterEnabled ? 1 : 0) * 31 + mTargetLeveldBOv) * 31 + mDigitalCompressionGaindB;
    }
}
