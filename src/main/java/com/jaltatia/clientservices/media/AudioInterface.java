/*
 * Declares the media engine's audio controls. It covers device choice, mute, voice processing and
 * the tone player. Device queries and listener registration mirror AudioDeviceManager, whose
 * changes reach callers through AudioDeviceListener. Each voice-processing mode is an enum whose
 * intValue() is the number the engine takes.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;

import java.util.List;

/**
 * The media engine's audio: device selection and routing, mute, voice processing and the tone
 * player.
 */
public interface AudioInterface
{
    void registerRecordPlayStatusListener(AudioRecordPlayStatusListener listener);

    List<AudioDevice> getDevices();

    AudioDevice getActiveDevice();

    /**
     * May differ from getActiveDevice(): this is the device the user asked for, and that one is
     * the device in use.
     */
    AudioDevice getUserRequestedDevice();

    boolean setUserRequestedDevice(AudioDevice newDevice);

    void addAudioDeviceListener(AudioDeviceListener listener);

    void removeAudioDeviceListener(AudioDeviceListener listener);

    void setMode(AudioMode mode);

    AudioMode getMode();

    boolean yieldBluetooth();

    boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall);

    boolean isYieldBluetoothOnPhoneCall();

    /**
     * Each setter here returns a boolean success result, and the matching getter reads the
     * resulting state back.
     */
    boolean mute(boolean state);

    boolean isMuted();

    boolean muteSpeaker(boolean state);

    boolean isSpeakerMuted();

    AudioFilePlayer createAudioFilePlayer(Context context, AudioFilePlayerListener audioFilePlayerListener);

    /**
     * The DEFAULT modes leave the choice to the device; NATIVE uses the platform effect.
     */
    boolean setEchoCancellationMode(EchoCancellationMode mode);

    EchoCancellationMode getEchoCancellationMode();

    boolean setEchoCancellationMobileMode(EchoCancellationMobileMode mode);

    EchoCancellationMobileMode getEchoCancellationMobileMode();

    boolean setNoiseSuppressionMode(NoiseSuppressionMode mode);

    NoiseSuppressionMode getNoiseSuppressionMode();

    boolean setAutomaticGainControlMode(AutomaticGainControlMode mode);

    AutomaticGainControlMode getAutomaticGainControlMode();

    /**
     * The configuration's three values travel together, and equality compares all three.
     */
    boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration config);

    AutomaticGainControlConfiguration getAutomaticGainControlConfiguration();

    /**
     * DSCP is a six-bit field, so meaningful values run from 0 to 63.
     */
    boolean setDscp(int dscp);
}
