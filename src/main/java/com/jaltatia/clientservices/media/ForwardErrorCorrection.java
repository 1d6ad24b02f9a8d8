package com.jaltatia.clientservices.media;

/**
 * Video forward error correction.
 */
public enum ForwardErrorCorrection
{
    NONE
}
