package com.jaltatia.clientservices.media;

import android.media.AudioManager;

/**
 * The platform audio modes, as AudioManager numbers them.
 */
public enum AudioMode
{
    INVALID(AudioManager.MODE_INVALID),
    NORMAL(AudioManager.MODE_NORMAL),
    RINGING(AudioManager.MODE_RINGTONE),
    IN_CALL(AudioManager.MODE_IN_CALL),
    IN_COMMUNICATION(AudioManager.MODE_IN_COMMUNICATION);

    private final int mValue;

    AudioMode(int value)
    {
        mValue = value;
    }

    public int intValue()
    {
        return mValue;
    }

    /**
     * @return the mode whose AudioManager value is value, INVALID for any other value
     */
    public static AudioMode fromInt(int value)
    {
        for (AudioMode mode : values())
        {
            if (mode.mValue == value)
            {
                return mode;
            }
        }
        return INVALID;
    }
}
