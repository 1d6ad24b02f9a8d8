/*
 * Checks that the audio and video configurations compare by value, that the audio one copies the
 * codec list it is given, and that the device model changes the audio defaults or what its getters
 * report. The model is read when an audio configuration is built, so each ShadowBuild.setModel
 * call has to come before the constructor it should affect.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VoIPConfigurationTest {

    /**
     * Joins the audio getters into one list string so a whole configuration can be checked as
     * text, with the codec list given by its length and the tone path in quotes. Its first eight
     * entries are the eight processing modes.
     */
    static String audioSummary(VoIPConfigurationAudio c) {
        return Arrays.asList(c.getEchoCancellationMode(), c.getEchoCancellationMobileMode(), c.getTransmitNoiseSuppressionMode(),
                c.getReceiveNoiseSuppressionMode(), c.getBackgroundNoiseGenerationMode(), c.getVoiceActivityDetectionMode(),
                c.getTransmitAutomaticGainControlMode(), c.getReceiveAutomaticGainControlMode(), c.getDisableSilenceSup(),
                c.getOpusMode(), c.getMediaEncryptionEnabled(), c.getDscpAudio(), c.getFirstPingInterval(), c.getPeriodicPingInterval(),
                c.getMinPortRange(), c.getMaxPortRange(), c.getTelephonyEventPayloadType(), c.getOpusPayloadType(),
                c.getCodecList().length, "'" + c.getToneFilePath() + "'", c.getDSCPPrecedenceConfiguration()).toString();
    }

    @Test
    public void configurationsCompareByValueAndCopyTheCodecList() {
        VoIPConfigurationAudio audio = new VoIPConfigurationAudio();
        VoIPConfigurationAudio other = new VoIPConfigurationAudio();
        assertEquals(audio, other);

        // Gain control given as three arguments and as a configuration object with the same values
        // must end up equal.
        audio.setAutomaticGainControlConfiguration(false, 7, 11);
        assertNotEquals(audio, other);
        other.setAutomaticGainControlConfiguration(new AutomaticGainControlConfiguration(false, 7, 11));
        assertEquals(audio, other);

        List<Integer> codecs = new ArrayList<>(Arrays.asList(0, 8, 18));
        audio.setCodecList(codecs);
        // The 9 added to the caller's list after the call never reaches the configuration. Setting
        // null afterwards leaves the stored 0, 8, 18 in place, as the next assertion shows.
        codecs.add(9);
        audio.setCodecList(null);
        assertArrayEquals(new int[] {0, 8, 18}, audio.getCodecList());
        assertNotEquals(audio, other);
        other.setCodecList(Arrays.asList(0, 8, 18));
        assertEquals(audio, other);
        audio.setDscpAudio(40);
        assertNotEquals(audio, other);

        VoIPConfigurationVideo video = new VoIPConfigurationVideo();
        VoIPConfigurationVideo otherVideo = new VoIPConfigurationVideo();
        assertEquals(video, otherVideo);
        video.setCellularNetworkBandwidthLimitKbps(256);
        assertNotEquals(video, otherVideo);
        otherVideo.setCellularNetworkBandwidthLimitKbps(256);
        assertEquals(video, otherVideo);
        assertNotEquals(video, audio);
    }

    @Test
    public void vantageAndSomeModelsOverrideTheAudioDefaults() {
        ShadowBuild.setModel("SM-G950U");
        VoIPConfigurationAudio samsung = new VoIPConfigurationAudio();
        assertEquals(EchoCancellationMode.MOBILE, samsung.getEchoCancellationMode());
        assertEquals(NoiseSuppressionMode.HIGH_SUPPRESSION, samsung.getTransmitNoiseSuppressionMode());

        // On a K155 the getters report fixed modes: the receive noise suppression and gain control
        // set below still read OFF, yet equals compares the values that were set. 63 characters
        // cover exactly the eight mode entries of audioSummary.
        ShadowBuild.setModel("K155");
        VoIPConfigurationAudio vantage = new VoIPConfigurationAudio();
        vantage.setReceiveNoiseSuppressionMode(NoiseSuppressionMode.HIGH_SUPPRESSION);
        vantage.setReceiveAutomaticGainControlMode(AutomaticGainControlMode.DEFAULT);
        assertEquals("[DEFAULT, SPEAKERPHONE, DEFAULT, OFF, OFF, NORMAL, DEFAULT, OFF", audioSummary(vantage).substring(0, 63));
        assertNotEquals("the stored values still count", new VoIPConfigurationAudio(), vantage);
    }
}
