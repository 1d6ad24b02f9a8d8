package com.jaltatia.clientservices.media;

import java.util.List;

/**
 * Hears changes in the set of audio devices and audio device errors.
 */
public interface AudioDeviceListener
{
    void onAudioDeviceListChanged(List<AudioDevice> devices, boolean activeDeviceChanged);

    void onAudioDeviceError(AudioDeviceError error);
}
