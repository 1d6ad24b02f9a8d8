package com.jaltatia.clientservices.media.gui;

/**
 * The local preview: the sink the capture source shows the camera picture in.
 */
public class VideoLayerLocal extends VideoSink
{
    public VideoLayerLocal()
    {
        createNativeObject();
    }

    private native void createNativeObject();

    /**
     * The camera was switched to one facing the other way; the layer resets its rotation.
     */
    public native void setRotated();

    /**
     * @param mirrored whether the picture is shown mirrored, as for a front camera
     */
    public native void setMirrored(boolean mirrored);
}
