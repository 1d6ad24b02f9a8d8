/*
 * Java side of a native audio file and tone player. The constructor builds the native object,
 * passing the context, its asset manager, the engine handle, the listener and the file path, and
 * every property and play control below is a native call on that object. destroy hands cleanup to
 * NativeObject. The static block runs initIDs once, when the class loads, before any constructor
 * can reach native code.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;

import com.jaltatia.clientservices.media.gui.NativeObject;

/**
 * Interface to the JNI/C++ AudioPlayer implementation.
 */
class AudioFilePlayerImpl extends NativeObject
                     implements AudioFilePlayer
{
    //
    // public methods exposed to client
    //

    AudioFilePlayerImpl(final Context context,
            final long nativeMediaEngine,
            final AudioFilePlayerListener audioFilePlayerListener,
            final String file) // package
    {
        // Logs only whether the engine handle and the listener are present, not their values.
        l.logD("MediaEngine:" + (nativeMediaEngine != 0) + " AudioFilePlayerListener:" + (audioFilePlayerListener != null));
        // context.getAssets() needs a non-null context, so a null context throws here before any
        // native object exists.
        createNativeObject(context, context.getAssets(), nativeMediaEngine, audioFilePlayerListener, file);
    }

    @Override
    public void destroy()
    {
        // Initiate clean up of the native object
        super.destroy();
    }

    // private methods
    private native void createNativeObject (final Object context,
            final Object assets,
            final long nativeMediaEngine,
            final AudioFilePlayerListener audioFilePlayerListener,
            final String tonePlayerFilePath);
    private static native void initIDs ();

    @Override
    public native boolean setDuration(int value);
    @Override
    public native int getDuration();
    @Override
    public native boolean setUseSpeaker(boolean value);
    @Override
    public native boolean isUsingSpeaker();
    @Override
    public native boolean setGain(int value);
    @Override
    public native int getGain();
    @Override
    public native boolean setLoop(boolean value);
    @Override
    public native boolean isLoop();
    @Override
    public native boolean setFile(String value);
    @Override
    public native String getFile();
    @Override
    public native boolean setTone(AudioTone value);
    @Override
    public native AudioTone getTone();

    @Override
    public native boolean isPlaying ();

    @Override
    public native boolean startPlaying (); // start engine
    @Override
    public native boolean stopPlaying (); // stop engine

    /**
     * Field initializers run before the constructor body, so this logger is ready when the
     * constructor logs.
     */
    private Logger l = new Logger(); // helper logger
    static {
        AudioFilePlayerImpl.initIDs ();
    }
}
