package com.jaltatia.sonic;

import android.util.Log;

/**
 * wrap the SONIC library for Android
 */
public class SonicLibrary
{
    static
    {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("Sonic");
    }

    /**
     * Starts SonicLibrary and initialize the logging
     */
    public SonicLibrary()
    {
        Log.i("SONIC", "Initialize logs");
        LogInitializeJNI();
    }

    /**
     * play a sonic signal
     *
     * @param sIPAddress    - the IP address to connect to
     * @param bPlayInLoop   - if true the signal will be played continuously, otherwise will play the signal once
     * @param nVolumeLevel  - the amount of volume
     * @param nMobileLinkId - id number to help identify the platform
     * @param nPort         - port number
     * @return the result of the native play request
     */
    public SonicResult PlaySonicSignal(String sIPAddress, boolean bPlayInLoop, float nVolumeLevel,
                                       int nMobileLinkId, int nPort)
    {
        int res = PlaySonicSignalJNI(sIPAddress, bPlayInLoop, nVolumeLevel, nMobileLinkId, nPort);
        return SonicResult.fromInt(res);
    }

    public SonicResult PlaySonicSignal(String sIPAddress, int nMobileLinkId, int nPort)
    {
        return PlaySonicSignal(sIPAddress, false, 0, nMobileLinkId, nPort);
    }

    public SonicResult PlaySonicSignal(String sIPAddress, int nMobileLinkId)
    {
        return PlaySonicSignal(sIPAddress, false, 0, nMobileLinkId, 0);
    }

    public SonicResult PlaySonicSignal(String sIPAddress)
    {
        return PlaySonicSignal(sIPAddress, false, 0, 0, 0);
    }

    public SonicResult PlaySonicSignal(String sIPAddress, boolean bPlayInLoop, float nVolumeLevel,
                                       int nMobileLinkId)
    {
        return PlaySonicSignal(sIPAddress, bPlayInLoop, nVolumeLevel, nMobileLinkId, 0);
    }

    public SonicResult PlaySonicSignal(String sIPAddress, boolean bPlayInLoop, int nMobileLinkId)
    {
        return PlaySonicSignal(sIPAddress, bPlayInLoop, 0, nMobileLinkId, 0);
    }

    public SonicResult PlaySonicSignal(String sIPAddress, boolean bPlayInLoop, float nVolumeLevel)
    {
        return PlaySonicSignal(sIPAddress, bPlayInLoop, nVolumeLevel, 0, 0);
    }

    public SonicResult PlaySonicSignal(String sIPAddress, boolean bPlayInLoop)
    {
        return PlaySonicSignal(sIPAddress, bPlayInLoop, 0, 0, 0);
    }

    /**
     * This function should be called by native code to write the logs into Android log.
     */
    public static void TraceCallback(String category, String tag, String msg)
    {
        if (category.equals("Error"))
        {
            Log.e(tag, category + ":\t" + msg);
        }
        else if (category.equals("Warning"))
        {
            Log.w(tag, category + ":\t" + msg);
        }
        else if (category.equals("Info"))
        {
            Log.i(tag, category + ":\t" + msg);
        }
        else if (category.equals("Debug"))
        {
            Log.d(tag, category + ":\t" + msg);
        }
        else if (category.equals("Verbose"))
        {
            Log.v(tag, category + ":\t" + msg);
        }
        else
        {
            Log.e(tag, "Unexpected log level");
        }
    }

    private native void LogInitializeJNI();

    /**
     * play a sonic signal
     *
     * @param sIPAddress    - the IP address to connect to
     * @param bPlayInLoop   - if true the signal will be played continuously, otherwise will play the signal once
     * @param dVolumeLevel  - the amount of volume
     * @param nMobileLinkId - id number to help identify the platform
     * @param nPort         - port number
     * @return native result code
     */
    private native int PlaySonicSignalJNI(String sIPAddress, boolean bPlayInLoop, float dVolumeLevel,
                                          int nMobileLinkId, int nPort);

    /**
     * use this call to stop the "play in loop" request
     */
    public native void StopPlaySonicSignalJNI();

    /**
     * Changes the log level limit. This limit defines which log types prints to Android's
     * log cat and which do not.
     *
     * @param level the new log level limit
     */
    public native void SetLogLevelJNI(int level);

    /**
     * Find out the current log level limit. This limit defines which log types prints to Android's
     * log cat and which do not.
     *
     * @return current log level limit
     */
    public native int GetLogLevelJNI();

}
