package com.jaltatia.clientservices.media;

/**
 * A tone the engine's audio file player can play.
 */
public enum AudioTone
{
}
