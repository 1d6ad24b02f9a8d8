package com.jaltatia.clientservices.media.capture;

/**
 * Receives the display rotation from RotationEventDispatcher.
 */
public interface RotationEventListener {

    /**
     * @param displayRotationEnum a Surface.ROTATION_* constant
     */
    void onRotationChanged(int displayRotationEnum);
}
