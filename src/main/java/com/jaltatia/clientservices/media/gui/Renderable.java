package com.jaltatia.clientservices.media.gui;

/**
 * Something PlaneRenderer sets up on its GL surface.
 */
public interface Renderable
{
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);
}
