/*
 * Checks that Logger hands messages to a registered log provider and, once the provider is
 * cleared, writes them to Android's log, which Robolectric's ShadowLog captures.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void unsetProvider() {
        // The provider is static, so it is cleared after each test to keep it from reaching later
        // tests.
        Logger.setLogProvider(null);
    }

    @Test
    public void messagesGoToTheProviderElseToAndroidLog() {
        List<String> seen = new ArrayList<>();
        Logger.setLogProvider((message, level, tag) -> seen.add(level + " " + tag + " " + message));
        Logger.getInstance().logW("careful");
        // A single logW call reaches the provider once, with level WARN and tag MediaEngine.
        assertEquals(1, seen.size());
        // Robolectric's instrumentation adds frames, so only the start and the end are fixed.
        assertTrue(seen.get(0), seen.get(0).startsWith("WARN MediaEngine ") && seen.get(0).endsWith("() careful"));

        Logger.setLogProvider(null);
        // The log is cleared so the first entry under Tag is this message. LogLevel.ERROR is
        // written at Log.ERROR.
        ShadowLog.clear();
        Logger.logMessage("broken", LogLevel.ERROR, "Tag");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Tag").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("broken", item.msg);
    }
}
