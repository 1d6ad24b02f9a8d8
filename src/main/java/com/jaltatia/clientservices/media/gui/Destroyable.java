package com.jaltatia.clientservices.media.gui;

/**
 * An object that holds resources which must be freed explicitly.
 */
public interface Destroyable
{
    /**
     * Frees the resources held by this object.
     */
    void destroy();
}
