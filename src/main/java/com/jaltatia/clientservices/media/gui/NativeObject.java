package com.jaltatia.clientservices.media.gui;

/**
 * Base of the Java classes whose work is done by a peer object in the native media engine. Each
 * subclass creates its peer through its own createNativeObject; destroy() frees the peer.
 */
public abstract class NativeObject implements Destroyable
{
    @Override
    public void destroy()
    {
        destroyNativeObject();
    }

    private native void destroyNativeObject();
}
