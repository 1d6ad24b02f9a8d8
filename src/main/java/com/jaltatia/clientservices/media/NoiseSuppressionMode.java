package com.jaltatia.clientservices.media;

/**
 * Noise suppression: OFF, DEFAULT (chosen per device), NATIVE (the platform effect) or an engine
 * level. The engine takes each mode as its intValue().
 */
public enum NoiseSuppressionMode
{
    OFF(0),
    DEFAULT(1),
    NATIVE(2),
    HIGH_SUPPRESSION(3);

    private final int mValue;

    NoiseSuppressionMode(int value)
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
    public static NoiseSuppressionMode fromInt(int value)
    {
        for (NoiseSuppressionMode mode : values())
        {
            if (mode.mValue == value)
            {
                return mode;
            }
        }
        return null;
    }
}
