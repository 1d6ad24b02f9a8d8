package com.jaltatia.clientservices.media;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Internal helper class that manages notifying any set of AudioDeviceListeners of runtime changes in
 * the set of available Audio Devices.
 */
@SuppressWarnings({"CanBeFinal"})
class AudioDeviceNotifier extends Logger
{
    /**
     * Adds a listener for changes in the active set of Audio Devices on the system
     *
     * @param listener A handler to call when the active set of Audio Devices changes
     */
    void addAudioDeviceListener(AudioDeviceListener listener)
    {
        logD("");
        // The set keeps one entry per distinct listener, so adding the same listener twice still
        // gives one notification per event.
        mAudioDeviceListeners.add(listener);
    }

    /**
     * Removes a listener for changes in the active set of Audio Devices on the system
     *
     * @param listener A handler to remove
     */
    void removeAudioDeviceListener(AudioDeviceListener listener)
    {
        logD("");
        mAudioDeviceListeners.remove(listener);
    }

    /**
     * Notification that the list of available devices has changed. NOTE, this does not imply
     * that the active device has changed. Any listeners registered are notified on this event
     *
     * @param devices             The new list of available devices
     * @param activeDeviceChanged true if the list changed is due to an active device change.
     */
    void onAudioDeviceListChanged(final List<AudioDevice> devices, final boolean activeDeviceChanged)
    {
        // The flag only changes the log level; every listener gets the same call either way.
        if (activeDeviceChanged)
        {
            logW("activeDeviceChanged");
        }
        else
        {
            logI("");
        }

        // Notify everyone
        for (AudioDeviceListener listener : mAudioDeviceListeners)
        {
            // The copy-on-write set iterates over a snapshot, so a listener may add or remove
            // listeners from inside this callback without breaking the loop. A listener removed
            // mid-loop can still receive this event.
            listener.onAudioDeviceListChanged(devices, activeDeviceChanged);
        }
    }

    /**
     * Notification that there was an audio device error.
     *
     * @param error the error.
     */
    void onAudioDeviceError(final AudioDeviceError error)
    {
        logD(": " + error);

        // Notify everyone
        for (AudioDeviceListener listener : mAudioDeviceListeners)
        {
            listener.onAudioDeviceError(error);
        }
    }

    //
    // private data members
    //

    /** A set of listeners to notify on Active Audio device changes */
    private final Set<AudioDeviceListener> mAudioDeviceListeners = new CopyOnWriteArraySet<>();
}
