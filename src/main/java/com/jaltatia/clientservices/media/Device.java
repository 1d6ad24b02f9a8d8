package com.jaltatia.clientservices.media;

/**
 * The media engine's device interface.
 */
public interface Device
{
}
