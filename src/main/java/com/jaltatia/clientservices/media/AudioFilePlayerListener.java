package com.jaltatia.clientservices.media;

/**
 * Hears an audio file player; the engine holds it and calls it.
 */
public interface AudioFilePlayerListener
{
}
