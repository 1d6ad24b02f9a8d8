package com.jaltatia.clientservices.media;

/**
 * What a device manager tells the audio interface.
 */
interface AudioDeviceManagerListener
{
    void onActiveDeviceChanged(AudioDevice newDevice);

    void setSafeMute(boolean muted);
}
