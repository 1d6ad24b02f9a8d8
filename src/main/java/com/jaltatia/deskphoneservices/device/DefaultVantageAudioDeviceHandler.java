package com.jaltatia.deskphoneservices.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioDevice.Type;
import com.jaltatia.clientservices.media.AudioDeviceError;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.deskphoneservices.DeskPhoneService;
import com.jaltatia.deskphoneservices.HandsetHookListener;
import com.jaltatia.deskphoneservices.HandsetManager;
import com.jaltatia.deskphoneservices.HandsetType;
import com.jaltatia.deskphoneservices.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>
 * Default implementation on top of {@link AudioDeviceHandler} for System Desk Phone.
 * </p>
 * <p>
 * The handler registers itself with the {@link HandsetManager} so that
 * {@link DefaultVantageAudioDeviceHandler#onHandsetOffHook(HandsetType)}
 * and {@link DefaultVantageAudioDeviceHandler#onHandsetOnHook(HandsetType)}
 * are invoked whenever a handset is picked up or put down.
 * </p>
 *
 * @see AudioDeviceHandler
 * @see HandsetHookListener
 */
public class DefaultVantageAudioDeviceHandler implements AudioDeviceHandler, ClientListener, HandsetHookListener {
  /**
   * Copy-on-write lets a listener add or remove listeners while being notified without a
   * ConcurrentModificationException. Adding the same listener twice has no effect.
   */
  private final Set<AudioDeviceChangeListener> listeners = new CopyOnWriteArraySet<>();

  /**
   * Set of the current list of available devices
   */
  private final Set<AudioDevice> availableDevices = new HashSet<>();

  /**
   * Flag indicating if the default audio device is RJ9 headset
   */
  private boolean defaultDeviceIsRJ9 = false;

  /**
   * Headset devices ordered by use.
   * The ordering of this list matters. The zeroth index holds the most recently active device.
   */
  private final List<AudioDevice> activeDevicesOrderedByUse = new LinkedList<>();

  // A null CallService means that no User has been created
  @Nullable
  private CallService callService;

  @NonNull
  private final AudioInterface audioInterface;

  @Nullable
  private HandsetManager handsetManager;

  /**
   * Initialize the DefaultVantageAudioDeviceHandler
   */
  DefaultVantageAudioDeviceHandler(@NonNull AudioInterface audioInterface,
                                   @Nullable CallService callService,
                                   @NonNull HandsetManager handsetManager) {
    this.audioInterface = audioInterface;
    this.callService = callService;
    this.handsetManager = handsetManager;
    // This registers a reference to the handler before construction is complete, so callbacks can
    // arrive as soon as these calls return.
    audioInterface.addAudioDeviceListener(this);
    handsetManager.addHandsetHookListener(this);
  }

  /**
   * Factory method to create an instance of DefaultVantageAudioDeviceHandler.
   * <p>
   * <b>Pre-requisites:</b><br> {@link DeskPhoneService} and {@link Client} must be
   * instantiated before calling this method.
   * </p>
   *
   * @param applicationContext the Android application context
   * @param client the JaltatiaIC Client
   * @param deskPhoneService the initialized DeskPhoneService
   * @return DefaultVantageAudioDeviceHandler a new instance of {@link DefaultVantageAudioDeviceHandler}
   */
  @NonNull
  public static DefaultVantageAudioDeviceHandler createDefaultVantageAudioDeviceHandler(
      @NonNull Context applicationContext,
      @NonNull Client client,
      @NonNull DeskPhoneService deskPhoneService) {
    AudioInterface audioInterface = deskPhoneService.getAudioInterface();

    DefaultVantageAudioDeviceHandler audioDeviceHandler =
        new DefaultVantageAudioDeviceHandler(audioInterface, null, deskPhoneService.getHandsetManager());

    // callService stays null until onClientUserCreated supplies one. Until then no call is seen,
    // so device switching is skipped and only the device list is refreshed.
    client.addListener(audioDeviceHandler);

    return audioDeviceHandler;
  }

  @Nullable
  @VisibleForTesting
  CallService getCallService() {
    return this.callService;
  }

  @VisibleForTesting
  void setCallService(@Nullable CallService callService) {
    this.callService = callService;
  }

  @Nullable
  @VisibleForTesting
  AudioInterface getAudioInterface() {
    return this.audioInterface;
  }

  @Nullable
  @VisibleForTesting
  HandsetManager getHandsetManager() { return this.handsetManager; }

  /**
   * Replaces availableAudioDevices with the result of filtering the provided {@code devices} on
   * off-hook handsets, and notifies all observers as if they requested the latest AudioDevice set.
   *
   * @param devices the new set of devices.
   */
  @VisibleForTesting
  void setAvailableDevices(@NonNull Collection<AudioDevice> devices) {
    // The set is cleared first, so devices that are no longer reported or whose handset went
    // on-hook are dropped.
    availableDevices.clear();
    addAvailableDevicesFilteringOnHookHandsets(devices);
    notifyListenersAvailableDevicesChanged();
  }

  /**
   * Adds the devices which should be available for use, based on the on/off hook state of their
   * handsets, to {@link #availableDevices}.
   *
   * @param devices collection of {@link AudioDevice}s to add which will be filtered on on/off hook
   *                state of handsets of that device type
   */
  private void addAvailableDevicesFilteringOnHookHandsets(@NonNull Collection<AudioDevice> devices) {
    HandsetType handsetType;
    // Read once so every device in this pass is filtered against the same hook state.
    Set<HandsetType> offHookHandsets = this.getOffHookHandsets();

    for (AudioDevice device : devices) {
      handsetType = AudioDeviceUtil.getHandsetTypeForAudioDevice(device);

      // Devices without a matching handset (including the speakerphone) and headsets are
      // always added; handset devices are only added while their handset is off-hook
      if (handsetType == null || handsetType == HandsetType.WIRED_HEADSET || handsetType == HandsetType.WIRED_USB_HEADSET) {
        availableDevices.add(device);
        continue;
      }

      if (offHookHandsets.contains(handsetType)) {
        availableDevices.add(device);
      }
    }
  }

  /**
   * @return Set of off-hook handset types
   */
  private Set<HandsetType> getOffHookHandsets() {
    // Local copy so the null check and the call use the same reference even if onClientShutdown
    // clears the field in between.
    HandsetManager localHandsetManagerCopy = handsetManager;

    // With no HandsetManager, every handset counts as on-hook, so only the speaker, headsets and
    // unmatched devices remain available.
    Set<HandsetType> offHookHandsets = EnumSet.noneOf(HandsetType.class);
    if (localHandsetManagerCopy != null)
      offHookHandsets = localHandsetManagerCopy.getOffHookHandsets();
    return offHookHandsets;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.deskphoneservices.device.AudioDeviceHandler#getAvailableAudioDevices()
   */
  @Override
  @NonNull
  public Collection<AudioDevice> getAvailableAudioDevices() {
    // Filled lazily on the first query. Later updates come from hook and device list events.
    if (this.availableDevices.isEmpty()) {
      // No audio device list has been cached yet, so request it immediately
      this.setAvailableDevices(audioInterface.getDevices());
    }

    // This is a read-only view of the live set, not a snapshot, so later updates show through it.
    return Collections.unmodifiableSet(availableDevices);
  }

  @Override
  public void addAudioDeviceChangeListener(@NonNull AudioDeviceChangeListener listener) {
    this.listeners.add(listener);
  }

  @Override
  public void removeAudioDeviceChangeListener(@NonNull AudioDeviceChangeListener listener) {
    this.listeners.remove(listener);
  }

  /* (non-Javadoc)
   * @see com.jaltatia.clientservices.client.ClientListener#onClientUserCreated(com.jaltatia.clientservices.client.Client,
   * com.jaltatia.clientservices.user.User)
   */
  @Override
  public void onClientUserCreated(@NonNull Client client, @NonNull User user) {
    this.callService = user.getCallService();
  }

  /* (non-Javadoc)
   * @see com.jaltatia.clientservices.client.ClientListener#onClientUserRemoved(com.jaltatia.clientservices.client.Client, com.jaltatia.clientservices.user.User)
   */
  @Override
  public void onClientUserRemoved(@NonNull Client client, @NonNull User user) {
    this.callService = null;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.clientservices.client.ClientListener#onIdentityCertificateEnrollmentFailed(com.jaltatia.clientservices.client.Client, int, java.lang.String, java.lang.String)
   */
  @Override
  public void onIdentityCertificateEnrollmentFailed(Client client, int errorCode, String errorDescription, String errorContext) {

  }

  @Override
  public void onClientShutdown(@Nullable Client client) {
    Log.i("onClientShutdown");
      this.handsetManager.removeHandsetHookListener(this);
      this.handsetManager = null;
      this.audioInterface.removeAudioDeviceListener(this);
      if (client != null) {
        client.removeListener(this);
      }
  }

  @Override
  public void onHandsetOffHook(@NonNull HandsetType handsetType) {
    Log.d("Handset off-hook: " + handsetType);
    // Passing false makes a newly available handset device count as an added device. During a
    // call, the handler switches to it if it is the only addition.
    handleAudioDeviceListChange(audioInterface.getDevices(), false);
  }

  @Override
  public void onHandsetOnHook(@NonNull HandsetType handsetType) {
    Log.d("Handset on-hook: " + handsetType);
    // If the handset put down was carrying the audio, treat this as an active device change so the
    // audio is moved elsewhere.
    boolean audioActiveDeviceChanged =
        AudioDeviceUtil.isAudioDeviceForHandset(audioInterface.getActiveDevice(), handsetType);
    handleAudioDeviceListChange(audioInterface.getDevices(), audioActiveDeviceChanged);
  }

  @Override
  public void setRJ9HeadsetDefaultAudioDevice(boolean useRJ9Headset) {
    this.defaultDeviceIsRJ9 = useRJ9Headset;
  }

  @Override
  @NonNull
  public AudioDevice pickAudioDeviceForCallStart(@Nullable HandsetType offHookHandset) {
    // An off hook device makes it available for use
    this.setAvailableDevices(audioInterface.getDevices());

    if (offHookHandset != null) {
      // Headsets are not looked up by handset type. The RJ9 headset is chosen when it is the default
      // and available, otherwise the most recently used headset, which may be Bluetooth or USB.
      if (offHookHandset == HandsetType.WIRED_HEADSET
              || offHookHandset == HandsetType.WIRED_USB_HEADSET) {
        AudioDevice rj9Headset = defaultDeviceIsRJ9 ? getAvailableAudioDeviceOfType(Type.RJ9_HEADSET) : null;
        return (rj9Headset != null) ? rj9Headset : getLastUsedHeadsetDevice();
      }

      AudioDevice result = AudioDeviceUtil.getAudioDeviceForHandset(offHookHandset, availableDevices);
      if (result != null) {
        return result;
      }

      Log.w("Unable to find audio device for off-hook "
          + offHookHandset + " in devices " + availableDevices);
    }

    // If no handset is off-hook, or if no viable devices were found for it, fall back to speaker
    return AudioDeviceUtil.getSpeakerAudioDevice(availableDevices);
  }

  /**
   * Returns the front of the use-ordered list. If that is empty, it returns the first available
   * RJ9 headset, and otherwise null.
   */
  public AudioDevice getLastUsedHeadsetDevice() {
    if (!activeDevicesOrderedByUse.isEmpty()) {
      return activeDevicesOrderedByUse.get(0);
    } else {// Fall back to an available RJ9 headset
      for (AudioDevice dev : getAvailableAudioDevices()) {
        if (dev.getType() == Type.RJ9_HEADSET) return dev;
      }
    }

    return null;
  }

  @Nullable
  private AudioDevice getAvailableAudioDeviceOfType(@NonNull final Type type) {
    return AudioDeviceUtil.getAudioDeviceOfType(type, availableDevices);
  }

  @Override
  public void setUserRequestedDevice(@NonNull AudioDevice audioDevice) {
    Log.d("Application requesting change to audio device " + audioDevice);

    // Only headsets are kept in the use order. Choosing a handset or the speaker leaves the order
    // unchanged.
    if (isHeadsetAudioDevice(audioDevice)) {
      //Move audioDevice to the top of the "use most-recently" list
      activeDevicesOrderedByUse.remove(audioDevice);
      activeDevicesOrderedByUse.add(0, audioDevice);
    }

    changeAudioDeviceTo(audioDevice);
  }

  private static boolean isHeadsetAudioDevice(AudioDevice audioDevice) {
    return isHeadsetAudioDevice(audioDevice.getType());
  }

  private static boolean isHeadsetAudioDevice(AudioDevice.Type audioDeviceType) {
    return audioDeviceType == Type.RJ9_HEADSET
            || audioDeviceType == Type.BLUETOOTH_HEADSET
            || audioDeviceType == Type.WIRED_HEADSET
            || audioDeviceType == Type.USB_HEADSET;
  }

  @Override
  public void onAudioDeviceListChanged(@NonNull List<AudioDevice> currentDevices,
                                       boolean isCurrentlyActiveDeviceChanged) {
    Log.d("Audio device list changed to " + currentDevices +
        (isCurrentlyActiveDeviceChanged ? "; active device changed" : ""));

    // Only headsets are passed on, so the use-ordered list is compared against headsets alone.
    List<AudioDevice> currentHeadsets = new LinkedList<>();
    for (AudioDevice audioDevice : currentDevices) {
      if(isHeadsetAudioDevice(audioDevice)) {
        currentHeadsets.add(audioDevice);
      }
    }

    updateActiveAudioDevicesList(currentHeadsets, activeDevicesOrderedByUse);

    handleAudioDeviceListChange(currentDevices, isCurrentlyActiveDeviceChanged);
  }

  private void updateActiveAudioDevicesList(@NonNull List<AudioDevice> currentlyConnectedHeadsets, @NonNull List<AudioDevice> activeDevicesOrderedByUse) {
    // Only the list sizes are compared, and at most one headset is added or removed per call. For
    // example, 2 connected against 1 tracked puts the untracked headset at index 0.
    if (currentlyConnectedHeadsets.size() > activeDevicesOrderedByUse.size()) {
      for (AudioDevice audioDevice : currentlyConnectedHeadsets) {
        if (!activeDevicesOrderedByUse.contains(audioDevice)) {
          //New headset was added to the devices. Place the new headset on the top
          // so it is the one which will be used by default.
          activeDevicesOrderedByUse.add(0, audioDevice);
          break;
        }
      }
    }
    else if (currentlyConnectedHeadsets.size() < activeDevicesOrderedByUse.size()) {
      for(AudioDevice audioDevice : activeDevicesOrderedByUse) {
        if (!currentlyConnectedHeadsets.contains(audioDevice)) {
              // Removing inside the for-each loop is allowed only because the loop breaks right
              // after.
              activeDevicesOrderedByUse.remove(audioDevice);
              break;
        }
      }
    }
  }

  private void handleAudioDeviceListChange(@NonNull List<AudioDevice> currentDevices,
                                           boolean isCurrentlyActiveDeviceChanged) {
    // Device switching is only handled when the user is in an active or held call,
    // or attempting to setup a call
    if (isActiveVoipCall() || isAnyNonEstablishedVoipCall() || isAnyHeldVoipCall()) {
      if (isCurrentlyActiveDeviceChanged) {
        handleActiveDeviceChange(currentDevices);
      } else {
        handleNonActiveDeviceChange(currentDevices);
      }
    }

    // Only update the available devices list and notify listeners after processing has happended
    setAvailableDevices(currentDevices);
  }

  @Override
  public void onAudioDeviceError(@NonNull AudioDeviceError error) {
    Log.w("Audio device error: " + error);
  }

  private void handleActiveDeviceChange(@NonNull List<AudioDevice> currentDevices) {
    // Handle device removal; a handset put on hook counts as removed
    Set<AudioDevice> currentDevicesSet = filterDeviceListForOffHookHandsets(new HashSet<>(currentDevices));
    // This relies on availableDevices still holding the previous list, which is why
    // setAvailableDevices runs only after this processing.
    Set<AudioDevice> removedDevices = setDifference(availableDevices, currentDevicesSet);

    if (removedDevices.size() < 1) {
      // If no devices were removed, reapply the device the AudioInterface reports as active
      AudioDevice activeDevice = audioInterface.getActiveDevice();

      changeAudioDeviceTo(activeDevice);
    } else {
      // If BT device was removed, and there is another headset, move to that.
      // Otherwise choose the speaker.
      for (AudioDevice device : removedDevices) {
        // After a Bluetooth headset is removed, audio moves to the first wired headset, USB
        // headset or wired speaker in currentDevices order. RJ9 is not among the candidates.
        if (device.getType() == Type.BLUETOOTH_HEADSET) {
          for (AudioDevice audioDevice : currentDevices) {
            if (audioDevice.getType() == Type.WIRED_HEADSET
                    || audioDevice.getType() == Type.USB_HEADSET
                    || audioDevice.getType() ==Type.WIRED_SPEAKER) {
              changeAudioDeviceTo(audioDevice);
              return;
            }
          }
        }
      }
      // if no BT device removed or if a BT device removed without alternatives, default to the speaker for both conditions
      final AudioDevice speaker = AudioDeviceUtil.getSpeakerAudioDevice(currentDevices);
      changeAudioDeviceTo(speaker);
    }
  }

  /**
   * Applies the same hook-state filter as addAvailableDevicesFilteringOnHookHandsets, but returns
   * a new set instead of filling availableDevices.
   */
  private Set<AudioDevice> filterDeviceListForOffHookHandsets(Set<AudioDevice> devices) {
    Log.d("Filter list of devices for off hook handsets");
    HandsetType handsetType;
    Set<AudioDevice> filteredDeviceList = new HashSet<>();
    Set<HandsetType> offHookHandsets = this.getOffHookHandsets();

    for (AudioDevice device : devices) {
      handsetType = AudioDeviceUtil.getHandsetTypeForAudioDevice(device);

      if (handsetType == null || handsetType == HandsetType.WIRED_HEADSET
              || handsetType == HandsetType.WIRED_USB_HEADSET) {
        filteredDeviceList.add(device);
        continue;
      }

      if (offHookHandsets.contains(handsetType)) {
        filteredDeviceList.add(device);
      }
    }

    return filteredDeviceList;
  }

  private void handleNonActiveDeviceChange(@NonNull List<AudioDevice> currentDevices) {
    // Handle the case where a device may have become available.
    Set<AudioDevice> currentDeviceSet = new HashSet<>(currentDevices);
    // For example, a previous set {speaker} and a current set {speaker, USB headset} give {USB
    // headset}. Handset devices still on-hook are filtered out.
    Set<AudioDevice> addedDevices = filterDeviceListForOffHookHandsets(setDifference(currentDeviceSet,
                                                                       availableDevices));

    // If two or more devices appear at once, no switch is made.
    if (addedDevices.size() == 1) {
      // If only one device is added, switch to it.
      AudioDevice deviceToUse = addedDevices.iterator().next();
      changeAudioDeviceTo(deviceToUse);
    }
  }

  private void changeAudioDeviceTo(@NonNull AudioDevice audioDevice) {
    if (audioInterface == null) {
      // This indicates client application calling methods on a DefaultVantageAudioDeviceHandler
      // after it has been shut down
      throw new IllegalStateException("AudioDeviceHandler can no longer be used after its Client was shutdown");
    }
    Log.d("Setting requested audio device to " + audioDevice);
    audioInterface.setUserRequestedDevice(audioDevice);
    reportAudioDeviceChanged(audioDevice);
  }

  private void reportAudioDeviceChanged(@NonNull AudioDevice audioDevice) {
    for (AudioDeviceChangeListener listener : this.listeners) {
      // Be extremely optimistic by providing "no error" here.
      listener.onAudioDeviceChanged(audioDevice, true);
    }
  }

  private boolean isActiveVoipCall() {
    // Local copy so the null check and the call use one reference even if onClientUserRemoved
    // clears the field.
    final CallService callService = this.callService;
    return (callService != null) && (callService.getActiveCall() != null);
  }

  private boolean isAnyNonEstablishedVoipCall() {
    final CallService callService = this.callService;
    return (callService != null) && callService.hasInitiatingCall();
  }

  private boolean isAnyHeldVoipCall() {
    final CallService callService = this.callService;
    return (callService != null) && callService.hasHeldCall();
  }

  private void notifyListenersAvailableDevicesChanged() {
    for (AudioDeviceChangeListener listener : this.listeners) {
      // Listeners receive the handler's own mutable set, not a copy.
      listener.onAudioDeviceListChanged(this.availableDevices);
    }
  }

  /**
   * Performs the subset operation A \ B, or A - B.
   *
   * @param a the first set
   * @param b the second set
   * @return the difference between A and B
   */
  @NonNull
  private static <T> Set<T> setDifference(Set<T> a, Set<T> b) {
    // The result is a new set that never aliases a. For example, a = {1, 2, 3} and b = {2} give
    // {1, 3}.
    Set<T> results = new HashSet<>(a.size());
    for (T value : a) {
      if (!b.contains(value)) {
        results.add(value);
      }
    }
    return results;
  }
}
