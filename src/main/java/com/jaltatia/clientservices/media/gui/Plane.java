package com.jaltatia.clientservices.media.gui;

import android.view.MotionEvent;

/**
 * The video scene the media engine draws on PlaneRenderer's GL surface.
 */
public class Plane extends NativeObject
{
    public Plane()
    {
        createNativeObject();
    }

    private native void createNativeObject();

    /**
     * @return the engine's scene time, the time base of onDrawFrame and onTouchEvent
     */
    public static native double time();

    public native void setRenderer(PlaneRenderer renderer);

    public native void setBounds(int left, int top, int right, int bottom);

    public native void onDrawFrame(double time);

    /**
     * @return whether the scene used the touch
     */
    public native boolean onTouchEvent(double time, MotionEvent event, int surfaceHeight);
}
