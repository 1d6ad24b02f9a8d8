/*
 * Picks one camera capturer for the device and forwards capture calls to it. On the Vantage
 * platform it first tries the native Vantage capturer. If the platform is different or that
 * constructor throws, it uses the camera2 capturer when a context is given and the API level is
 * Lollipop or newer, and the camera1 capturer otherwise. After destroy the capturer is null, so
 * each call becomes a no-op or returns a default: a null source, the default params, false, or a
 * frame rate of 0.
 */
package com.jaltatia.clientservices.media.capture;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

public class VideoCaptureController implements Destroyable {

    protected static final String Tag = "VideoCaptureController";

    /**
     * Field initializers run in order, so this flag is set before the default params below read
     * it.
     */
    private final boolean m_bIsVantagePlatform = MediaServicesInstance.IsVantagePlatform();
    /**
     * Returned by getParams when no capturer exists: p360_30 on Vantage, p272_30 elsewhere.
     */
    private Params m_DefaultParams = (m_bIsVantagePlatform) ? Params.p360_30 : Params.p272_30;
    private Params m_VideoCaptureParams = m_DefaultParams;
    private ICameraCapturer m_capturer = null;

    /**
     * Each preset holds a frame rate, an input size, an output size and a rotate flag. The
     * three-argument form sets output equal to input with no rotation, and the five-argument form
     * turns rotation off. For example, p352_30 captures 640x360 and outputs 624x352, while
     * LandscapePortrait_p272_30 captures 640x480, outputs 480x272 and sets rotation on.
     */
    public enum Params {
        p1080_30(30, 1920, 1080),
        p1080_15(15, 1920, 1080),

        p720_30(30, 1280, 720),
        p720_15(15, 1280, 720),

        p540_30(30, 960, 540),
        p540_15(15, 960, 540),

        p480_30(30, 848, 480),
        p480_15(15, 848, 480),

        p360_30(30, 640, 360),
        p360_15(15, 640, 360),

        p352_30(30, 640, 360, 624, 352),
        p352_15(15, 640, 360, 624, 352),

        p272_30(30, 640, 480, 480, 272),
        p272_15(15, 640, 480, 480, 272),

        p240_30(30, 320, 240),
        p240_15(15, 320, 240),

        p180_30(30, 320, 180),
        p180_15(15, 320, 180),

        LandscapePortrait_VGA_30(30, 640, 480, 640, 480, true),
        LandscapePortrait_VGA_15(15, 640, 480, 640, 480, true),

        LandscapePortrait_p272_30(30, 640, 480, 480, 272, true),
        LandscapePortrait_p272_15(15, 640, 480, 480, 272, true);

        public final int framesPerSecond;
        public final int inputWidth;
        public final int inputHeight;
        public final int outputWidth;
        public final int outputHeight;
        public final boolean outputRotate;

        Params(int framesPerSecond, int inputWidth, int inputHeight, int outputWidth, int outputHeight, boolean rotate) {
            this.framesPerSecond = framesPerSecond;
            this.inputWidth = inputWidth;
            this.inputHeight = inputHeight;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.outputRotate = rotate;
        }

        Params(int framesPerSecond, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
            this(framesPerSecond, inputWidth, inputHeight, outputWidth, outputHeight, false);
        }

        Params(int framesPerSecond, int inputWidth, int inputHeight) {
            this(framesPerSecond, inputWidth, inputHeight, inputWidth, inputHeight);
        }
    }

    public VideoCaptureController() {
        // Without a context the camera2 path is never taken, so off Vantage this builds the
        // camera1 capturer.
        this(null);
    }

    public VideoCaptureController(Context context) {
        if (m_bIsVantagePlatform) {
            try {
                m_capturer = new VantageCapturer();
                Log.i(Tag, "VideoCaptureController: using vantage camera capturer");
            } catch (Exception e) {
                Log.w(Tag, "VideoCaptureController: failed to create VantageCapturer, fallback to default capturer");
                m_capturer = null;
            }
        }
        if (m_capturer == null) {
            boolean bAvailableCamera2 = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? true : false);
            if (context != null && bAvailableCamera2) {
                Log.i(Tag, "VideoCaptureController: using camera2 capturer");
                m_capturer = new Camera2Capturer(context);
            } else {
                Log.i(Tag, "VideoCaptureController: using camera1 capturer");
                m_capturer = new CameraCapturer();
            }
        }
    }

    public VideoSource getVideoSource() {
        return ((m_capturer != null) ? m_capturer.getVideoSource() : null);
    }

    public void setLocalVideoLayer(VideoLayerLocal localVideoLayer) {
        if (m_capturer != null)
            m_capturer.setLocalVideoLayer(localVideoLayer);
    }

    public void setParams(Params params) {
        if (m_capturer != null)
            m_capturer.setParams(params);
    }

    public Params getParams() {
        return ((m_capturer != null) ? m_capturer.getParams() : m_DefaultParams);
    }

    public void setParamsTest(Params params) {
        if (m_capturer != null)
            m_capturer.setParamsTest(params);
    }

    public int getRequestedCaptureFrameRate() {
        return ((m_capturer != null) ? m_capturer.getRequestedCaptureFrameRate() : 0);
    }

    public int getRequestedDeliverFrameRate() {
        return ((m_capturer != null) ? m_capturer.getRequestedDeliverFrameRate() : 0);
    }

    public int getMeasuredCaptureFrameRate() {
        return ((m_capturer != null) ? m_capturer.getMeasuredCaptureFrameRate() : 0);
    }

    public int getMeasuredDeliverFrameRate() {
        return ((m_capturer != null) ? m_capturer.getMeasuredDeliverFrameRate() : 0);
    }

    /** Free managed objects. */
    public void destroy() {
        if (m_capturer != null) {
            // The capturer is destroyed once and then dropped, so a second destroy does nothing.
            m_capturer.destroy();
            m_capturer = null;
        }
    }

    public boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException {
        return ((m_capturer != null) ? m_capturer.hasVideoCamera(cameraType) : false);
    }

    public void useVideoCamera(VideoCamera cameraType, VideoCaptureCompletionHandler callback) {
        if (m_capturer != null)
            m_capturer.useVideoCamera(cameraType, callback);
    }
}
