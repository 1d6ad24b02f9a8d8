/*
 * Captures camera frames through the Android Camera2 API as YUV_420_888 images and feeds them into
 * a VideoCaptureSource, which is exposed as the video source and forwarded to a local video layer.
 * A useVideoCamera request runs on a background handler thread: it closes any open camera, picks a
 * device by lens facing and calls openCamera. The device and session callbacks then run on a
 * separate preview thread, where configureCameraSession chooses a capture size and frame-rate
 * range, builds an ImageReader and starts a repeating preview request. A one-permit semaphore is
 * taken when an open begins and released through endCameraOpen only when that attempt ends, so
 * opens, closes and destroy run one at a time. Results reach the caller's completion handler on
 * the main thread, and destroy queues a last close before stopping both threads and the capture
 * source.
 */
package com.jaltatia.clientservices.media.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.util.Collections;
import java.util.concurrent.Semaphore;

/**
 * Uses the Camera2 API, which the platform provides from Lollipop on.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Capturer implements ICameraCapturer
{
        /**
         * The background thread runs open and close requests, the image listener and the repeating
         * request. The preview thread runs device and session callbacks, so it can release the
         * open permit while a later request waits for that permit on the background thread.
         */
        private HandlerThread           mBackgroundThread;
        private Handler                 mBackgroundHandler;
        private HandlerThread           mPreviewThread;
        private Handler                 mPreviewHandler;

	protected Logger               mLog                     = Logger.getInstance();
        private CameraManager           mCameraManager;
        private CameraDevice            mCameraDevice;
        private ImageReader             mImageReader;
        private CaptureRequest.Builder  mPreviewBuilder;
        private CameraCaptureSession    mPreviewSession;
        
        /**
         * One permit, taken on the background thread when an open or close begins. For an open
         * that reaches openCamera, it is held until endCameraOpen runs on the preview thread.
         */
        private Semaphore               mCameraOpenCloseLock    = new Semaphore(1);
        /**
         * True only while a permit is held for an open that has not yet ended. It is volatile
         * because it is written on the background thread and read on the preview thread.
         */
        private volatile boolean        mCameraOpenPending      = false;

        /**
         * Posts completion callbacks to the main thread.
         */
        private Handler                 mMainHandler            = new Handler(Looper.getMainLooper());
        
        /**
         * Completion handler of the latest open; device and session callbacks report to it, not to
         * the handler of any earlier request.
         */
        private VideoCaptureCompletionHandler mCallback;
        
	private VideoCaptureSource      mVideoCaptureSource     = new VideoCaptureSource();
	private VideoLayerLocal         mVideoLayerLocal;
        
        /**
         * Facing of the last camera opened, compared with the next request to set
         * mSwitchingCameras, which configureCameraSession reads.
         */
        private VideoCamera             mPrevCameraType         = null;
	private boolean                 mSwitchingCameras       = false;

        /**
         * Image listener of the current session, built anew by each configureCameraSession and
         * dropped by closePreviewSession; the frame-rate getters read it.
         */
        private Camera2PreviewCallback  m_PreviewCallback;
        
	// Video capture parameters
        private final boolean                        m_bIsVantagePlatform    = MediaServicesInstance.IsVantagePlatform();
	/**
	 * Chosen once by platform at construction; on that platform setParams cannot replace it.
	 */
	private final VideoCaptureController.Params  m_DefaultVideoCaptureParams    = ( m_bIsVantagePlatform == true ? VideoCaptureController.Params.p360_30 : VideoCaptureController.Params.p272_30 );

	/**
	 * Read when a session is configured, so a change takes effect at the next useVideoCamera.
	 */
	private VideoCaptureController.Params    m_VideoCaptureParams    = m_DefaultVideoCaptureParams;
	
	Camera2Capturer(Context context )
	{
		mLog.logI("Using Camera2Capturer" );
                // Threads started here are stopped only by destroy; nothing in this class starts
                // them again.
                mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                startBackgroundThreads();
	}
	
	@Override
	public VideoSource getVideoSource()
       {
		return mVideoCaptureSource;
	}

        @Override
	public void setLocalVideoLayer( final VideoLayerLocal videoLayer )
        {
		mVideoLayerLocal   = videoLayer;
		
		// Null after destroy, so a layer set then is kept only in mVideoLayerLocal.
		if( mVideoCaptureSource != null )
                {
			mVideoCaptureSource.setLocalVideoSink( videoLayer );
		}
	}
	
	@Override
	public void setParams( final VideoCaptureController.Params params )
        {
        	// On that platform the request is ignored and the default stays; setParamsTest below
        	// assigns regardless.
        	if( m_bIsVantagePlatform == false )
                {
                	m_VideoCaptureParams    = params;
        	}
	}

	@Override
	public VideoCaptureController.Params getParams()
        {
	    	return m_VideoCaptureParams;
	}
    	
	@Override
	public void setParamsTest( final VideoCaptureController.Params params )
        {
        	m_VideoCaptureParams    = params;
	}
    	
	// return Camera requested frame rate (fps)
	@Override
	public int getRequestedCaptureFrameRate()
        {
    		// Each of these four getters reports 0 while no session is configured, or after
    		// closePreviewSession has cleared the callback.
    		int nResult = 0;
		if( m_PreviewCallback != null )
                {
    			nResult = m_PreviewCallback.getRequestedCaptureFrameRate();
		}
    		return nResult;
    	}
	
	// return Resize requested frame rate (fps)
	@Override
	public int getRequestedDeliverFrameRate()
        {
    		int nResult = 0;
		if( m_PreviewCallback != null )
                {
    			nResult = m_PreviewCallback.getRequestedDeliverFrameRate();
		}
    		return nResult;
    	}
	
	// return Camera measured frame rate (fps)
	@Override
	public int getMeasuredCaptureFrameRate()
        {
    		int nResult = 0;
		if( m_PreviewCallback != null )
                {
    			nResult = m_PreviewCallback.getMeasuredCaptureFrameRate();
		}
    		return nResult;
    	}
	
	// return Resize measured frame rate (fps)
	@Override
	public int getMeasuredDeliverFrameRate()
        {
    		int nResult = 0;
		if( m_PreviewCallback != null )
                {
    			nResult = m_PreviewCallback.getMeasuredDeliverFrameRate();
		}
    		return nResult;
    	}
        
	@Override
		public boolean hasVideoCamera( final VideoCamera cameraType ) throws VideoCaptureException
        {
                boolean result = false;
                
		try
                {
			// True only if some camera's facing matches; a CameraAccessException from the manager
			// is rethrown wrapped.
			final String cameraId = getVideoCameraId( cameraType );
			result = (cameraId != null);
		}
		catch( final CameraAccessException ex )
                {
			mLog.logE(ex, "failed to get camera info." );
			throw new VideoCaptureException( "Failed to get camera info", ex );
		}
                
		return result;
	}
	
	@Override
	public void useVideoCamera(final VideoCamera cameraType, final VideoCaptureCompletionHandler callback )
        {
		// After destroy the background handler is null, so the request is dropped and the callback
		// is never called.
		mLog.logI( "useVideoCamera" );
		
		// Queue handler up onto the background thread
		if (mBackgroundHandler != null)
                {
			mBackgroundHandler.post( new Runnable()
			{
				@Override
				public void run()
                                {
                                        boolean shouldReturnLock = true;
					try
                                        {
						// Blocks this background thread until any earlier open has ended on the
						// preview thread, or a close has finished.
						mCameraOpenCloseLock.acquire();
                                                
                                                // The current camera is closed before the request is
                                                // checked, so even a null or unmatched request
                                                // leaves no camera open. A null request has then
                                                // succeeded; the other early returns below invoke
                                                // no callback.
                                                closeCamera();
                                                if (cameraType == null)
                                                {
                                                        reportSuccess( callback );
                                                }
						
						if (mCameraManager == null || mCameraStateCallback == null || cameraType == null || mPreviewHandler == null)
                                                {
							return; // finally block clears mCameraOpenCloseLock
                                                }
						
						// Determine the device ID for the requested camera
						final String cameraId = getVideoCameraId( cameraType );
						if( cameraId == null )
                                                {
							return; // finally block clears mCameraOpenCloseLock
						}

						if( mPrevCameraType != null )
                                                {
                                                    // For example, Front then Back gives true, and Back
                                                    // again gives false; a first open leaves the field
                                                    // as it was.
                                                    mSwitchingCameras = (mPrevCameraType != cameraType);
                                                }
                                                
                                                mPrevCameraType = cameraType;
                                                mCallback       = callback;
                                                // Set before openCamera because its callbacks run on
                                                // the preview thread and may reach endCameraOpen
                                                // before this call returns. endCameraOpen releases
                                                // only when this is true.
                                                mCameraOpenPending = true;
						mCameraManager.openCamera( cameraId, mCameraStateCallback, mPreviewHandler );
						// From here the permit belongs to the open attempt and is released by
						// endCameraOpen, not by the finally block.
						shouldReturnLock = false;
					}
					catch( Throwable e )
                                        {
						mLog.logE(e, "Failed to open camera" );
						// Also covers a failing openCamera; the error goes to the main thread and
						// the finally block releases the permit.
						reportError( new VideoCaptureException( "Failed to open camera", e ), callback );
					}
					finally
                                        {
                                            if (shouldReturnLock)
                                            {
						mCameraOpenPending = false;
						mCameraOpenCloseLock.release();
                                            }
					}
				}
			});
		}
	}
	
	/**
	 * Returns the first listed id whose facing matches. Any camera not reported as front counts as
	 * Back, and one with no facing key counts as Front. Returns null when the manager is missing
	 * or no camera matches; cameraType must not be null.
	 */
	private String getVideoCameraId( final VideoCamera cameraType ) throws CameraAccessException
        {
		if(mCameraManager != null)
                {
			for( final String id : mCameraManager.getCameraIdList() )
                        {
				final CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
				if( characteristics != null)
                                {
					final boolean bFrontCamera = isFrontCamera( characteristics );
					if( (cameraType.facing == VideoCamera.Front.facing && bFrontCamera)
                                                ||
                                            (cameraType.facing == VideoCamera.Back.facing && !bFrontCamera) )
                                        {
						return id;
					}
				}
			}
		}
		
		return null;
	}
	
	private void reportError(final VideoCaptureException e, final VideoCaptureCompletionHandler callback )
        {
		// Both report methods post, so the handler runs on the main thread after this returns; a
		// null callback drops the report.
		if( mMainHandler != null && callback != null )
                {
			mMainHandler.post( new Runnable()
			{
				@Override
				public void run()
                                {
					callback.onError(e);
				}
			});
		}
	}
        
	private void reportSuccess(final VideoCaptureCompletionHandler callback )
        {
		if( mMainHandler != null && callback != null )
                {
			mMainHandler.post( new Runnable()
			{
				@Override
				public void run()
                                {
					callback.onSuccess();
				}
			});
		}
	}
        
    	private void logCameraHardwareLevel( final CameraCharacteristics characteristics )
        {
    		// The default case replaces the prefix, so levels other than the three named are
    		// logged as an unknown level with their number.
    		String deviceLevelStr = "Device hardware level: ";
    		if( characteristics.getKeys().contains( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) )
                {
    			final int deviceLevel = characteristics.get( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    			switch (deviceLevel)
                        {
    				case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
    					deviceLevelStr += "LEGACY";
    					break;
    				case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
    					deviceLevelStr += "LIMITED";
    					break;
    				case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
    					deviceLevelStr += "FULL";
    					break;
    				default:
    					deviceLevelStr = "Unknown device level " + deviceLevel;
    					break;
    			}
    			
    			mLog.logI( deviceLevelStr );
    		}
    		else
                {
    			deviceLevelStr = "Failed to find CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL key";
    			mLog.logE( deviceLevelStr );
    		}
    	}
    	
	private void logCameraResolutions( final Size[] sizes )
        {
    		for (int i=0; i<sizes.length; i++)
                {
    			mLog.logI("Camera supported resolution: " + i + ". " + sizes[i] );
    		}
    	}
    	
	/**
	 * Picks among YUV_420_888 output sizes no larger than the target in either dimension. A size
	 * replaces the pick only if it is at least as wide and as tall, so the result depends on list
	 * order. For target 640x360 with sizes 320x240, 640x480, 640x360 and 480x360: 320x240 is
	 * taken, 640x480 is too tall, 640x360 replaces it, and 480x360 is narrower and is skipped,
	 * giving 640x360. Returns null when nothing fits or the map key is absent.
	 */
	private Size getBestCameraSize( final CameraCharacteristics characteristics, final Size targetSize )
        {
    		Size cameraSize = null;
    		if( characteristics.getKeys().contains(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) )
                {
    			final Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
    			logCameraResolutions( sizes );
    			int width  = 0;
    			int height = 0;
    			for( Size size : sizes )
                        {
    					if ( (width <= size.getWidth() && size.getWidth() <= targetSize.getWidth())
                                        && (height <= size.getHeight() && size.getHeight() <= targetSize.getHeight()) )
                                {
    						width = size.getWidth();
    						height = size.getHeight();
    					}
    			}
    			
    			// A zero width or height means no size fitted the target.
    			if (width != 0 && height != 0)
                        {
    				cameraSize = new Size(width, height);
    				mLog.logI( "Selected camera resolution: " + cameraSize + " for target size " + targetSize );
    			}
    			else
                        {
    				mLog.logE( "Failed to find sutable resolution for target: " + targetSize.toString() );
    			}
    		}
    		else
                {
    			mLog.logE( "Failed to find CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP key" );
    		}
    		
    		return cameraSize;
    	}
    	
	private boolean isFrontCamera( final CameraCharacteristics characteristics )
        {
    		// Starts true, so a camera whose facing key is missing is treated as front-facing,
    		// here and in getVideoCameraId.
    		boolean ret = true;
    		if( characteristics.getKeys().contains( CameraCharacteristics.LENS_FACING ) )
                {
    			final int face = characteristics.get( CameraCharacteristics.LENS_FACING );
    			ret = (face == CameraMetadata.LENS_FACING_FRONT);
    		}
    		else
                {
    			mLog.logE( "Failed to find CameraCharacteristics.LENS_FACING key" );
    		}
    		
    		return ret;
    	}
        
    	private int getSensorOrientation( final CameraCharacteristics characteristics )
        {
    		// Stays 0 when the key is missing; the value is passed to the preview callback.
    		int ret = 0;
    		if( characteristics.getKeys().contains( CameraCharacteristics.SENSOR_ORIENTATION ) )
                {
    			ret =  characteristics.get( CameraCharacteristics.SENSOR_ORIENTATION );
    		}
    		else
                {
    			mLog.logE( "Failed to find CameraCharacteristics.SENSOR_ORIENTATION key" );
    		}
    		
    		return ret;
    	}
    	
    	/**
    	 * Returns the first advertised range whose lower and upper bounds both equal the target
    	 * rate, either as given or times 1000. For a target of 30, [30,30] or [30000,30000] match
    	 * and [15,30] does not. Returns null when none matches or the key is absent.
    	 */
    	private Range<Integer> getPrefferedFPS( final CameraCharacteristics characteristics )
        {
                Range<Integer> preferedRange = null;
    		if( characteristics.getKeys().contains(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) )
                {
    			final Range<Integer>[] fpsRange = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    			
    			final int targetFrameRate = m_VideoCaptureParams.framesPerSecond;
    			for (Range<Integer> range:fpsRange)
                        {
    				mLog.logI( "Supported fps range: " + range );
    				if( (range.getLower().equals(targetFrameRate) && range.getUpper().equals(targetFrameRate))
                                ||
                            (range.getLower().equals(targetFrameRate * 1000) && range.getUpper().equals(targetFrameRate * 1000)) )
                                {
    					preferedRange = range;
    					break;
    				}
    			}
    			
    			if (preferedRange == null)
                        {
    				mLog.logE( "Failed to find preffered fps range for target: " + targetFrameRate );
    			}
    		}
    		else
                {
    			mLog.logE( "Failed to find CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES key" );
    		}
    		
    		return preferedRange;
    	}
        
	/**
	 * Runs on the preview thread from onOpened while the open permit is held. Every path ends in
	 * endCameraOpen, either directly after an exception or in the session callbacks.
	 */
	private void configureCameraSession( final CameraDevice cameraDevice )
        {
		try
                {
			// Stored first so that closeCamera still closes the device if the steps below fail.
			mCameraDevice = cameraDevice;
			
			final CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics( mCameraDevice.getId() );
			logCameraHardwareLevel( characteristics );
			
			final Size selectedSize = getBestCameraSize( characteristics, new Size( m_VideoCaptureParams.inputWidth, m_VideoCaptureParams.inputHeight ) );

			if( mVideoCaptureSource != null )
                        {
				// Input is the chosen camera size; output is the configured size and rotation.
				mVideoCaptureSource.setVideoInputFormat( ImageFormat.YUV_420_888, selectedSize.getWidth(), selectedSize.getHeight() );
				mVideoCaptureSource.setVideoOutputFormat( ImageFormat.YUV_420_888, 
                                        m_VideoCaptureParams.outputWidth, m_VideoCaptureParams.outputHeight, m_VideoCaptureParams.outputRotate );
			}
                        
			mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			
			final boolean bFrontCamera = isFrontCamera( characteristics );
                        m_PreviewCallback = new Camera2PreviewCallback( mVideoCaptureSource, bFrontCamera, getSensorOrientation( characteristics ) );

			if( mVideoLayerLocal != null )
                        {
				// Rotation is flagged only when the facing changed from the previous open, while
				// mirroring follows the facing on every open.
				if(mSwitchingCameras)
                                {
					mVideoLayerLocal.setRotated();
				}
				
				mVideoLayerLocal.setMirrored(bFrontCamera);
			}

			// Holds up to 10 images; its listener runs on the background thread rather than the
			// preview thread.
			mImageReader = ImageReader.newInstance( selectedSize.getWidth(), selectedSize.getHeight(), ImageFormat.YUV_420_888, 10);
			mImageReader.setOnImageAvailableListener(m_PreviewCallback, mBackgroundHandler);
			// The same surface is the session's only output below, as a request may only target
			// surfaces of its session.
			mPreviewBuilder.addTarget(mImageReader.getSurface());
			
			final Range<Integer> fpsRange = getPrefferedFPS( characteristics );
			if( fpsRange != null )
                        {
				mPreviewBuilder.set( CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange );
				// The requested capture rate is the matching range's upper bound. Without a match,
				// 30 is used and the auto-exposure range is left as the template set it.
				m_PreviewCallback.setRequestedCaptureFrameRate( fpsRange.getUpper() );
			}
			else
			{
				m_PreviewCallback.setRequestedCaptureFrameRate( 30 );
			}
                        // The deliver rate follows the params, separately from the capture rate.
                        m_PreviewCallback.setRequestedDeliverFrameRate( m_VideoCaptureParams.framesPerSecond );
                        
			mPreviewBuilder.set( CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO );

			mCameraDevice.createCaptureSession( Collections.singletonList(mImageReader.getSurface()), new CameraCaptureSession.StateCallback()
			{
				@Override
				public void onConfigured(CameraCaptureSession session)
                                {
	                                 mLog.logI( "onConfigured" );
					 try
                                         {
				                mPreviewSession = session;
	                                        // No capture callback is given; the repeating request
	                                        // runs on the background handler until the session is
	                                        // closed.
	                                        mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
	                    		 	reportSuccess( mCallback );
                        	         }
		                     	 catch(CameraAccessException ex)
                        	         {
					        reportError( new VideoCaptureException( "Failed to configure capture session" + ex.getMessage(), ex), mCallback);
					        mLog.logE( ex, "failed to update preview" );
				         }
                        	      	 finally
                                         {
				         	// In finally, so the permit is released whether or not the repeating
				         	// request started.
				         	endCameraOpen();
			   	         }
			     	 }
			     
			         @Override
			         public void onConfigureFailed(final CameraCaptureSession session)
				 {
				         mLog.logE( "onConfigureFailed Failed to configure capture session" );
				         reportError( new VideoCaptureException( "Failed to configure capture session" ), mCallback );
				         endCameraOpen();
				 }
		        }, mPreviewHandler);
		}
		catch( Exception e )
                {
			// Also a runtime failure, such as no output size fitting the parameters.
			mLog.logE( e, "Failed to configure camera session" );
			reportError( new VideoCaptureException( "Failed to configure camera session. " + e.getMessage(), e ), mCallback );
			endCameraOpen();
		}
	}
        
        /**
         * Every path that ends an open attempt must release mCameraOpenCloseLock, through
         * endCameraOpen. onOpened leaves that to configureCameraSession and its session callbacks.
         * A disconnect or error after the attempt has ended releases nothing.
         */
        private CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback()
        {
            @Override
            public void onOpened( final CameraDevice cameraDevice )
            {
                mLog.logI( "onOpened camera=" + cameraDevice.getId() );
                configureCameraSession(cameraDevice);
            }
            
            @Override
            public void onDisconnected( CameraDevice cameraDevice )
            {
                mLog.logW( "onDisconnected camera=" + cameraDevice.getId() );
                // Reports before closing; the callback runs later on the main thread.
                reportError( new VideoCaptureException( "Camera is disconnected" ), mCallback );
                cameraDevice.close();
		endCameraOpen();
            }
            
            @Override
            public void onError( CameraDevice cameraDevice, int error )
            {
                mLog.logE( "onError camera=" + cameraDevice.getId() + " error=" + error );
		reportError( new VideoCaptureException( "Camera error " + error), mCallback );
                cameraDevice.close();
		endCameraOpen();
            }
	};

        /**
         * Ends the open attempt in flight, if there is one, by releasing mCameraOpenCloseLock.
         */
        private synchronized void endCameraOpen()
        {
                // The check and the clear run under this method's lock, so two callbacks ending
                // the same attempt release one permit.
                if (mCameraOpenPending)
                {
                        mCameraOpenPending = false;
                        mCameraOpenCloseLock.release();
                }
        }
	
    	/**
    	 * Closes the current CameraDevice.
    	 */
        private void closeCamera()
        {
                mLog.logI("closeCamera");
            	// The session, listener and reader are torn down before the device. Callers hold
            	// the open permit.
            	closePreviewSession();
		if (mCameraDevice != null)
                {
			mCameraDevice.close();
			mCameraDevice = null;
		}
    	}
    	/**
    	 * Closes the current Preview Session.
     	*/
        private void closePreviewSession()
        {
            mLog.logI("closePreviewSession");
            if (mPreviewSession != null)
            {
                mPreviewSession.close();
                mPreviewSession = null;
            }
            
            // The listener is stopped before the reader it listens on is closed.
            if (m_PreviewCallback != null)
            {
                m_PreviewCallback.stopPreview();
                m_PreviewCallback = null;
            }
	
            if (mImageReader != null)
            {
                mImageReader.close();
                mImageReader = null;
            }
    	}
    	private void startBackgroundThreads()
        {
		// Each thread is created only once; the null checks make a second call do nothing.
		if(mBackgroundThread == null)
                {
			mBackgroundThread = new HandlerThread("CameraBackground");
			mBackgroundThread.start();
			mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
		}
		
		if (mPreviewThread == null)
                {
			mPreviewThread = new HandlerThread("CameraPreviewThread");
			mPreviewThread.start();
			mPreviewHandler = new Handler(mPreviewThread.getLooper());
		}
	}
   	private void stopBackgroundThreads()
        {
    		if(mBackgroundThread != null)
                {
    			// quitSafely still runs messages already queued, so the close posted by destroy
    			// runs first.
    			mBackgroundThread.quitSafely();
    		}
    		
		try
                {
	    		if(mBackgroundThread != null)
                        {
	    			// Blocks the caller until the background thread has run its queue, including
	    			// destroy's close.
	    			mBackgroundThread.join();
	    			mBackgroundThread  = null;
	    			mBackgroundHandler = null;
	    		}
	    		
	    		// The preview thread quits only once that close has run: until then it carries the
	    		// device and session callbacks that end an open still in flight.
	    		if(mPreviewThread != null)
                        {
	    			mPreviewThread.quitSafely();
	    			mPreviewThread.join();
	    			mPreviewThread  = null;
	    			mPreviewHandler = null;
	    		}
	    	}
		catch (InterruptedException e)
                {
				// An interrupt ends the wait early and leaves set the fields of any thread not yet
				// joined.
				mLog.logE(e, "failed to stop thread background thread");
	    	}
	}
   	
    	@Override
	public void destroy()
        {            
            mLog.logI("destroy");
            
            // Once this method returns the background handler is null, so later useVideoCamera
            // calls do nothing.
            if (mBackgroundHandler != null)
            {
                mBackgroundHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Waits until any open in flight has ended, so the camera closed here
                            // is not one still being configured.
                            mCameraOpenCloseLock.acquire();
                            closeCamera();
                        }
                        catch (InterruptedException e)
                        {
                            mLog.logE( e, "Failed to get lock" );
                        }
                        finally
                        {
                            mCameraOpenCloseLock.release();
                        }
                    }
                });
            }
            
            // Blocks the caller until both threads have finished.
            stopBackgroundThreads();
		
            if( mVideoLayerLocal != null )
            {
                mVideoLayerLocal = null;
            }
		
            if( mVideoCaptureSource != null )
            {
                // Destroyed after the threads end, so no listener on the background thread is
                // still delivering frames to it.
                mVideoCaptureSource.destroy();
                mVideoCaptureSource = null;
            }
	}
}
