/*
 * Drives the older android.hardware.Camera API for local video. It picks a camera by facing, sets
 * the preview format, size and frame rate from the current capture params, and hands frames to a
 * VideoCaptureSource through a VideoPreviewCallback. Camera opening and closing run on a private
 * HandlerThread started in the constructor, and completion handlers are posted back to the main
 * looper. At most one VideoPreviewCallback is held at a time, and opening a camera, or passing
 * null, first stops the current one. destroy closes the camera and then stops the capture thread,
 * after which useVideoCamera posts nothing.
 */
package com.jaltatia.clientservices.media.capture;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.util.List;

class CameraCapturer implements ICameraCapturer {

  protected Logger              mLog                      = Logger.getInstance();

  /**
   * Fixed at construction. It selects the default params, makes setParams a no-op, adds three
   * extra preview buffers, forces the input format value and turns on the
   * SpecialResolutionFileManager reference counting.
   */
  private final boolean m_bIsVantagePlatform   = MediaServicesInstance.IsVantagePlatform();
  private final VideoCaptureController.Params m_DefaultVideoCaptureParams = m_bIsVantagePlatform ? VideoCaptureController.Params.p360_30 :
                                                                                          VideoCaptureController.Params.p272_30;
  /**
   * Starts at the default and is read by openVideoCamera, getBestPreviewSize and
   * getBestPreviewFpsRange each time a camera is opened, so changes take effect only on the next
   * open.
   */
  private VideoCaptureController.Params  m_VideoCaptureParams     = m_DefaultVideoCaptureParams;

  /**
   * Completion handlers from useVideoCamera are posted here, so onSuccess and onError run on the
   * main thread, not the capture thread.
   */
  private Handler m_mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by startCaptureThread and set back to null by stopCaptureThread; useVideoCamera posts
   * nothing while this is null.
   */
  private Handler m_captureHandler = null;
  private HandlerThread m_captureHandlerThread = null;

  private VideoCaptureSource m_VideoCaptureSource = new VideoCaptureSource();
  /**
   * Null whenever no camera is open. It is replaced only inside openVideoCamera on the capture
   * thread, and the frame-rate getters read it from the caller's thread.
   */
  private VideoPreviewCallback m_PreviewCallback  = null;

  /**
   * Kept so that openVideoCamera can set mirroring and rotation on the layer each time a camera
   * opens, including layers set before any camera is open.
   */
  private VideoLayerLocal m_localVideoLayer = null;

  CameraCapturer() {
    mLog.logI("Build.MODEL=" + Build.MODEL);
    mLog.logI("Build.PRODUCT=" + Build.PRODUCT);
    mLog.logI("Using CameraCapturer");

    startCaptureThread();
  }

  @Override
  public VideoSource getVideoSource() {
    return m_VideoCaptureSource;
  }

  @Override
  public void setLocalVideoLayer(VideoLayerLocal localVideoLayer) {
    m_localVideoLayer = localVideoLayer;

    if (null != m_VideoCaptureSource) {
      m_VideoCaptureSource.setLocalVideoSink(localVideoLayer);
    }
  }

  @Override
  public void setParams(VideoCaptureController.Params params) {
    // On the platform flagged by m_bIsVantagePlatform the params stay at the default, and the call
    // is ignored.
    if (!m_bIsVantagePlatform) {
      m_VideoCaptureParams = params;
    }
  }

  @Override
  public VideoCaptureController.Params getParams() {
    return m_VideoCaptureParams;
  }

  /**
   * This method should be used for testing purposes only.
   *
   * @param params Preferred video capture params
   */
  @Override
  public void setParamsTest(VideoCaptureController.Params params) {
    // Skips the platform check that setParams applies.
    m_VideoCaptureParams = params;
  }

  @Override
  public int getRequestedCaptureFrameRate() {
    // Returns 0 while no camera is open; the other three frame-rate getters follow the same rule.
    int nResult = 0;
    if ( null != m_PreviewCallback )
    {
      nResult = m_PreviewCallback.getRequestedCaptureFrameRate();
    }
    return nResult;
  }

