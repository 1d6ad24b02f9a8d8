/*
 * Declares the contract of one camera backend. A backend feeds frames into its VideoSource and can
 * show them in a local layer. It keeps requested and measured frame rates, and is freed through
 * destroy().
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

/**
 * A camera backend (Camera1, Camera2 or the Vantage USB camera) that VideoCaptureController
 * forwards to.
 */
interface ICameraCapturer extends Destroyable {

    VideoSource getVideoSource();

    void setLocalVideoLayer(VideoLayerLocal localVideoLayer);

    void setParams(VideoCaptureController.Params params);

    VideoCaptureController.Params getParams();

    void setParamsTest(VideoCaptureController.Params params);

    /**
     * The requested rates are the targets; the measured ones below report what actually happened.
     */
    int getRequestedCaptureFrameRate();

    int getRequestedDeliverFrameRate();

    int getMeasuredCaptureFrameRate();

    int getMeasuredDeliverFrameRate();

    /**
     * Throws when the camera cannot be queried.
     */
    boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException;

    /**
     * The result arrives on the main thread through the callback's onSuccess or onError.
     */
    void useVideoCamera(VideoCamera cameraType, VideoCaptureCompletionHandler callback);
}
