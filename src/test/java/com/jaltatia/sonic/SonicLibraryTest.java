/*
 * Checks the Java side of SonicLibrary under Robolectric with its native call replaced. A shadow
 * stands in for PlaySonicSignalJNI: it records each argument set and returns a code the test
 * picks. That lets the test trace how each PlaySonicSignal overload fills its arguments and turns
 * the code into a SonicResult. A second test checks that TraceCallback logs through
 * android.util.Log at the level its category names.
 */
package com.jaltatia.sonic;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SonicLibraryTest.ShadowSonicLibrary.class)
public class SonicLibraryTest {

    /** Plays the engine: records each request and answers with the next code. */
    @Implements(className = "com.jaltatia.sonic.SonicLibrary", isInAndroidSdk = false)
    public static class ShadowSonicLibrary {
        /**
         * Static because Robolectric gives each SonicLibrary instance its own shadow. The list is
         * never cleared, so the whole-list assertion below holds only while this one test adds to
         * it.
         */
        static final List<List<Object>> requests = new ArrayList<>();
        /**
         * The value the next native call returns; the test expects 0 to map to SUCCESS and 5 to
         * FAILURE.
         */
        static int code;

        @Implementation
        protected int PlaySonicSignalJNI(String ip, boolean loop, float volume, int linkId, int port) {
            requests.add(Arrays.asList(ip, loop, volume, linkId, port));
            return code;
        }
    }

    @Test
    public void playPassesArgumentsAndMapsTheResult() {
        SonicLibrary sonic = new SonicLibrary();
        ShadowSonicLibrary.code = 0;
        assertEquals(SonicResult.SUCCESS, sonic.PlaySonicSignal("10.0.0.1", true, 0.5f, 3, 4000));
        // The two-argument form is expected to send loop false, volume 0 and port 0, as the second
        // recorded row shows.
        assertEquals(SonicResult.SUCCESS, sonic.PlaySonicSignal("10.0.0.2", 7));
        ShadowSonicLibrary.code = 5;
        // The three-argument form keeps loop but still sends volume 0 and port 0.
        assertEquals(SonicResult.FAILURE, sonic.PlaySonicSignal("10.0.0.3", true, 2));
        assertEquals(Arrays.asList(
                Arrays.asList("10.0.0.1", true, 0.5f, 3, 4000),
                Arrays.asList("10.0.0.2", false, 0f, 7, 0),
                Arrays.asList("10.0.0.3", true, 0f, 2, 0)), ShadowSonicLibrary.requests);
    }

    @Test
    public void traceCallbackWritesAtTheCategorysLevel() {
        ShadowLog.clear();
        SonicLibrary.TraceCallback("Warning", "T", "w");
        SonicLibrary.TraceCallback("Verbose", "T", "v");
        // "Fatal" is not a known category, so the expected entry is at ERROR with a fixed message
        // instead of the text.
        SonicLibrary.TraceCallback("Fatal", "T", "x");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(Log.WARN, logs.get(0).type);
        // The message is the category, a colon, a tab and then the text.
        assertEquals("Warning:\tw", logs.get(0).msg);
        assertEquals(Log.VERBOSE, logs.get(1).type);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("Unexpected log level", logs.get(2).msg);
    }
}