  @Override
  public int getRequestedDeliverFrameRate() {
    int nResult = 0;
    if ( null != m_PreviewCallback )
    {
      nResult = m_PreviewCallback.getRequestedDeliverFrameRate();
    }
    return nResult;
  }

  @Override
  public int getMeasuredCaptureFrameRate() {
    int nResult = 0;
    if ( null != m_PreviewCallback )
    {
      nResult = m_PreviewCallback.getMeasuredCaptureFrameRate();
    }
    return nResult;
  }

  @Override
  public int getMeasuredDeliverFrameRate() {
    int nResult = 0;
    if ( null != m_PreviewCallback )
    {
      nResult = m_PreviewCallback.getMeasuredDeliverFrameRate();
    }
    return nResult;
  }


  @Override
  public void destroy() {

    // A null camera type makes openVideoCamera stop the current preview and open nothing. The
    // capture thread is then stopped from the main thread in both outcomes.
    useVideoCamera(null, new VideoCaptureCompletionHandler() {

      @Override
      public void onSuccess() {
        stopCaptureThread();
      }

      @Override
      public void onError(VideoCaptureException error) {
        stopCaptureThread();
        mLog.logE(error, "useVideoCamera with camera type = null is failed.");
      }
    });

    if (null != m_VideoCaptureSource) {
      m_VideoCaptureSource.destroy();
    }
  }

