package com.jaltatia.clientservices.media;

/**
 * Opus codec profile.
 */
public enum OpusCodecProfileMode
{
    WIDE_BAND
}
