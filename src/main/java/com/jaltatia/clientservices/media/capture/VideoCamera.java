package com.jaltatia.clientservices.media.capture;

import android.hardware.Camera;

/**
 * The cameras a capturer can use, with the facing value that Camera.CameraInfo reports for them.
 */
public enum VideoCamera {
    Front(Camera.CameraInfo.CAMERA_FACING_FRONT),
    Back(Camera.CameraInfo.CAMERA_FACING_BACK);

    public final int facing;

    VideoCamera(int facing) {
        this.facing = facing;
    }
}
