package com.jaltatia.deskphoneservices.device;

import androidx.annotation.NonNull;

/**
 * Interface for an object which can notify when audio device settings on a System Desk Phone change
 * @see DefaultVantageAudioDeviceHandler
 */
public interface AudioDeviceChangeNotifier {

  /**
   * Add a {@link AudioDeviceChangeListener}
   *
   * @param listener the {@link AudioDeviceChangeListener} to add
   */
  void addAudioDeviceChangeListener(@NonNull AudioDeviceChangeListener listener);

  /**
   * Remove a {@link AudioDeviceChangeListener}
   *
   * @param listener the {@link AudioDeviceChangeListener} to remove
   */
  void removeAudioDeviceChangeListener(@NonNull AudioDeviceChangeListener listener);

}
