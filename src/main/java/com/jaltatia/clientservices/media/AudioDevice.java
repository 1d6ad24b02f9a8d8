package com.jaltatia.clientservices.media;

/**
 * An audio input/output device. Two devices are equal when their type and id are equal: the
 * device managers rebuild devices on every reconnect.
 */
public class AudioDevice
{
    public enum Type
    {
        HANDSET,
        SPEAKER,
        WIRED_HEADSET,
        BLUETOOTH_HEADSET,
        WIRELESS_HANDSET,
        USB_HEADSET,
        RJ9_HEADSET,
        WIRED_SPEAKER
    }

    /** The loudspeaker, as the device managers list it. */
    public static final AudioDevice speaker = new AudioDevice(Type.SPEAKER, "", "Speaker");

    private final Type mType;
    private final String mId;
    private final String mName;

    public AudioDevice(Type type, String id, String name)
    {
        mType = type;
        mId = id;
        mName = name;
    }

    public Type getType()
    {
        return mType;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof AudioDevice))
        {
            return false;
        }
        AudioDevice device = (AudioDevice) other;
        return mType == device.mType && (mId == null ? device.mId == null : mId.equals(device.mId));
    }

    @Override
    public int hashCode()
    {
        return 31 * mType.hashCode() + (mId == null ? 0 : mId.hashCode());
    }

    @Override
    public String toString()
    {
        return mName + " (" + mType + (mId == null || mId.isEmpty() ? "" : " " + mId) + ")";
    }
}
