package com.jaltatia.clientservices.media;

/**
 * Comfort noise generation during silence.
 */
public enum BackgroundNoiseGenerationMode
{
    ON,
    OFF
}
