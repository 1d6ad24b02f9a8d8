package com.jaltatia.clientservices.media;

/**
 * Echo cancellation: OFF, DEFAULT (chosen per device), NATIVE (the platform effect) or the
 * engine's MOBILE mode. The engine takes each mode as its intValue().
 */
public enum EchoCancellationMode
{
    OFF(0),
    DEFAULT(1),
    NATIVE(2),
    MOBILE(3);

    private final int mValue;

    EchoCancellationMode(int value)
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
    public static EchoCancellationMode fromInt(int value)
    {
        for (EchoCancellationMode mode : values())
        {
            if (mode.mValue == value)
            {
                return mode;
            }
        }
        return null;
    }
}
