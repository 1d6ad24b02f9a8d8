package com.jaltatia.clientservices.media;

/**
 * The video codec implementation to use.
 */
public enum VideoCodecVendor
{
    RADVISION
}