  @Override
  public boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException {

    // One CameraInfo is reused and overwritten for each camera id.
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    try {
      int cameraCount = Camera.getNumberOfCameras();
      for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Returns on the first camera with a matching facing, and a device with zero cameras gives
        // false.
        if (cameraInfo.facing == cameraType.facing) {
          return true;
        }
      }
    } catch (Throwable e) {
      mLog.logE(e, "failed to get camera info");
      throw new VideoCaptureException("Failed to get camera info", e);
    }
    return false;
  }

  @Override
  public void useVideoCamera(final VideoCamera cameraType,
                             final VideoCaptureCompletionHandler callback) {

    // Once the capture thread has been stopped, the request is dropped and the callback is never
    // called.
    if(null != m_captureHandler) {
      m_captureHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            // Runs on the capture thread, so a slow camera open does not block the caller, and
            // requests run one at a time in posting order on its single looper.
            openVideoCamera(cameraType);
            if(null != callback && null != m_mainHandler) {
              m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  callback.onSuccess();
                }
              });
            }
          } catch (final VideoCaptureException e) {
            mLog.logE(e, "failed to open camera.");
            if(null != callback && null != m_mainHandler) {
              m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  callback.onError(e);
                }
              });
            }
          }
        }
      });
    }
  }

  private void startCaptureThread() {
    if (null == m_captureHandlerThread) {
      m_captureHandlerThread = new HandlerThread("localVideoCaptureHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
      m_captureHandlerThread.start();
      m_captureHandler = new Handler(m_captureHandlerThread.getLooper());
    }
  }

  private void stopCaptureThread() {
    if (null != m_captureHandlerThread) {
      m_captureHandlerThread.quit();

      m_captureHandlerThread = null;
      m_captureHandler = null;
    }
  }

  private void openVideoCamera(VideoCamera cameraType) throws VideoCaptureException {
    // True only when a camera was already open and the requested facing differs from it; reopening
    // the same facing or closing leaves it false.
    boolean bSwitchingCameras = false;
    mLog.logW(String.valueOf(m_PreviewCallback));
    if (m_PreviewCallback != null) {
      if (cameraType != null && cameraType.facing != m_PreviewCallback.getCameraFacing()) {
        bSwitchingCameras = true;
      }
      // The old preview is stopped before any new camera is opened, also when cameraType is null,
      // and its SpecialResolutionFileManager reference is released with it.
      m_PreviewCallback.stopPreview();
      m_PreviewCallback = null;
      if ( m_bIsVantagePlatform ) {
        SpecialResolutionFileManager.decrementRefCount();
      }
    }

    if (cameraType != null) {
      Camera camera = null;
      try {
        if ( m_bIsVantagePlatform ) {
          // A reference is taken before opening. It is kept only if a preview callback results,
          // and otherwise the finally block gives it back.
          SpecialResolutionFileManager.incrementRefCount();
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // The first camera with the requested facing that opens is used (break below). If none
        // matches, no exception is thrown, so the method returns with no preview and
        // useVideoCamera still reports success.
        for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
          Camera.getCameraInfo(cameraId, cameraInfo);
          if (cameraInfo.facing == cameraType.facing) {
            camera = Camera.open(cameraId);
            if (null != camera) {

              Camera.Parameters parameters = camera.getParameters();
              logCameraParameters(parameters);
              setCameraParameters(parameters);
              // The parameters are applied before the preview size and format are read back, so
              // the buffers match the chosen configuration.
              camera.setParameters(parameters);

              Camera.Size size = parameters.getPreviewSize();
              int format = parameters.getPreviewFormat();

              // Allocate two preview callback buffers sized for one frame each
              final int bitsPerPixel = ImageFormat.getBitsPerPixel(format);
              // For example, a 640x480 NV21 preview at 12 bits per pixel gives 640*480*12/8 =
              // 460800 bytes per buffer.
              final int bufferSize = size.width * size.height * bitsPerPixel / 8;

              camera.addCallbackBuffer(new byte[bufferSize]);
              camera.addCallbackBuffer(new byte[bufferSize]);
              //Additional video buffers
              if ( m_bIsVantagePlatform ) {
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);

                // Force NV12 (fourcc) input format on Vantage platforms
                format = 842094158;
              }

              if (null != m_VideoCaptureSource) {

                String logMsg = "m_captureSource.setVideoInputFormat("+format+" "+size.width + "x" + size.height+")";
                mLog.logW(logMsg );
                // The input is the camera's preview format (or the forced value) at the preview
                // size. The output is always YUV_420_888 at the params' output size and rotation.
                m_VideoCaptureSource.setVideoInputFormat(format, size.width, size.height);
                mLog.logW("m_captureSource.setVideoOutputFormat("+m_VideoCaptureParams.outputWidth+"x"+m_VideoCaptureParams.outputHeight+" rotate:"+m_VideoCaptureParams.outputRotate +")");
                m_VideoCaptureSource.setVideoOutputFormat(ImageFormat.YUV_420_888,
                                                m_VideoCaptureParams.outputWidth,
                                                m_VideoCaptureParams.outputHeight,
                                                m_VideoCaptureParams.outputRotate);
              }

              if (null != m_localVideoLayer) {
                if (bSwitchingCameras) {
                  // Called only when the facing changed from an already open camera.
                  m_localVideoLayer.setRotated();
                }
                // Only front-facing cameras are mirrored in the local view.
                m_localVideoLayer.setMirrored(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
              }

              m_PreviewCallback = new VideoPreviewCallback( camera,
                                                            cameraInfo,
                                                            m_VideoCaptureSource);

              // Capture rate is fixed at 30 fps; delivery rate follows the capture params.
              m_PreviewCallback.setRequestedCaptureFrameRate(30);
              m_PreviewCallback.setRequestedDeliverFrameRate(m_VideoCaptureParams.framesPerSecond);
              // Preview starts only after both rates are set, so the monitor has the requested
              // values from the first frame.
              m_PreviewCallback.startPreview();

              break;
            }
          }
        }
      } catch (Throwable e) {
        mLog.logE(e, "failed to open camera");
        // The camera opened here is released, through its preview callback if one was made, so it
        // is not left locked. m_PreviewCallback is then null, so the finally block releases the
        // Vantage reference.
        if (null != m_PreviewCallback) {
          m_PreviewCallback.stopPreview();
          m_PreviewCallback = null;
        } else if (null != camera) {
          camera.release();
        }
        throw new VideoCaptureException("Failed to open camera", e);
      }
      finally {
        // Balances the increment above when no preview callback remains, either because no camera
        // matched or because the catch block cleared it.
        if ( m_bIsVantagePlatform && null == m_PreviewCallback) {
          SpecialResolutionFileManager.decrementRefCount();
        }
      }
    }
  }

  /**
   * Finds the largest supported size within inputWidth x inputHeight. With limits 640x480 and
   * sizes 1280x720, 640x480, 320x240, only 640x480 qualifies. It returns null when no size fits,
   * and the preview size is then left as the camera had it.
   */
  private Camera.Size getBestPreviewSize(Camera.Parameters parameters) {
    Camera.Size bestSize = null;
    int maxWidth = 0;
    int maxHeight = 0;
    List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();

    for (Camera.Size cameraSize : cameraSizes) {
      // Both dimensions must be at least the current best, so after 640x480 a 720x400 size is
      // rejected because of its height.
      if (maxWidth <= cameraSize.width && cameraSize.width <= m_VideoCaptureParams.inputWidth &&
          maxHeight <= cameraSize.height && cameraSize.height <= m_VideoCaptureParams.inputHeight) {
        maxWidth = cameraSize.width;
        maxHeight = cameraSize.height;
        bestSize = cameraSize;
      }
    }
    return bestSize;
  }

  /**
   * Only a fixed range equal to framesPerSecond at both ends matches, in the camera's units of
   * 1/1000 fps; otherwise returns null and the camera's range is left unchanged.
   */
  private int[] getBestPreviewFpsRange(Camera.Parameters parameters) {
    List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
    for (int[] fpsRange: fpsRanges) {
      if (fpsRange[0] == m_VideoCaptureParams.framesPerSecond * 1000 && fpsRange[1] == m_VideoCaptureParams.framesPerSecond * 1000) {
        return fpsRange;
      }
    }

    return null;
  }

  /**
   * Unlisted formats come out as hex, so 35 prints as "0x23".
   */
  private String getPreviewFormatString(int format) {
    switch (format) {
      case ImageFormat.UNKNOWN:
        return "UNKNOWN";

      case ImageFormat.RGB_565:
        return "RGB_565";

      case ImageFormat.YV12:
        return "YV12";

      case ImageFormat.NV16:
        return "NV16";

      case ImageFormat.NV21:
        return "NV21";

      case ImageFormat.YUY2:
        return "YUY2";

      case ImageFormat.JPEG:
        return "JPEG";

      default:
        return "0x" + Integer.toHexString(format);
    }
  }

  /**
   * This runs before setCameraParameters, so the "Selected" lines show the camera's own values
   * before this class changes them. The frame rates are printed as the camera reports them, in
   * thousandths of a frame per second.
   */
  private void logCameraParameters(Camera.Parameters parameters) {

    mLog.logW("Supported Formats:");
    List<Integer> formats = parameters.getSupportedPreviewFormats();
    for (Integer format : formats ) {
      mLog.logW(getPreviewFormatString(format));
    }

    mLog.logW("Supported frame sizes:");
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
    for (Camera.Size size : sizes ) {
      mLog.logW("{" + String.valueOf(size.width) + "," + String.valueOf(size.height) + "}");
    }

    mLog.logW("Supported frame rates:");
    List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
    for (int[] fpsRange : fpsRanges) {
      mLog.logW("{" + String.valueOf(fpsRange[0]) + " to " + String.valueOf(fpsRange[1]) + " fps}");
    }

    Camera.Size size = parameters.getPreviewSize();
    mLog.logW("Selected frame size: " + String.valueOf(size.width) + "x" + String.valueOf(size.height));

    int[] fpsRange = new int[2];
    parameters.getPreviewFpsRange(fpsRange);
    mLog.logW("Selected frame rate: [" + String.valueOf(fpsRange[0]) + " to " + String.valueOf(fpsRange[1]) + " fps]");
  }

  private void setCameraParameters(Camera.Parameters parameters) {
    String strLog = "";

    // NV21 is always requested, while size and frame rate change only when a match is found. None
    // of it reaches the camera until the caller calls camera.setParameters.
    parameters.setPreviewFormat(ImageFormat.NV21);
    strLog = strLog + getPreviewFormatString(ImageFormat.NV21);

    Camera.Size size = getBestPreviewSize(parameters);
    if (null != size) {
      parameters.setPreviewSize(size.width, size.height);
      strLog = strLog + " " + String.valueOf(size.width) + "x" + String.valueOf(size.height);
    }

    int[] fpsRange = getBestPreviewFpsRange(parameters);
    if (null != fpsRange) {
      parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
      strLog = strLog + " [" + String.valueOf(fpsRange[0]) + " to " + String.valueOf(fpsRange[1]) + "] fps}";
    }
    mLog.logW(strLog);
  }
}
