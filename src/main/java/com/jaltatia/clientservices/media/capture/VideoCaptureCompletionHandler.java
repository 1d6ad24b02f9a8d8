package com.jaltatia.clientservices.media.capture;

/**
 * Told on the main thread how a useVideoCamera request ended.
 */
public interface VideoCaptureCompletionHandler {

    void onSuccess();

    void onError(VideoCaptureException error);
}
