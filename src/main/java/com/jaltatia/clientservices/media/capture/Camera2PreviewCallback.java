package com.jaltatia.clientservices.media.capture;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Receives camera frames from an ImageReader and hands the Y, U and V planes, with their strides
 * and timestamp, to the capture source. It also recomputes the device rotation whenever the
 * display rotates.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class Camera2PreviewCallback implements ImageReader.OnImageAvailableListener, RotationEventListener {

  protected Logger m_Log = Logger.getInstance();

  private   VideoCaptureSource m_VideoCaptureSource                 = null;

  private   int              m_nCameraRotationDegrees          = 0;
  private   final boolean    m_bIsFrontCamera;
  private   boolean          m_bImageSaved             = false;

  private FrameRateMonitor   m_FrameRateMonitor        = new FrameRateMonitor("Camera2PreviewCallback");

  public Camera2PreviewCallback(VideoCaptureSource videoSource,
                                boolean isFrontCamera,
                                int sensorOrientation) {
    m_VideoCaptureSource     = videoSource;
    m_bIsFrontCamera        = isFrontCamera;
    m_nCameraRotationDegrees = sensorOrientation;
    // The dispatcher keeps this listener registered until stopPreview removes it.
    RotationEventDispatcher.getSharedInstance().addListener(this);
  }

  /**
   * Stop the camera preview.
   */
  public synchronized void stopPreview() {
    //use synchronized protects image being called when I'm null
    RotationEventDispatcher.getSharedInstance().removeListener(this);
    // Frame and rotation callbacks share this lock and check the source for null, so nothing is
    // delivered after this returns.
    m_VideoCaptureSource = null;
  }

  @Override
  public synchronized void onImageAvailable(ImageReader reader) {
    m_FrameRateMonitor.incCaptureFrameCount();

    if (null != reader) {
      // Older queued images are dropped, so under load frames are skipped rather than queued.
      Image img = reader.acquireLatestImage();
      if (null != img) {
        m_FrameRateMonitor.incDeliverFrameCount();

        Image.Plane[] planes = img.getPlanes();
        // Planes 0, 1 and 2 are read as Y, U and V, so at least three are required.
        if (null != planes &&
            planes.length > 2 &&
            null != m_VideoCaptureSource) {
          Image.Plane planeY = planes[0];
          Image.Plane planeU = planes[1];
          Image.Plane planeV = planes[2];
          dumpFrameOnce(img);
          m_VideoCaptureSource.handleVideoFramePlanes(planeY.getBuffer(), planeY.getRowStride(), planeY.getPixelStride(),
                                                      planeU.getBuffer(), planeU.getRowStride(), planeU.getPixelStride(),
                                                      planeV.getBuffer(), planeV.getRowStride(), planeV.getPixelStride(),
                                                      img.getTimestamp());
        }
        // The image is closed whether or not it was delivered, which returns it to the reader's
        // limited pool.
        img.close();
      }
    }

    // This runs on every callback, including ones with no image, so the measurement window still
    // advances.
    m_FrameRateMonitor.updateFramerate();
  }

  // ****************  Support for customizable video sources

  /**
   * Sets the requested number of frames per second captured from the camera.
   *
   * @param nReqCaptureFrameRate the requested capture frame rate
   */
  public void setRequestedCaptureFrameRate(int nReqCaptureFrameRate) {
    m_FrameRateMonitor.setRequestedCaptureFrameRate(nReqCaptureFrameRate);
  }

  /**
   * Sets the requested number of frames per second delivered to the video source.
   *
   * @param nReqDeliverFrameRate the requested deliver frame rate
   */
  public void setRequestedDeliverFrameRate(int nReqDeliverFrameRate) {
    m_FrameRateMonitor.setRequestedDeliverFrameRate(nReqDeliverFrameRate);
  }

  /**
   * @return the last value set for the capture frame rate
   */
  public synchronized int getRequestedCaptureFrameRate() {
    return m_FrameRateMonitor.getRequestedCaptureFrameRate();
  }

  /**
   * @return the last value set for the delivery frame rate
   */
  public synchronized int getRequestedDeliverFrameRate() {
    return m_FrameRateMonitor.getRequestedDeliverFrameRate();
  }

  /**
   * @return the current measured capture frame rate, or 0 if the endpoint isn't calculating it
   */
  public synchronized int getMeasuredCaptureFrameRate() {
    return m_FrameRateMonitor.getMeasuredCaptureFrameRate();
  }

  /**
   * @return the current measured delivery frame rate, or 0 if the endpoint isn't calculating it
   */
  public synchronized int getMeasuredDeliverFrameRate() {
    return m_FrameRateMonitor.getMeasuredDeliverFrameRate();
  }
  // ****************  Support for customizable video sources

  private void dumpPlane(ByteBuffer buffer, String fileName) throws FileNotFoundException, IOException {
    // The whole buffer capacity is written as raw bytes, with no header.
    byte[] dmp = new byte[buffer.capacity()];
    buffer.get(dmp);
    try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
      outputStream.write(dmp);
    }
  }

  /**
   * On the first frame only, this logs the resolution and strides and writes each plane to a file
   * under a "dump" directory in the app's private storage. The flag is set after that one attempt,
   * and a failed write is only logged, so the frame is still delivered.
   */
  private void dumpFrameOnce(Image img) {
    if(!m_bImageSaved) {
      Image.Plane[] planes = img.getPlanes();
      m_Log.logI("Incoming resolution: " + img.getWidth() + "x" + img.getHeight() + "; " +
                 "(plane; pixel stride; row stride): (Y; " + planes[0].getPixelStride() + "; " +  planes[0].getRowStride() + ") " +
                 "(U; " + planes[1].getPixelStride() + "; " + planes[1].getRowStride() + ") " +
                 "(V; " + planes[2].getPixelStride() + "; " + planes[2].getRowStride() + ") ");

      try {
        String dirPath = MediaServicesInstance.getContext().getFilesDir().getPath() + "/dump";
        File dir = new File(dirPath);
        dir.mkdirs();
        dumpPlane(planes[0].getBuffer(), dirPath + "/src_frame_yplane.bin");
        dumpPlane(planes[1].getBuffer(), dirPath + "/src_frame_uplane.bin");
        dumpPlane(planes[2].getBuffer(), dirPath + "/src_frame_vplane.bin");
      } catch (Throwable e) {
        m_Log.logE(e, "Failed to dump frame");
      }
      m_bImageSaved = true;
    }
  }


  @Override
  public synchronized void onRotationChanged(int displayRotationEnum) {
    try {

      int displayRotationDegrees = RotationEventDispatcher.getRotationDegrees(displayRotationEnum);

      int videoDeviceRotationDegrees ;
      if (MediaServicesInstance.IsVantageK155()) {
        videoDeviceRotationDegrees = 0;

        m_Log.logW("display:" + displayRotationDegrees +
                   ", camera:" + m_nCameraRotationDegrees +
                   ", device(k155):" +  videoDeviceRotationDegrees );
      } else if ( m_bIsFrontCamera ) {
        // Front camera: the display rotation is added. For example, sensor 270 with display 90
        // gives (270 + 90) % 360 = 0.
        videoDeviceRotationDegrees = (m_nCameraRotationDegrees + displayRotationDegrees) % 360;

        m_Log.logW("display:" + displayRotationDegrees +
                   ", camera:" + m_nCameraRotationDegrees +
                   ", device(front):" +  videoDeviceRotationDegrees );
      }
      else {
        // Back camera: the display rotation is subtracted, and adding 360 keeps the operand
        // non-negative. For example, sensor 90 with display 270 gives (90 + 360 - 270) % 360 =
        // 180.
        videoDeviceRotationDegrees = (m_nCameraRotationDegrees + 360 - displayRotationDegrees) % 360;

        m_Log.logW("display:" + displayRotationDegrees +
                   ", camera:" + m_nCameraRotationDegrees +
                   ", device(back):" +  videoDeviceRotationDegrees );
      }

      if ( m_VideoCaptureSource != null ) {
        m_VideoCaptureSource.setVideoDeviceRotation(videoDeviceRotationDegrees,
            m_nCameraRotationDegrees);
      }

    } catch (Throwable e) {
      m_Log.logE(e, "Failed to set rotation of camera");
    }
  }
}
