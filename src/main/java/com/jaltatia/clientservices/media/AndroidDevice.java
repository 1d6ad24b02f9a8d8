package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.media.gui.NativeObject;

/**
 * The Android side of the media engine's device interface: a peer of the engine object.
 */
class AndroidDevice extends NativeObject implements Device
{
    AndroidDevice(long nativeMediaEngine)
    {
        createNativeObject(nativeMediaEngine);
    }

    /**
     * Frees the engine peer; called before the engine itself is closed.
     */
    void shutdown()
    {
        destroy();
    }

    private native void createNativeObject(long nativeMediaEngine);
}
