package com.jaltatia.deskphoneservices.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioDeviceListener;
import com.jaltatia.deskphoneservices.HandsetType;

import java.util.Collection;

/**
 * <p>
 * Interface to handle audio device management aspects specific to System Desk Phone.
 * </p>
 */
public interface AudioDeviceHandler extends AudioDeviceListener, AudioDeviceChangeNotifier {
  /**
   * Handler method to be called while staring a call and also to decide which {@link AudioDevice} type should be used for starting a new call.
   * Note that this method calculates the device type, the call to {@code call.start()} must be invoked by the application.
   *
   * @return AudioDevice the device to start a call
   */
  @NonNull
  AudioDevice pickAudioDeviceForCallStart(@Nullable HandsetType offHookHandset);

  /**
   * Returns a {@code Collection} of all {@link AudioDevice} available for use by this endpoint.
   * Note this collection will have at least one value, the speakerphone.
   *
   * @return the collection of available {@link AudioDevice}
   */
  @NonNull
  Collection<AudioDevice> getAvailableAudioDevices();

  /**
   * Handles audio device changed event by updating the desired ordering of devices.
   * @param audioDevice  new audio device set based on user input, cordless handset state.
   */
  void setUserRequestedDevice(@NonNull AudioDevice audioDevice);

  /**
   * Sets whether or not the RJ9 headset should be considered as the first choice for call audio
   * when a call starts because it was the last one used.
   * @param useRJ9Headset whether or not RJ9 headset is the default choice
   */
  void setRJ9HeadsetDefaultAudioDevice(boolean useRJ9Headset);
}
