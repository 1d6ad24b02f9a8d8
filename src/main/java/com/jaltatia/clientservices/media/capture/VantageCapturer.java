/*
 * Drives a camera through a native library and feeds its frames into a VideoCaptureSource that is
 * registered with the native side at construction. The constructor creates and initializes the
 * native object, registers the source and starts a background handler thread. Start and stop
 * requests then run on that thread, and their results are posted to the main thread through the
 * caller's completion handler. Parameters are pushed to native code just before each start, so a
 * change takes effect on the next start.
 */
package com.jaltatia.clientservices.media.capture;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.gui.NativeObject;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

public class VantageCapturer extends NativeObject implements ICameraCapturer {
    static {
        System.loadLibrary("usbcameraapi");
        initIDs();
    }

    private static final int NATIVE_SUCCESS = 0;

    private native static void initIDs();

    private native void createNativeObject();

    private native boolean initialize();

    private native void setVideoParams(int frameRate, int inputWidth, int inputHeight, int outputWidth, int outputHeight, boolean rotate);

    private native void setVideoCaptureSource(VideoCaptureSource videoCaptureSource);

    private native int startCamera();

    private native int stopCamera();

    public native int getRequestedCaptureFrameRate();

    public native int getRequestedDeliverFrameRate();

    public native int getMeasuredCaptureFrameRate();

    public native int getMeasuredDeliverFrameRate();

    private final boolean bAndroid8_720P = false;
    private final VideoCaptureController.Params m_DefaultVideoCaptureParams = VideoCaptureController.Params.p360_30;

    private VideoCaptureSource mVideoCaptureSource;
    private VideoLayerLocal mVideoLayerLocal;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private Handler mMainHandler;

    private VideoCaptureController.Params m_VideoCaptureParams;

    protected Logger mLog;

    /**
     * Order matters here. The native object must exist before initialize, and the source is
     * registered only after initialize succeeds. On failure, the exception lets the caller fall
     * back to another capturer.
     */
    VantageCapturer() throws Exception {
        super();
        mMainHandler = new Handler(Looper.getMainLooper());
        mVideoCaptureSource = new VideoCaptureSource();
        m_VideoCaptureParams = m_DefaultVideoCaptureParams;
        mLog = Logger.getInstance();
        createNativeObject();
        if (!initialize())
            throw new Exception("Failed to initialize vantage capturer");
        setVideoCaptureSource(mVideoCaptureSource); // Register the capture source
        startBackgroundThread();
    }

    private void startBackgroundThread() {
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("VantageCameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        // quitSafely lets tasks already queued run before the looper exits, and join waits for
        // them. If the wait is interrupted, the fields stay set.
        if (mBackgroundThread != null)
            mBackgroundThread.quitSafely();
        try {
            if (mBackgroundThread != null) {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }
        } catch (InterruptedException e) {
            mLog.logE(e, "failed to stop background thread");
        }
    }

    /** Free managed objects. */
    public void destroy() {
        mLog.logI("destroy");
        // The thread is stopped before the base class is destroyed, so no queued start or stop
        // task is still running during the base teardown.
        stopBackgroundThread();
        super.destroy();
    }

    public VideoSource getVideoSource() {
        // Return our video capture source.
        // The media engine will bind a renderer to this source so it can receive
        // video frames from the capture system.
        return mVideoCaptureSource;
    }

    public void setLocalVideoLayer(VideoLayerLocal localVideoLayer) {
        mVideoLayerLocal = localVideoLayer;
        if (mVideoCaptureSource != null)
            mVideoCaptureSource.setLocalVideoSink(localVideoLayer);
    }

    public void setParams(VideoCaptureController.Params params) {
        m_VideoCaptureParams = params;
    }

    public VideoCaptureController.Params getParams() {
        return m_VideoCaptureParams;
    }

    public void setParamsTest(VideoCaptureController.Params params) {
        setParams(params);
    }

    /**
     * Only the front camera is reported as present; every other type gives false.
     */
    public boolean hasVideoCamera(final VideoCamera cameraType) throws VideoCaptureException {
        boolean bResult = false;
        switch (cameraType)
        {
            case Front:
                bResult = true;
                break;
            default:
                bResult = false;
                break;
        }
        return bResult;
    }

    public void useVideoCamera(final VideoCamera cameraType, final VideoCaptureCompletionHandler callback) {
        // After destroy the handler is gone, so the request is dropped and the callback is never
        // called.
        if (mBackgroundHandler == null)
            return;
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // A non-null camera type means start with the current parameters. For example,
                // p360_30 sends 30 fps, 640x360 in and out, and no rotation. Null means stop. Both
                // native calls return NATIVE_SUCCESS (0) when they work.
                if (cameraType != null) {
                    setVideoParams(m_VideoCaptureParams.framesPerSecond,
                            m_VideoCaptureParams.inputWidth,
                            m_VideoCaptureParams.inputHeight,
                            m_VideoCaptureParams.outputWidth,
                            m_VideoCaptureParams.outputHeight,
                            m_VideoCaptureParams.outputRotate);
                    if (startCamera() == NATIVE_SUCCESS) {
                        reportSuccess(callback);
                    } else {
                        reportError(new VideoCaptureException("Failed to start camera"), callback);
                    }
                } else {
                    if (stopCamera() == NATIVE_SUCCESS) {
                        reportSuccess(callback);
                    } else {
                        reportError(new VideoCaptureException("Failed to stop camera"), callback);
                    }
                }
            }
        });
    }

    private void reportError(final VideoCaptureException e, final VideoCaptureCompletionHandler callback) {
        // With a null callback the result is not reported. Otherwise the callback runs on the main
        // looper, not on the background thread.
        if (mMainHandler != null && callback != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }

    private void reportSuccess(final VideoCaptureCompletionHandler callback) {
        if (mMainHandler != null && callback != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }
}
