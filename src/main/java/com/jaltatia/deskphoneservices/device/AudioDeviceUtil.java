package com.jaltatia.deskphoneservices.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioDevice.Type;
import com.jaltatia.deskphoneservices.HandsetType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Utility methods for working with {@link AudioDevice} on a System Desk Phone. These should
 * normally be accessed through {@link AudioDeviceUtil#getAudioDeviceForHandset(HandsetType, Iterable)}
 * and the other public methods defined in this utility class.
 */
public final class AudioDeviceUtil {

  /**
   * Maps each handset to its audio device type. Each device type appears at most once, so the
   * reverse lookup below finds at most one handset.
   */
  private static final Map<HandsetType, AudioDevice.Type> DEVICE_TYPE_FOR_HANDSET;

  static {
    // EnumMap keeps keys in HandsetType declaration order, which is the order the reverse lookup
    // scans them.
    Map<HandsetType, AudioDevice.Type> deviceTypeForHandset = new EnumMap<>(HandsetType.class);
    deviceTypeForHandset.put(HandsetType.CORDLESS_HANDSET , AudioDevice.Type.WIRELESS_HANDSET);
    deviceTypeForHandset.put(HandsetType.WIRED_HANDSET , AudioDevice.Type.HANDSET);
    deviceTypeForHandset.put(HandsetType.WIRED_HEADSET , AudioDevice.Type.RJ9_HEADSET);
    deviceTypeForHandset.put(HandsetType.WIRED_USB_HEADSET, AudioDevice.Type.USB_HEADSET);

    // The map is read-only so the shared static table cannot be altered by callers.
    DEVICE_TYPE_FOR_HANDSET = Collections.unmodifiableMap(deviceTypeForHandset);
  }

  /**
   * Private constructor. This utility class should be accessed through its static methods.
   */
  private AudioDeviceUtil() {
    // intentionally empty
  }

  /**
   * Find an {@link AudioDevice} in a collection of {@link AudioDevice} which matches a given
   * {@link HandsetType}, if any.
   *
   * @param handset the handset to match against the {@link AudioDevice} {@link Type}
   * @param audioDevices the collection of devices to search
   * @return the first {@link AudioDevice} matching the desired {@link HandsetType}, or null if none
   *         were found
   */
  @Nullable
  public static AudioDevice getAudioDeviceForHandset(@NonNull HandsetType handset,
      @NonNull Iterable<AudioDevice> audioDevices) {

    return getAudioDeviceOfType(getAudioDeviceTypeForHandset(handset), audioDevices);
  }

  /**
   * Find an {@link AudioDevice} in a collection of {@link AudioDevice} which matches a given
   * {@link Type}, if any.
   *
   * @param desiredType the {@link Type} to match against the {@link AudioDevice} {@link Type}
   * @param audioDevices the collection of devices to search
   * @return the first {@link AudioDevice} matching the desired {@link Type}, or null if none
   *         were found
   */
  @Nullable
  public static AudioDevice getAudioDeviceOfType(@NonNull Type desiredType,
      @NonNull Iterable<AudioDevice> audioDevices) {
    // Returns the first match in the iterable's order. For a HashSet that order is unspecified, so
    // with two devices of one type either may be returned.
    for (AudioDevice device : audioDevices) {
      if (device.getType() == desiredType) {
        return device;
      }
    }
    return null;
  }

  /**
   * Get the speakerphone {@link AudioDevice}. There should be always exactly one instance of this
   * device type present in the provided collection of {@link AudioDevice}.
   *
   * @param audioDevices the collection of devices to search
   * @return the speakerphone {@link AudioDevice} found in the collection
   * @throws AssertionError if the speakerphone is not present in the collection.
   */
  @NonNull
  public static AudioDevice getSpeakerAudioDevice(@NonNull Iterable<AudioDevice> audioDevices) {
    // Matching is by type only. If there are several speakers, the first one iterated is returned.
    for (AudioDevice device : audioDevices) {
      if (device.getType() == Type.SPEAKER) {
        return device;
      }
    }

    // The speakerphone should always be on the list, so this is an internal error case
    throw new AssertionError("Unable to find the always present speakerphone device in " +
        audioDevices);
  }

  /**
   * Convert a {@link HandsetType} to a matching {@link Type}
   *
   * @param handsetType the {@link HandsetType} to convert
   * @return the corresponding {@link Type}
   */
  @NonNull
  public static Type getAudioDeviceTypeForHandset(@NonNull HandsetType handsetType) {
    return DEVICE_TYPE_FOR_HANDSET.get(handsetType);
  }

  /**
   * Convert an {@link AudioDevice} to a matching {@link HandsetType}
   *
   * @param audioDevice the {@link AudioDevice} to convert
   * @return the corresponding {@link HandsetType}, or null if none
   */
  @Nullable
  public static HandsetType getHandsetTypeForAudioDevice(@NonNull AudioDevice audioDevice) {
    return getHandsetTypeForAudioDeviceType(audioDevice.getType());
  }

  /**
   * Convert an {@link AudioDevice} type to a matching {@link HandsetType}
   *
   * @param audioDeviceType the {@link AudioDevice} {@link Type} to convert
   * @return the corresponding {@link HandsetType}, or null if none
   */
  @Nullable
  public static HandsetType getHandsetTypeForAudioDeviceType(@NonNull Type audioDeviceType) {
    // Linear scan over at most four entries. Types with no handset, such as SPEAKER or
    // BLUETOOTH_HEADSET, give null.
    for (Entry<HandsetType, Type> audioDevice : DEVICE_TYPE_FOR_HANDSET.entrySet()) {
      if (audioDevice.getValue() == audioDeviceType) {
        return audioDevice.getKey();
      }
    }
    return null;
  }

  /**
   * Check if a given {@link AudioDevice} matches a given {@link HandsetType}
   *
   * @param audioDevice the {@link AudioDevice} to test
   * @param handset the {@link HandsetType} to match
   * @return whether the {@link AudioDevice} matches the {@link HandsetType}
   */
  public static boolean isAudioDeviceForHandset(
      @NonNull AudioDevice audioDevice,
      @NonNull HandsetType handset) {
    // Compares types only, so any device of the mapped type matches, not one particular instance.
    return audioDevice.getType() == getAudioDeviceTypeForHandset(handset);
  }

}
