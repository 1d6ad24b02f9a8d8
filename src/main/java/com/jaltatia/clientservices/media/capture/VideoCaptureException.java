package com.jaltatia.clientservices.media.capture;

/**
 * A camera could not be queried, opened, configured or closed.
 */
public class VideoCaptureException extends Exception {

    public VideoCaptureException(String message) {
        super(message);
    }

    public VideoCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
