/*
 * Declares the contract that each platform audio device manager fills in for the audio interface:
 * device listing and user selection, the audio mode, Bluetooth yielding, and reactions to codec
 * and session changes. Listener notification comes from AudioDeviceNotifier.
 */
package com.jaltatia.clientservices.media;

import java.util.List;

/**
 * Lists, selects and watches the platform's audio devices for the audio interface, and tells its
 * AudioDeviceListeners about changes.
 */
abstract class AudioDeviceManager extends AudioDeviceNotifier
{
    /**
     * Ends the manager's work; the boolean is the subclass's own success result.
     */
    abstract boolean shutdown();

    abstract void setMode(AudioMode mode);

    abstract AudioMode getMode();

    abstract List<AudioDevice> getDevices();

    abstract AudioDevice getActiveDevice();

    abstract AudioDevice getUserRequestedDevice();

    /**
     * A user request is kept apart from the active device, so the two getters above can return
     * different devices.
     */
    abstract boolean setUserRequestedDevice(AudioDevice newDevice);

    public abstract boolean yieldBluetooth();

    public abstract boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall);

    public abstract boolean isYieldBluetoothOnPhoneCall();

    abstract void onCodecTypeChanged(boolean usingWideband);

    /**
     * The session id identifies which recording or playback stream turned on or off.
     */
    abstract void setRecordingStateOn(boolean bEnabled, int sessionId);

    abstract void setPlaybackStateOn(boolean bEnabled, int sessionId);
}
