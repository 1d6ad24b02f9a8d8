/*
 * Builds a media engine under Robolectric and records what its audio interface reports, for the
 * device tests that extend it. startEngine grants the Bluetooth permissions and marks SCO as
 * available off call before the engine is built. It then keeps the engine's audio interface and
 * its driver, and attaches a listener that appends each event to heard as a string. send delivers
 * a broadcast and runs the main looper, and last returns the newest entry of heard.
 */
package com.jaltatia.clientservices.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** An engine whose audio interface's device events are written down, for the device tests. */
abstract class AudioDevicesFixture {
    final Context context = RuntimeEnvironment.getApplication();
    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    /**
     * A list event is stored as the list's text, with " active" added when the active device
     * changed. An error is stored as its enum name.
     */
    final List<String> heard = new ArrayList<>();
    AudioInterface audio;
    AndroidMediaDriver driver;

    void startEngine() {
        // These are set before the engine is constructed, so they are already in place for
        // anything the engine does while it is being built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        MediaServicesInstance engine = new MediaServicesInstance(context, new VoIPConfigurationAudio(), new VoIPConfigurationVideo());
        audio = engine.getAudioInterface();
        // The driver sits in a private field and is read by reflection; the tests use it to check
        // playback mute.
        driver = ReflectionHelpers.getField(engine, "mDriver");
        audio.addAudioDeviceListener(new AudioDeviceListener() {
            @Override
            public void onAudioDeviceListChanged(List<AudioDevice> devices, boolean activeDeviceChanged) {
                heard.add(devices + (activeDeviceChanged ? " active" : ""));
            }

            @Override
            public void onAudioDeviceError(AudioDeviceError error) {
                heard.add(error.name());
            }
        });
    }

    void send(Intent intent) {
        context.sendBroadcast(intent);
        // Idling the main looper runs the receivers the broadcast reached, so a caller can assert
        // on their effects right after send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String last() {
        // Throws IndexOutOfBoundsException if no event has been heard yet.
        return heard.get(heard.size() - 1);
    }
}
