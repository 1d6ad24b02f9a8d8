/*
 * Tests the audio interface on the device model set in start, where the platform reports the
 * route, and takes the chosen one, through AudioManager parameters handled by
 * ShadowAudioParameters. Before each test the model is set, the platform reports the RJ9 headset
 * route, and the fixture starts the engine. Devices come and go through the platform's cradle and
 * wireless-handset broadcasts, Bluetooth headset broadcasts, and USB output devices added to
 * AudioManager.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioPort;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import platform.ShadowAudioParameters;

/** Audio devices on a Vantage desk phone: routing through the platform's audio parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class VantageDevicesTest extends AudioDevicesFixture {
    static final AudioDevice RJ9 = new AudioDevice(AudioDevice.Type.RJ9_HEADSET, "", "RJ9 Headset");
    static final String CRADLE = "com.jaltatia.endpoint.platform.CRADLE_DETECT";

    @Before
    public void start() {
        // The model and the reported route are set before startEngine, so the engine sees them
        // from its start.
        ShadowBuild.setModel("K175");
        route("RJ9Headset");
        startEngine();
    }

    /** Plays the platform: the route it reports. */
    void route(String device) {
        // Writes active_device=<name>, which the interface reads as the platform's current route.
        audioManager.setParameters("active_device=" + device);
    }

    @Test
    public void listsRoutesAndFollowsCradlesHandsetsAndUsbHeadsets() {
        assertEquals(Arrays.asList(RJ9, AudioDevice.speaker), audio.getDevices());
        assertEquals(RJ9, audio.getActiveDevice());

        // Cradle type 1 adds a handset at the end of the list.
        send(new Intent(CRADLE).putExtra("com.jaltatia.endpoint.platform.extra.CRADLE_TYPE", 1));
        AudioDevice handset = new AudioDevice(AudioDevice.Type.HANDSET, "", "Handset");
        assertEquals(Arrays.asList(RJ9, AudioDevice.speaker, handset), audio.getDevices());
        // Selecting the handset writes voice_device=WiredHandset.
        assertTrue(audio.setUserRequestedDevice(handset));
        assertEquals("voice_device=WiredHandset", audioManager.getParameters("voice_device"));
        assertEquals(handset, audio.getActiveDevice());
        // The route is reset to none, and setMode then writes the requested device again.
        audioManager.setParameters("voice_device=none");
        audio.setMode(AudioMode.IN_COMMUNICATION);
        assertEquals("a new mode routes the requested device again", "voice_device=WiredHandset", audioManager.getParameters("voice_device"));

        // The handset's cradle goes while the handset is in use: back to the RJ9 headset, muted.
        send(new Intent(CRADLE).putExtra("com.jaltatia.endpoint.platform.extra.CRADLE_TYPE", 0));
        assertEquals("[RJ9 Headset (RJ9_HEADSET), Speaker (SPEAKER)] active", last());
        assertEquals("voice_device=RJ9Headset", audioManager.getParameters("voice_device"));
        assertTrue(driver.getPlaybackMute());

        send(new Intent(CRADLE).putExtra("com.jaltatia.endpoint.platform.extra.CRADLE_TYPE", 2));
        BluetoothDevice j100 = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:01:00");
        shadowOf(j100).setName("J100");
        // The wireless handset is listed after the speaker, with type WIRELESS_HANDSET and its
        // address.
        send(new Intent("com.jaltatia.endpoint.platform.BT_HANDSET_CONNECTION_STATE")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, j100));
        assertEquals("[RJ9 Headset (RJ9_HEADSET), Speaker (SPEAKER), J100 (WIRELESS_HANDSET 00:00:00:00:01:00)]", last());

        AudioDeviceInfo usbInfo = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
        // An output (sink): the builder leaves the port's role unset.
        ReflectionHelpers.setField(ReflectionHelpers.getField(usbInfo, "mPort"), "mRole", AudioPort.ROLE_SINK);
        // The added USB output is listed third, and the event carries exactly the current list,
        // without the active flag.
        shadowOf(audioManager).addOutputDevice(usbInfo, true);
        AudioDevice usb = audio.getDevices().get(2);
        assertEquals(AudioDevice.Type.USB_HEADSET, usb.getType());
        assertEquals(audio.getDevices() + "", last());
        // Selecting the USB headset lifts the safe mute. Removing it while active sends an event
        // with the active flag and mutes again.
        assertTrue(audio.setUserRequestedDevice(usb));
        assertFalse(driver.getPlaybackMute());
        assertEquals(usb, audio.getActiveDevice());
        shadowOf(audioManager).removeOutputDevice(usbInfo, true);
        assertTrue(last(), last().startsWith("[RJ9 Headset (RJ9_HEADSET), Speaker (SPEAKER), J100") && last().endsWith(" active"));
        assertTrue(driver.getPlaybackMute());
    }

    @Test
    public void readsTheActiveDeviceFromThePlatformsReply() {
        // Pairs of a reported route and the expected active device. Speaker, wired headset and
        // wired handset map to their own devices. Bluetooth headset, wireless handset, USB headset
        // and an unknown name all give the RJ9 headset here.
        String[][] replies = {{"Speaker", "Speaker (SPEAKER)"}, {"BluetoothHeadset", "RJ9 Headset (RJ9_HEADSET)"},
                {"WiredHeadset", "3.5mm Headset (WIRED_HEADSET)"}, {"WirelessHandset", "RJ9 Headset (RJ9_HEADSET)"},
                {"WiredHandset", "Handset (HANDSET)"}, {"Nonsense", "RJ9 Headset (RJ9_HEADSET)"},
                {"UsbHeadset", "RJ9 Headset (RJ9_HEADSET)"}};
        for (String[] reply : replies) {
            route(reply[0]);
            assertEquals(reply[0], reply[1], audio.getActiveDevice().toString());
        }
        // An empty reply keeps the device read before it, here the speaker.
        route("Speaker");
        audio.getActiveDevice();
        route("");
        assertEquals("a reply without a device keeps the last one", AudioDevice.speaker, audio.getActiveDevice());

        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:07");
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // Once a Bluetooth headset has connected, the BluetoothHeadset route gives a device of
        // type BLUETOOTH_HEADSET.
        route("BluetoothHeadset");
        assertEquals(AudioDevice.Type.BLUETOOTH_HEADSET, audio.getActiveDevice().getType());

        // A route the platform changed on its own is taken as the device going away.
        assertTrue(last(), last().contains("BLUETOOTH_HEADSET") && last().endsWith(" active"));
        assertTrue(driver.getPlaybackMute());
    }
}
