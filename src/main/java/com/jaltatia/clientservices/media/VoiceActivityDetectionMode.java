package com.jaltatia.clientservices.media;

/**
 * Voice activity detection mode.
 */
public enum VoiceActivityDetectionMode
{
    NORMAL
}
