/*
 * Drives the audio interface through the broadcasts a plain Android device sends (headset plug,
 * Bluetooth headset connection, SCO audio state and phone state). It checks the device list, the
 * active and requested devices, the mode and both mutes. One shadow replaces the engine's two mute
 * setters and another replaces AudioManager.stopBluetoothSco; each keeps what it last received in
 * static fields that the tests read. Before each test Bluetooth is switched on with a headset
 * profile proxy and a named remote device, and the fixture starts the engine.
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
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

/** Audio devices, routing and mute through the audio interface on a plain Android device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioDevicesTest.ShadowMuteEngine.class, AudioDevicesTest.ShadowScoLink.class})
public class AudioDevicesTest extends AudioDevicesFixture {
    // These are the devices the interface is expected to report, built with the same type, empty
    // address and label, and compared with equals.
    static final AudioDevice HANDSET = new AudioDevice(AudioDevice.Type.HANDSET, "", "Handset");
    static final AudioDevice WIRED = new AudioDevice(AudioDevice.Type.WIRED_HEADSET, "", "3.5mm Headset");

    /** Plays the engine for the two mutes: keeps what the audio interface last told it. */
    @Implements(className = "com.jaltatia.clientservices.media.AndroidAudioInterface", isInAndroidSdk = false)
    public static class ShadowMuteEngine {
        /**
         * These fields are static, so they keep their values from one test to the next; each
         * assertion reads them after the code under test has just set them.
         */
        static boolean captureMuted;
        static boolean speakerMuted;

        @Implementation
        protected void setAudioMute(boolean mute) {
            captureMuted = mute;
        }

        @Implementation
        protected void setSpeakerMute(boolean mute) {
            speakerMuted = mute;
        }
    }

    /** The platform's Bluetooth SCO link: whether it was asked to go down. */
    @Implements(AudioManager.class)
    public static class ShadowScoLink extends ShadowAudioManager {
        /**
         * Also static; the shutdown test clears it before the call it checks.
         */
        static boolean stopped;

        @Implementation
        protected void stopBluetoothSco() {
            stopped = true;
        }
    }

    final BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    // Carries btDevice's address and the name that start gives btDevice, so it equals the device
    // the interface lists once that headset connects.
    final AudioDevice bt = new AudioDevice(AudioDevice.Type.BLUETOOTH_HEADSET, "00:11:22:33:44:55", "Headset");

    @Before
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // A headset profile proxy lets the interface see connected Bluetooth headsets.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf(btDevice).setName("Headset");
        startEngine();
    }

    // Builds the SCO audio state update that the platform broadcasts, carrying the given
    // SCO_AUDIO_STATE value.
    static Intent sco(int state) {
        return new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state);
    }

    void plugWiredHeadset(boolean plugged) {
        // AudioManager's wired flag is set as well as the broadcast, so what the interface reads
        // back from AudioManager matches the plug event.
        audioManager.setWiredHeadsetOn(plugged);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0).putExtra("name", "h"));
    }

    void bluetoothHeadset(int state) {
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice));
    }

    void phoneCall(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void listsSelectsAndFollowsDevicesAndYieldsBluetoothToAPhoneCall() {
        // The platform keeps the last SCO audio state as a sticky broadcast.
        context.sendStickyBroadcast(sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        assertEquals(Arrays.asList(HANDSET, AudioDevice.speaker), audio.getDevices());
        assertEquals(HANDSET, audio.getActiveDevice());

        // The plug event carries the new list without the active flag. The following call to
        // getActiveDevice notices the change and sends a second event that carries the flag.
        plugWiredHeadset(true);
        assertEquals("[3.5mm Headset (WIRED_HEADSET), Speaker (SPEAKER)]", last());
        assertEquals(WIRED, audio.getActiveDevice());
        assertEquals("[3.5mm Headset (WIRED_HEADSET), Speaker (SPEAKER)] active", last());

        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        assertEquals(Arrays.asList(WIRED, AudioDevice.speaker, bt), audio.getDevices());
        // Selecting the headset returns true, but it becomes the active device only once SCO
        // reports connected.
        assertTrue(audio.setUserRequestedDevice(bt));
        send(sco(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertEquals(bt, audio.getActiveDevice());
        assertEquals(bt, audio.getUserRequestedDevice());

        audio.setMode(AudioMode.IN_COMMUNICATION);
        assertEquals(AudioMode.IN_COMMUNICATION, audio.getMode());

        // A cellular call takes Bluetooth and mutes us; after it ends we take Bluetooth back.
        phoneCall(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The phone call takes SCO away. The active device falls back to the wired headset and
        // playback is muted.
        assertFalse(audioManager.isBluetoothScoOn());
        assertEquals(WIRED, audio.getActiveDevice());
        assertTrue(driver.getPlaybackMute());
        phoneCall(TelephonyManager.EXTRA_STATE_IDLE);
        // Taking Bluetooth back happens on the main looper after the call goes idle, so 200 ms of
        // looper time is run before checking. The mode is kept and no SCO error is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(bt, audio.getActiveDevice());
        assertEquals(AudioMode.IN_COMMUNICATION, audio.getMode());
        assertFalse(driver.getPlaybackMute());
        assertFalse(heard.contains("BLUETOOTH_SCO_FAILED"));

        // A null request is refused. Choosing the speaker makes it active and turns SCO off.
        assertFalse(audio.setUserRequestedDevice(null));
        assertTrue(audio.setUserRequestedDevice(AudioDevice.speaker));
        assertEquals(AudioDevice.speaker, audio.getActiveDevice());
        assertFalse(audioManager.isBluetoothScoOn());
    }

    // The flags are set on AudioManager directly, without broadcasts, so each getActiveDevice call
    // reads them at that moment. The order in the test name is the order of precedence.
    @Test
    public void activeDeviceIsSpeakerThenBluetoothScoThenWiredHeadsetThenHandset() {
        audioManager.setBluetoothScoOn(true);
        // SCO being on counts only when a Bluetooth headset is connected.
        assertEquals("SCO without a known headset keeps the device", HANDSET, audio.getActiveDevice());
        audioManager.setWiredHeadsetOn(true);
        audioManager.setBluetoothScoOn(false);
        assertEquals(WIRED, audio.getActiveDevice());
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        audioManager.setBluetoothScoOn(true);
        assertEquals(bt, audio.getActiveDevice());
        audioManager.setSpeakerphoneOn(true);
        assertEquals(AudioDevice.speaker, audio.getActiveDevice());
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(false);
        audioManager.setWiredHeadsetOn(false);
        assertEquals(HANDSET, audio.getActiveDevice());
    }

    @Test
    public void anActiveDeviceThatGoesAwayLeavesTheSafeDeviceWithSafeMute() {
        plugWiredHeadset(true);
        assertEquals(WIRED, audio.getActiveDevice());
        // The active wired headset goes away, so the handset takes over and the event carries the
        // active flag.
        plugWiredHeadset(false);
        assertEquals("[Handset (HANDSET), Speaker (SPEAKER)] active", last());
        assertEquals(HANDSET, audio.getActiveDevice());
        // The safe mute mutes both ways whatever the app asked, until the user picks a device.
        assertTrue(driver.getPlaybackMute() && ShadowMuteEngine.captureMuted);
        // While the safe mute holds, the engine is told to mute the speaker even though the app
        // asked for unmute. isMuted and isSpeakerMuted still report the app's own requests, both
        // false.
        audio.muteSpeaker(false);
        assertTrue(ShadowMuteEngine.speakerMuted);
        assertFalse(audio.isMuted() || audio.isSpeakerMuted());
        // Choosing a device lifts the safe mute both ways.
        assertTrue(audio.setUserRequestedDevice(HANDSET));
        assertFalse(driver.getPlaybackMute() || ShadowMuteEngine.captureMuted);

        // A headset that goes away while not in use only changes the list.
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        bluetoothHeadset(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("[Handset (HANDSET), Speaker (SPEAKER)]", last());
        assertFalse(driver.getPlaybackMute());

        plugWiredHeadset(true);
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        audio.setUserRequestedDevice(bt);
        send(sco(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertEquals(bt, audio.getActiveDevice());
        // When the active Bluetooth headset goes away, the fallback is the wired headset rather
        // than the handset, and the safe mute applies again.
        bluetoothHeadset(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(WIRED, audio.getActiveDevice());
        assertEquals("[3.5mm Headset (WIRED_HEADSET), Speaker (SPEAKER)] active", last());
        assertTrue(driver.getPlaybackMute());
    }

    @Test
    public void bluetoothScoThatDoesNotConnectInTimeFallsBackAndReportsTheError() {
        // The platform has sent no SCO audio state yet.
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        audio.setUserRequestedDevice(bt);
        // The requested headset is reported active straight away, before SCO connects.
        assertEquals(bt, audio.getActiveDevice());
        // The SCO timeout is 2000 ms of main looper time: nothing is reported at 1999 ms, and the
        // error arrives at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(heard.contains("BLUETOOTH_SCO_FAILED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("BLUETOOTH_SCO_FAILED", last());
        // After the failure the handset is active, SCO is off and the safe mute holds. The headset
        // stays the requested device.
        assertEquals(HANDSET, audio.getActiveDevice());
        assertFalse(audioManager.isBluetoothScoOn());
        assertTrue(driver.getPlaybackMute());
        assertEquals(bt, audio.getUserRequestedDevice());
    }

    @Test
    public void shutdownEndsTheScoLinkAndGivesBackAHeadsetProxyThatComesLate() {
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        audio.setUserRequestedDevice(bt);
        send(sco(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // The speaker takes the audio while the SCO link stays up.
        audioManager.setSpeakerphoneOn(true);
        assertEquals(AudioDevice.speaker, audio.getActiveDevice());
        // The device manager is taken before shutdown so that it can be handed a late headset
        // proxy afterwards.
        AndroidDeviceManager manager = ReflectionHelpers.getField(audio, "mAudioDeviceManager");
        // Cleared here so the assertion below sees only a stop caused by shutdown.
        ShadowScoLink.stopped = false;
        ((AndroidAudioInterface) audio).shutdown();
        assertTrue(ShadowScoLink.stopped);

        BluetoothHeadset late = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, late);
        // A headset proxy that arrives after shutdown is given back, so the adapter is left with
        // no active headset proxy.
        manager.onServiceConnected(BluetoothProfile.HEADSET, late);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void muteAndSpeakerMuteReachTheEngine() {
        // mute and muteSpeaker return true, and the values reach the engine shadow. Unmuting
        // clears both.
        assertTrue(audio.mute(true));
        assertTrue(audio.isMuted());
        assertTrue(ShadowMuteEngine.captureMuted);
        assertTrue(audio.muteSpeaker(true));
        assertTrue(audio.isSpeakerMuted());
        assertTrue(ShadowMuteEngine.speakerMuted);
        audio.mute(false);
        audio.muteSpeaker(false);
        assertFalse(ShadowMuteEngine.captureMuted || ShadowMuteEngine.speakerMuted);
    }
}
