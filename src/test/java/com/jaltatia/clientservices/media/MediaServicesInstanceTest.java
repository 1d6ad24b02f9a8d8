package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;


import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaServicesInstanceTest {

    @After
    public void unsetProvider() {
        Logger.setLogProvider(null);
    }

    @Test
    public void startsAndClosesTheEngineAndRoutesItsLog() {
        Context context = RuntimeEnvironment.getApplication();
        MediaServicesInstance engine = new MediaServicesInstance(context, new VoIPConfigurationAudio(), new VoIPConfigurationVideo());
        assertNotNull(engine.getAudioInterface());
        assertNotNull(engine.getVideoInterface());
        assertNotNull(engine.getDeviceInterface());
        assertEquals(context, MediaServicesInstance.getContext());

        List<String> seen = new ArrayList<>();
        MediaServicesInstance.setLogProvider((message, level, tag) -> seen.add(level + " " + tag + " " + message));
        MediaServicesInstance.onLogMessage("gr\u00fc\u00df".getBytes(java.nio.charset.StandardCharsets.UTF_8), LogLevel.INFO, "Eng".getBytes());
        assertEquals("INFO Eng gr\u00fc\u00df", seen.get(0));

        engine.close();
        assertEquals(null, engine.getAudioInterface().getDevices());
    }
}
