package com.jaltatia.clientservices.media;

/**
 * The engine's mobile echo cancellation mode, by the device in use. The engine takes each mode as
 * its intValue().
 */
public enum EchoCancellationMobileMode
{
    DEFAULT(0),
    QUIET_EARPIECE_OR_HEADSET(1),
    SPEAKERPHONE(2);

    private final int mValue;

    EchoCancellationMobileMode(int value)
    {
        mValue = value;
    }

    public int intValue()
    {
        return mValue;
    }

    /**
     * @return the mode whose intValue() is value, or null for an unknown value
     */
    public static EchoCancellationMobileMode fromInt(int value)
    {
        for (EchoCancellationMobileMode mode : values())
        {
            if (mode.mValue == value)
            {
                return mode;
            }
        }
        return null;
    }
}
