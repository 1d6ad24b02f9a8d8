/*
 * Adapts camera1 preview callbacks into a VideoCaptureSource. Each preview frame is timestamped,
 * counted by a frame rate monitor and handed to the source, and its buffer is then returned to the
 * camera for reuse. While previewing, it also listens to the shared rotation dispatcher. It tells
 * the source how far frames are rotated, based on the camera's mounting angle and the current
 * display rotation.
 */
package com.jaltatia.clientservices.media.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.io.IOException;

public class VideoPreviewCallback implements Camera.PreviewCallback,
		RotationEventListener {

    protected Logger mLog = Logger.getInstance();
    
	private Camera m_camera = null;
	private int m_cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private int m_cameraRotationDegrees = 0;

	private VideoCaptureSource m_VideoCaptureSource = null;

	/**
	 * Camera1 needs a preview target before it starts, so this texture serves as one even though
	 * frames are read from the callback.
	 */
	private SurfaceTexture m_texture = new SurfaceTexture(0);

	private FrameRateMonitor m_FrameRateMonitor = new FrameRateMonitor("VideoPreviewCallback");
	
	public VideoPreviewCallback(
			android.hardware.Camera camera,
			android.hardware.Camera.CameraInfo cameraInfo,
			VideoCaptureSource source) {
		m_camera = camera;
		m_cameraFacing = cameraInfo.facing;
		m_cameraRotationDegrees = cameraInfo.orientation;
		m_VideoCaptureSource = source;
	}

	public int getCameraFacing() {
		return m_cameraFacing;
	}
	
	public void startPreview() throws IOException {
		// Start receiving preview callbacks.
		synchronized (this) {
			m_FrameRateMonitor.reset();
			if (m_camera != null) {
				m_camera.setPreviewTexture(m_texture);
				// With buffer callbacks, frames arrive only in buffers queued through
				// addCallbackBuffer, which is why onPreviewFrame hands each buffer back.
				m_camera.setPreviewCallbackWithBuffer(this);
				m_camera.startPreview();
			}
		}
		// Registering outside this object's lock keeps the lock order as dispatcher then this
		// object. That is the same order the dispatcher uses when it calls onRotationChanged.
		// addListener also calls onRotationChanged at once with the current rotation.
		RotationEventDispatcher.getSharedInstance().addListener(this);
	}

	/**
	 * The camera and the preview texture are released here, so this object cannot start again.
	 * The source is cleared so that late frames are counted but not delivered.
	 */
	public void stopPreview() {
		// Stop receiving preview callbacks.
		RotationEventDispatcher.getSharedInstance().removeListener(this);
		synchronized (this) {
			if (m_camera != null) {
				m_camera.stopPreview();
				m_camera.release();
				m_camera = null;
			}
			m_texture.release();
			m_VideoCaptureSource = null;
		}
	}

	@Override
	public synchronized void onRotationChanged(int displayRotationEnum) {
		try {
			int displayRotationDegrees = RotationEventDispatcher.getRotationDegrees(displayRotationEnum);
			int videoDeviceRotationDegrees;
			// Example: a front camera mounted at 270 with the display at 90 gives (270 + 90) % 360
			// = 0. A back camera at 90 with the display at 270 gives (90 + 360 - 270) % 360 = 180.
			// On K155 the value is always 0.
			if (MediaServicesInstance.IsVantageK155()) {
				videoDeviceRotationDegrees = 0;
				mLog.logW("display:" + displayRotationDegrees + ", camera:" + m_cameraRotationDegrees + ", device(K155):" +videoDeviceRotationDegrees);
			} else if (m_cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// front camera
				videoDeviceRotationDegrees = (m_cameraRotationDegrees + displayRotationDegrees) % 360;
				mLog.logW("display:" + displayRotationDegrees + ", camera:" + m_cameraRotationDegrees + ", device(front):" +videoDeviceRotationDegrees);
			} else {
				// back camera
				videoDeviceRotationDegrees = (m_cameraRotationDegrees + 360 - displayRotationDegrees) % 360;
				mLog.logW("display:" + displayRotationDegrees + ", camera:" + m_cameraRotationDegrees + ", device(back):" +videoDeviceRotationDegrees);
			}
			if (m_VideoCaptureSource != null)
				m_VideoCaptureSource.setVideoDeviceRotation(videoDeviceRotationDegrees, m_cameraRotationDegrees); // video device rotation, camera rotation
		} catch (Throwable e) {
			mLog.logE(e, "failed to set rotation of camera");
		}
	}

	public void setRequestedCaptureFrameRate(int nReqCaptureFrameRate) {
		m_FrameRateMonitor.setRequestedCaptureFrameRate(nReqCaptureFrameRate);
	}
	public void setRequestedDeliverFrameRate(int nReqDeliverFrameRate) {
		m_FrameRateMonitor.setRequestedDeliverFrameRate(nReqDeliverFrameRate);
	}

	public int getRequestedCaptureFrameRate() {
		return m_FrameRateMonitor.getRequestedCaptureFrameRate();
	}
	public int getRequestedDeliverFrameRate() {
		return m_FrameRateMonitor.getRequestedDeliverFrameRate();
	}

	public int getMeasuredCaptureFrameRate() {
		return m_FrameRateMonitor.getMeasuredCaptureFrameRate();
	}
	public int getMeasuredDeliverFrameRate() {
		return m_FrameRateMonitor.getMeasuredDeliverFrameRate();
	}

	@Override
	public synchronized void onPreviewFrame(byte[] buffer, Camera camera) {

		m_FrameRateMonitor.incCaptureFrameCount();

		try {
			// Milliseconds since boot, read before delivery so it marks when the frame arrived
			// here.
			long captureTimeMs = SystemClock.elapsedRealtime();
			if (m_VideoCaptureSource != null) {
				m_FrameRateMonitor.incDeliverFrameCount();
				m_VideoCaptureSource.handleVideoFrame(buffer, captureTimeMs);
			}
			// Once stopPreview has released the camera, the buffer is not handed back.
			if (m_camera != null)
				m_camera.addCallbackBuffer(buffer);
		} catch (Throwable e) {
			mLog.logE(e, "failed to preview frame from camera");
		}

		// Called for every frame, delivered or not.
		m_FrameRateMonitor.updateFramerate();
		
	}

}
