/*
 * Picks the first EGL config with exactly 8 bits each of red, green and blue that can render
 * OpenGL ES 2. If there is none, it throws.
 */
package com.jaltatia.clientservices.media.gui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGB 888 config that can render with the OpenGL ES version PlaneViewGroup asks for.
 */
public class PlaneEGLConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    private static final int EGL_CONTEXT_CLIENT_VERSION = 2;
    /**
     * EGL10 has no constant for the ES 2 renderable bit, so the standard EGL value is defined
     * here.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public int getEGLContextClientVersion()
    {
        return EGL_CONTEXT_CLIENT_VERSION;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        // These sizes are minimums, and EGL_NONE ends the list.
        int[] attributes = {
            EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };
        int[] count = new int[1];
        // The first call only counts matches; the second fills an array of that size. With no
        // match, the array is empty and the method throws.
        egl.eglChooseConfig(display, attributes, null, 0, count);
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attributes, configs, configs.length, count);
        // eglChooseConfig also returns deeper configs; only exactly 8 bits per colour is RGB 888.
        for (EGLConfig config : configs)
        {
            if (getAttribute(egl, display, config, EGL10.EGL_RED_SIZE) == 8
                && getAttribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == 8
                && getAttribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == 8)
            {
                return config;
            }
        }
        throw new IllegalArgumentException("No RGB 888 EGL config for OpenGL ES " + EGL_CONTEXT_CLIENT_VERSION);
    }

    private static int getAttribute(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
    {
        int[] value = new int[1];
        // A failed query yields 0, which never equals 8, so that config is skipped.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
