package com.jaltatia.deskphoneservices;

import com.jaltatia.clientservices.media.AudioDevice;

/**
 * Hears the audio device the user picks through the service's {@link AudioInterfaceWrapper}.
 */
interface AudioDeviceSelectionChangeListener {

    void onUserDeviceChanged(AudioDevice audioDevice);
}
