package com.jaltatia.deskphoneservices.device;

import androidx.annotation.NonNull;

import com.jaltatia.clientservices.media.AudioDevice;

import java.util.Collection;

/**
 * Interface which objects wanting to receive notifications when audio device settings on a System
 * Desk Phone change should implement. Objects which implement this interface should call
 * {@link AudioDeviceChangeNotifier#addAudioDeviceChangeListener(AudioDeviceChangeListener)} with a
 * reference to the object which is to implement {@link AudioDeviceChangeListener#onAudioDeviceChanged(AudioDevice, boolean)}
 * so as to make it a {@link AudioDeviceChangeListener}.
 */
public interface AudioDeviceChangeListener {

  /**
   * Invoked when the list of available audio devices changes
   *
   * @param newAudioDevices a non-null set of available {@link AudioDevice}
   */
  void onAudioDeviceListChanged(@NonNull Collection<AudioDevice> newAudioDevices);

  /**
   * Invoked when the active audio device changes
   *
   * @param activeAudioDevice the {@link AudioDevice} which is now the active device
   * @param success a boolean indicating whether or not the device change request succeeded.
   */
  void onAudioDeviceChanged(@NonNull AudioDevice activeAudioDevice, boolean success);

}
