package com.jaltatia.clientservices.media;

/**
 * The largest video resolution to send.
 */
public enum MaxVideoResolution
{
    MAX_AUTO
}
