package com.jaltatia.clientservices.media;

public enum AudioDeviceError
{
    /** The Bluetooth SCO link did not connect in time. */
    BLUETOOTH_SCO_FAILED
}
