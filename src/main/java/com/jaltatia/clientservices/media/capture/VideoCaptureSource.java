package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.gui.VideoSink;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.nio.ByteBuffer;

/**
 * The engine's source for captured video. The capturers hand it camera frames with their input
 * format and the device rotation; the engine converts, scales and rotates them to the output format
 * and passes them on to the local video sink and the call.
 */
public class VideoCaptureSource extends VideoSource {

    public VideoCaptureSource() {
        createNativeObject();
    }

    private native void createNativeObject();

    public native void setLocalVideoSink(VideoSink localVideoSink);

    public native void setVideoInputFormat(int format, int width, int height);

    public native void setVideoOutputFormat(int format, int width, int height, boolean rotate);

    public native void setVideoDeviceRotation(int videoDeviceRotationDegrees, int cameraRotationDegrees);

    public native void handleVideoFrame(byte[] data, long captureTimeMs);

    public native void handleVideoFramePlanes(ByteBuffer bufferY, int rowStrideY, int pixelStrideY,
                                              ByteBuffer bufferU, int rowStrideU, int pixelStrideU,
                                              ByteBuffer bufferV, int rowStrideV, int pixelStrideV,
                                              long timestamp);
}
