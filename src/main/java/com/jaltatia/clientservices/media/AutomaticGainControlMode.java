package com.jaltatia.clientservices.media;

/**
 * Automatic gain control: OFF, DEFAULT (chosen per device) or NATIVE (the platform effect). The
 * engine takes each mode as its intValue().
 */
public enum AutomaticGainControlMode
{
    OFF(0),
    DEFAULT(1),
    NATIVE(2);

    private final int mValue;

    AutomaticGainControlMode(int value)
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
    public static AutomaticGainControlMode fromInt(int value)
    {
        for (AutomaticGainControlMode mode : values())
        {
            if (mode.mValue == value)
            {
                return mode;
            }
        }
        return null;
    }
}
