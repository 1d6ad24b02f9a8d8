package com.jaltatia.clientservices.media;

/**
 * Hears record and play status. The Android audio interface reports it through its driver instead.
 */
public interface AudioRecordPlayStatusListener
{
}
