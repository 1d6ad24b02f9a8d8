package com.jaltatia.clientservices.media;

/**
 * Hears the media driver's recording and playback start and stop.
 */
interface AudioStateListener
{
    void onInitRecording();

    void onStartRecording(int audioSessionId);

    void onStopRecording(int audioSessionId);

    void onInitPlayback();

    void onStartPlayback(int sessionId);

    void onStopPlayback(int sessionId);
}
