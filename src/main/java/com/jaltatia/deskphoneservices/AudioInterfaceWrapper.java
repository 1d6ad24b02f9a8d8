/*
 * Delegates every AudioInterface call to an inner interface that setAudioInterface can swap, so
 * callers keep one object while the interface behind it changes. The one addition is in
 * setUserRequestedDevice: after the inner interface accepts a device, the optional selection
 * listener hears about it. setAudioInterface must run before any other method, because each
 * forwards to the field without a null check.
 */
package com.jaltatia.deskphoneservices;

import android.content.Context;

import androidx.annotation.Nullable;

import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioDeviceListener;
import com.jaltatia.clientservices.media.AudioFilePlayer;
import com.jaltatia.clientservices.media.AudioFilePlayerListener;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.media.AudioMode;
import com.jaltatia.clientservices.media.AudioRecordPlayStatusListener;
import com.jaltatia.clientservices.media.AutomaticGainControlConfiguration;
import com.jaltatia.clientservices.media.AutomaticGainControlMode;
import com.jaltatia.clientservices.media.EchoCancellationMobileMode;
import com.jaltatia.clientservices.media.EchoCancellationMode;
import com.jaltatia.clientservices.media.NoiseSuppressionMode;

import java.util.List;

/**
 * The {@link AudioInterface} the desk-phone service hands out: it forwards to the current
 * client's audio interface and tells its selection listener when the user picks a device.
 */
class AudioInterfaceWrapper implements AudioInterface {

    /**
     * The target of every call; it is null until setAudioInterface runs and is replaced by any
     * later call.
     */
    private AudioInterface audioInterface;
    /**
     * Optional, and read only by setUserRequestedDevice; while it is null, selections go
     * unreported.
     */
    @Nullable
    private AudioDeviceSelectionChangeListener audioDeviceSelectionListener;

    /**
     * Listeners added through addAudioDeviceListener or registerRecordPlayStatusListener are not
     * kept by the wrapper, so after a swap they stay registered on the previous interface.
     */
    void setAudioInterface(AudioInterface audioInterface) {
        this.audioInterface = audioInterface;
    }

    /**
     * Only the last listener set is kept, and null turns notifications off.
     */
    void setAudioDeviceSelectionListener(@Nullable AudioDeviceSelectionChangeListener listener) {
        this.audioDeviceSelectionListener = listener;
    }

    @Override
    public void registerRecordPlayStatusListener(AudioRecordPlayStatusListener listener) {
        audioInterface.registerRecordPlayStatusListener(listener);
    }

    @Override
    public List<AudioDevice> getDevices() {
        return audioInterface.getDevices();
    }

    @Override
    public AudioDevice getActiveDevice() {
        return audioInterface.getActiveDevice();
    }

    @Override
    public AudioDevice getUserRequestedDevice() {
        return audioInterface.getUserRequestedDevice();
    }

    @Override
    public boolean setUserRequestedDevice(AudioDevice newDevice) {
        boolean result = audioInterface.setUserRequestedDevice(newDevice);
        // The listener hears only selections the inner interface returned true for, so a refused
        // device is never reported; the result is returned unchanged either way.
        if (result && audioDeviceSelectionListener != null) {
            audioDeviceSelectionListener.onUserDeviceChanged(newDevice);
        }
        return result;
    }

    @Override
    public void addAudioDeviceListener(AudioDeviceListener listener) {
        // Registered directly on the current inner interface, so removeAudioDeviceListener must
        // reach that same interface to undo it.
        audioInterface.addAudioDeviceListener(listener);
    }

    @Override
    public void removeAudioDeviceListener(AudioDeviceListener listener) {
        audioInterface.removeAudioDeviceListener(listener);
    }

    @Override
    public void setMode(AudioMode mode) {
        audioInterface.setMode(mode);
    }

    @Override
    public AudioMode getMode() {
        return audioInterface.getMode();
    }

    /**
     * Bluetooth yielding is decided entirely by the inner interface; the wrapper adds no state of
     * its own.
     */
    @Override
    public boolean yieldBluetooth() {
        return audioInterface.yieldBluetooth();
    }

    @Override
    public boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall) {
        return audioInterface.setYieldBluetoothOnPhoneCall(yieldBluetoothOnPhoneCall);
    }

    @Override
    public boolean isYieldBluetoothOnPhoneCall() {
        return audioInterface.isYieldBluetoothOnPhoneCall();
    }

    /**
     * Mute state lives in the inner interface, so after a swap isMuted reports the new interface's
     * state, not the old one's.
     */
    @Override
    public boolean mute(boolean state) {
        return audioInterface.mute(state);
    }

    @Override
    public boolean isMuted() {
        return audioInterface.isMuted();
    }

    @Override
    public boolean muteSpeaker(boolean state) {
        return audioInterface.muteSpeaker(state);
    }

    @Override
    public boolean isSpeakerMuted() {
        return audioInterface.isSpeakerMuted();
    }

    @Override
    public AudioFilePlayer createAudioFilePlayer(Context context, AudioFilePlayerListener audioFilePlayerListener) {
        // The player comes from whichever interface is current at the time of the call.
        return audioInterface.createAudioFilePlayer(context, audioFilePlayerListener);
    }

    @Override
    public boolean setEchoCancellationMode(EchoCancellationMode mode) {
        return audioInterface.setEchoCancellationMode(mode);
    }

    @Override
    public EchoCancellationMode getEchoCancellationMode() {
        return audioInterface.getEchoCancellationMode();
    }

    @Override
    public boolean setEchoCancellationMobileMode(EchoCancellationMobileMode mode) {
        return audioInterface.setEchoCancellationMobileMode(mode);
    }

    @Override
    public EchoCancellationMobileMode getEchoCancellationMobileMode() {
        return audioInterface.getEchoCancellationMobileMode();
    }

    @Override
    public boolean setNoiseSuppressionMode(NoiseSuppressionMode mode) {
        return audioInterface.setNoiseSuppressionMode(mode);
    }

    @Override
    public NoiseSuppressionMode getNoiseSuppressionMode() {
        return audioInterface.getNoiseSuppressionMode();
    }

    @Override
    public boolean setAutomaticGainControlMode(AutomaticGainControlMode mode) {
        return audioInterface.setAutomaticGainControlMode(mode);
    }

    @Override
    public AutomaticGainControlMode getAutomaticGainControlMode() {
        return audioInterface.getAutomaticGainControlMode();
    }

    @Override
    public boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration config) {
        return audioInterface.setAutomaticGainControlConfiguration(config);
    }

    @Override
    public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration() {
        return audioInterface.getAutomaticGainControlConfiguration();
    }

    @Override
    public boolean setDscp(int dscp) {
        // The value is passed through without any range check in the wrapper.
        return audioInterface.setDscp(dscp);
    }
}
