/*
 * Drives VideoCaptureController and its capturers through Robolectric's camera shadows and checks
 * what each camera backend passes to the engine's capture source, the local video layer and the
 * completion handler. Shadows record each capture-source call as a string, set whether the USB
 * capturer initialises, and let a camera refuse its parameters; setUp resets their static
 * switches. Capture work runs on background loopers that post back to the main looper, so tests
 * call settle before asserting. Reflection reaches the private cameras, image readers, handlers
 * and locks.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.capture.VideoCaptureController.Params;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSink;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import platform.ShadowCameraCharacteristicsKeys;
import platform.ShadowSurfaceImagePlanes;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoCaptureTest.ShadowVideoCaptureSource.class, VideoCaptureTest.ShadowVantageCapturer.class,
        VideoCaptureTest.ShadowRefusingCamera.class, ShadowSurfaceImagePlanes.class, ShadowCameraCharacteristicsKeys.class})
public class VideoCaptureTest {

    /** Plays the engine's capture source: keeps what the capturers hand it. */
    @Implements(className = "com.jaltatia.clientservices.media.capture.VideoCaptureSource", isInAndroidSdk = false)
    public static class ShadowVideoCaptureSource {
        /**
         * One list per shadowed source, read through sourceCalls. It is copy-on-write because
         * calls may be added from capture threads while the test thread reads.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void setLocalVideoSink(VideoSink sink) {
            calls.add("sink");
        }

        @Implementation
        protected void setVideoInputFormat(int format, int width, int height) {
            calls.add("in " + format + " " + width + "x" + height);
        }

        @Implementation
        protected void setVideoOutputFormat(int format, int width, int height, boolean rotate) {
            calls.add("out " + format + " " + width + "x" + height + " " + rotate);
        }

        @Implementation
        protected void setVideoDeviceRotation(int deviceDegrees, int cameraDegrees) {
            calls.add("rotation " + deviceDegrees + " " + cameraDegrees);
        }

        @Implementation
        protected void handleVideoFrame(byte[] data, long captureTimeMs) {
            calls.add("frame " + data.length);
        }

        @Implementation
        protected void handleVideoFramePlanes(ByteBuffer y, int yRowStride, int yPixelStride, ByteBuffer u, int uRowStride,
                int uPixelStride, ByteBuffer v, int vRowStride, int vPixelStride, long timestamp) {
            calls.add("planes");
        }
    }

    /** Plays the USB camera library: whether it initialises. */
    @Implements(className = "com.jaltatia.clientservices.media.capture.VantageCapturer", isInAndroidSdk = false)
    public static class ShadowVantageCapturer {
        /**
         * false makes the controller fall back to the platform capturers even on a K175, as the
         * fallback part of the first test shows.
         */
        static boolean initializes;

        @Implementation
        protected boolean initialize() {
            return initializes;
        }
    }

    /** A camera driver that refuses the parameters while {@code refuses} is set. */
    @Implements(Camera.class)
    public static class ShadowRefusingCamera extends ShadowCamera {
        /**
         * refuses makes setParameters throw, and refused keeps the camera that threw so the test
         * can check that it was released.
         */
        static boolean refuses;
        static ShadowRefusingCamera refused;

        @Override
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (refuses) {
                refused = this;
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    // Records the rotation and mirroring calls that the capturers make on the local layer.
    static class RecordingLayer extends VideoLayerLocal {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void setRotated() {
            calls.add("rotated");
        }

        @Override
        public void setMirrored(boolean mirrored) {
            calls.add("mirrored " + mirrored);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new CopyOnWriteArrayList<>();
    // Appends each completion in order, success as "ok" and failure as the exception message, so
    // tests can assert on the whole sequence.
    private final VideoCaptureCompletionHandler handler = new VideoCaptureCompletionHandler() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onError(VideoCaptureException error) {
            results.add(error.getMessage());
        }
    };

    @Before
    public void setUp() {
        // The camera registry and the rotation dispatcher's shared instance outlive a test.
        // Resetting them keeps one test's cameras and display rotation out of the next.
        ShadowCamera.clearCameraInfo();
        ShadowVantageCapturer.initializes = false;
        ShadowRefusingCamera.refuses = false;
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_0);
    }

    /** Runs what the capture threads and then the main thread have queued, a few rounds over. */
    private static void settle() {
        // Runs four rounds because work on a capture looper can post to the main looper and from
        // there back again. Loopers whose threads have ended are skipped.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Follows the names as a chain of private fields, each read from the value of the one before,
    // for example controller, m_capturer, m_PreviewCallback, m_camera.
    private static Object field(Object target, String... names) {
        for (String name : names) {
            target = ReflectionHelpers.getField(target, name);
        }
        return target;
    }

    private static List<String> sourceCalls(Object source) {
        return Shadow.<ShadowVideoCaptureSource>extract(source).calls;
    }

    // A negative id builds the info without registering a camera; tests that construct a preview
    // callback directly use this.
    private static Camera.CameraInfo camera1(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        if (id >= 0) {
            ShadowCamera.addCameraInfo(id, info);
        }
        return info;
    }

    // Registers a camera2 device with four YUV_420_888 output sizes and the fps ranges 15–30 and
    // 30–30, which the capturer's size and rate choices select from.
    private void camera2(String id, int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(320, 240), new Size(640, 480), new Size(640, 360), new Size(480, 360)}) {
            sizes.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    @Test
    public void controllerPicksTheBackendAndKeepsItsPresets() throws Exception {
        // The Context constructor picks the camera2 capturer and the no-argument one picks the
        // camera1 capturer; both start at p272_30.
        VideoCaptureController camera2 = new VideoCaptureController(context);
        VideoCaptureController camera1 = new VideoCaptureController();
        assertEquals(Camera2Capturer.class, field(camera2, "m_capturer").getClass());
        assertEquals(CameraCapturer.class, field(camera1, "m_capturer").getClass());
        assertEquals(Params.p272_30, camera1.getParams());
        camera1.setParams(Params.p720_15);
        assertEquals(Params.p720_15, camera1.getParams());
        // destroy returns the preset to p272_30, as checked after settling. With no camera info
        // registered, no front camera is reported.
        camera1.destroy();
        camera2.destroy();
        settle();
        assertEquals(Params.p272_30, camera1.getParams());
        assertFalse(camera1.hasVideoCamera(VideoCamera.Front));

        // On a K175 whose USB library initialises, the controller uses it, starts at p360_30 and
        // reports only a front camera.
        ShadowBuild.setModel("K175");
        ShadowVantageCapturer.initializes = true;
        VideoCaptureController vantage = new VideoCaptureController(context);
        assertEquals(VantageCapturer.class, field(vantage, "m_capturer").getClass());
        assertEquals(Params.p360_30, vantage.getParams());
        assertTrue(vantage.hasVideoCamera(VideoCamera.Front));
        assertFalse(vantage.hasVideoCamera(VideoCamera.Back));
        vantage.useVideoCamera(VideoCamera.Front, handler);
        // A null camera closes capture and also completes with ok.
        vantage.useVideoCamera(null, handler);
        settle();
        assertEquals(Arrays.asList("ok", "ok"), results);
        vantage.destroy();

        // The USB camera does not initialise: the others serve, with the Vantage preset locked.
        ShadowVantageCapturer.initializes = false;
        VideoCaptureController fallback2 = new VideoCaptureController(context);
        VideoCaptureController fallback1 = new VideoCaptureController();
        assertEquals(Camera2Capturer.class, field(fallback2, "m_capturer").getClass());
        assertEquals(CameraCapturer.class, field(fallback1, "m_capturer").getClass());
        // The camera2 fallback ignores setParams and keeps p360_30, while setParamsTest still
        // changes the camera1 fallback's preset.
        fallback2.setParams(Params.p720_30);
        assertEquals(Params.p360_30, fallback2.getParams());
        fallback1.setParamsTest(Params.p720_30);
        assertEquals(Params.p720_30, fallback1.getParams());
        fallback1.destroy();
        fallback2.destroy();
        settle();
    }

    @Test
    public void camera1OpensSwitchesAndClosesAndFeedsTheSource() throws Exception {
        camera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        VideoCaptureController controller = new VideoCaptureController();
        RecordingLayer layer = new RecordingLayer();
        controller.setLocalVideoLayer(layer);
        controller.setParams(Params.p272_15);
        // The returned list is the shadow's own live list, so it fills as the camera runs.
        List<String> source = sourceCalls(controller.getVideoSource());
        assertTrue(controller.hasVideoCamera(VideoCamera.Front));

        controller.useVideoCamera(VideoCamera.Front, handler);
        settle();
        assertEquals(Arrays.asList("ok"), results);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Input 17 is ImageFormat.NV21 at the 640x480 preview, and output 35 is
        // ImageFormat.YUV_420_888 at the preset's 480x272. At display rotation 0 the front
        // camera's 270 is sent as both device and camera rotation.
        assertEquals(Arrays.asList("sink", "in 17 640x480", "out 35 480x272 false", "rotation 270 270"), source);
        assertEquals(Arrays.asList("mirrored true"), layer.calls);
        // The camera is asked for 30 fps while frames are delivered at the preset's 15.
        assertEquals(30, controller.getRequestedCaptureFrameRate());
        assertEquals(15, controller.getRequestedDeliverFrameRate());

        // A 640x480 NV21 frame reaches the source.
        Camera frontCamera = (Camera) field(controller, "m_capturer", "m_PreviewCallback", "m_camera");
        ShadowCamera front = shadowOf(frontCamera);
        assertTrue(front.isPreviewing());
        int[] fpsRange = new int[2];
        frontCamera.getParameters().getPreviewFpsRange(fpsRange);
        // Camera preview fps ranges are in thousandths of a frame per second, so 15000 means 15
        // fps.
        assertEquals("[15000, 15000]", Arrays.toString(fpsRange));
        front.invokePreviewCallback(front.getAddedCallbackBuffers().get(0));
        // NV21 uses 12 bits per pixel, so the frame is 640 × 480 × 1.5 = 460800 bytes. It is the
        // fifth call, after the four setup calls.
        assertEquals("frame 460800", source.get(4));

        controller.useVideoCamera(VideoCamera.Back, handler);
        settle();
        // Switching releases the front camera before opening id 0. The layer is rotated and then
        // has mirroring turned off for the back camera.
        assertTrue(front.isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Arrays.asList("mirrored true", "rotated", "mirrored false"), layer.calls);

        controller.useVideoCamera(null, handler);
        settle();
        assertEquals(Arrays.asList("ok", "ok", "ok"), results);
        // With capture closed, the requested capture rate drops to 0.
        assertEquals(0, controller.getRequestedCaptureFrameRate());

        // A camera that opens but refuses its parameters is released, not left locked.
        ShadowRefusingCamera.refuses = true;
        controller.useVideoCamera(VideoCamera.Front, handler);
        settle();
        // The fourth completion is the failure of the refused open.
        assertEquals("Failed to open camera", results.get(3));
        assertTrue(ShadowRefusingCamera.refused.isReleased());
        controller.destroy();
        settle();
    }

    @Test
    public void camera2OpensSwitchesAndClosesAndFeedsTheSource() throws Exception {
        ReflectionHelpers.setStaticField(MediaServicesInstance.class, "context", context);
        camera2("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        camera2("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
        VideoCaptureController controller = new VideoCaptureController(context);
        RecordingLayer layer = new RecordingLayer();
        controller.setLocalVideoLayer(layer);
        controller.setParams(Params.p360_30);
        List<String> source = sourceCalls(controller.getVideoSource());
        assertTrue(controller.hasVideoCamera(VideoCamera.Back));

        // Of 320x240, 640x480, 640x360 and 480x360 the best under 640x360 is 640x360 itself.
        controller.useVideoCamera(VideoCamera.Back, handler);
        settle();
        assertEquals(Arrays.asList("ok"), results);
        // Both the camera2 input and the output are 640x360 with no rotate flag, and the back
        // camera's 90 is sent at display rotation 0.
        assertEquals(Arrays.asList("sink", "in 35 640x360", "out 35 640x360 false", "rotation 90 90"), source);
        assertEquals(Arrays.asList("mirrored false"), layer.calls);
        assertEquals(30, controller.getRequestedCaptureFrameRate());
        assertEquals(30, controller.getRequestedDeliverFrameRate());

        Surface surface = ((ImageReader) field(controller, "m_capturer", "mImageReader")).getSurface();
        // Locking and posting a canvas queues an image on the reader's surface, which the capturer
        // passes to the source as planes.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        settle();
        assertEquals("planes", source.get(4));
        // The first frame is dumped into the app's own storage, not the shared one.
        File yPlane = new File(context.getFilesDir(), "dump/src_frame_yplane.bin");
        assertTrue(yPlane.exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dump").exists());

        // A dump that cannot be written does not hold back the frame.
        yPlane.delete();
        // A directory at the dump file's path makes writing that file fail.
        yPlane.mkdir();
        controller.useVideoCamera(VideoCamera.Front, handler);
        settle();
        surface = ((ImageReader) field(controller, "m_capturer", "mImageReader")).getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        settle();
        assertEquals("planes", source.get(source.size() - 1));
        assertEquals(Arrays.asList("mirrored false", "rotated", "mirrored true"), layer.calls);
        // The front camera's 270 rotation is sent just before its first frame.
        assertEquals("rotation 270 270", source.get(source.size() - 2));

        // A disconnect after the open has ended frees nothing more.
        shadowOf(context.getSystemService(CameraManager.class)).triggerDisconnect();
        settle();
        // One permit means the late disconnect did not release the lock again; a second release
        // would leave two permits.
        assertEquals(1, ((Semaphore) field(controller, "m_capturer", "mCameraOpenCloseLock")).availablePermits());
        controller.useVideoCamera(null, handler);
        settle();
        // The disconnect reaches the handler as an error between the two switch successes and the
        // final close.
        assertEquals(Arrays.asList("ok", "ok", "Camera is disconnected", "ok"), results);
        assertEquals(0, controller.getRequestedCaptureFrameRate());
        controller.destroy();
    }

    @Test
    public void camera2OpenThatCannotBeConfiguredOrIsCutShortByDestroyStillEnds() throws Exception {
        camera2("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        VideoCaptureController controller = new VideoCaptureController(context);
        Object capturer = field(controller, "m_capturer");

        // No output size fits inside 320x180: the open reports an error and frees the lock.
        controller.setParams(Params.p180_30);
        controller.useVideoCamera(VideoCamera.Back, handler);
        settle();
        assertTrue(results.get(0).startsWith("Failed to configure camera session"));
        // One permit means the failed open released the lock it took.
        assertEquals(1, ((Semaphore) field(capturer, "mCameraOpenCloseLock")).availablePermits());

        // destroy comes while the open waits for its device callbacks: the open ends, then destroy.
        controller.setParams(Params.p360_30);
        // The latch keeps the preview handler busy, so the open can start but cannot finish.
        CountDownLatch previewBusy = new CountDownLatch(1);
        ((Handler) field(capturer, "mPreviewHandler")).post(() -> {
            try {
                previewBusy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        controller.useVideoCamera(VideoCamera.Back, handler);
        // Idling the background looper starts the open, which then waits on the blocked preview
        // handler.
        shadowOf(((HandlerThread) field(capturer, "mBackgroundThread")).getLooper()).idle();
        Thread destroying = new Thread(controller::destroy);
        destroying.start();
        // Polls until the destroying thread is WAITING behind the unfinished open, and only then
        // releases the latch.
        while (destroying.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        previewBusy.countDown();
        destroying.join(5000);
        // destroy returned within five seconds once the open could complete.
        assertFalse(destroying.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // The open that was pending when destroy came still completes with ok on the main looper.
        assertEquals("ok", results.get(1));
    }

    @Test
    public void vantageCamera1HoldsTheSpecialResolutionMarkerWhileOpen() {
        ShadowBuild.setModel("K175");
        camera1(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        // The marker is at a fixed absolute path and exists only while the camera is open.
        File marker = new File("/tmp/camhal/specialresolution.txt");
        VideoCaptureController controller = new VideoCaptureController();
        List<String> source = sourceCalls(controller.getVideoSource());

        controller.useVideoCamera(VideoCamera.Front, handler);
        settle();
        assertTrue(marker.exists());
        // Under 640x360 only 320x240 fits; the input is NV12 by its fourcc, with five buffers.
        assertEquals(Arrays.asList("in 842094158 320x240", "out 35 640x360 false"), source.subList(0, 2));
        ShadowCamera camera = shadowOf((Camera) field(controller, "m_capturer", "m_PreviewCallback", "m_camera"));
        assertEquals(5, camera.getAddedCallbackBuffers().size());

        controller.useVideoCamera(null, handler);
        settle();
        // Closing the camera removes the marker.
        assertFalse(marker.exists());
        assertEquals(Arrays.asList("ok", "ok"), results);
        controller.destroy();
        settle();
    }

    @Test
    public void displayRotationGivesThePreviewCallbacksTheDeviceRotation() throws Exception {
        VideoCaptureSource frontSource = new VideoCaptureSource();
        VideoCaptureSource backSource = new VideoCaptureSource();
        VideoCaptureSource camera2Source = new VideoCaptureSource();
        // camera1(-1, …) builds the infos without registering any camera.
        VideoPreviewCallback front = new VideoPreviewCallback(null, camera1(-1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270), frontSource);
        VideoPreviewCallback back = new VideoPreviewCallback(null, camera1(-1, Camera.CameraInfo.CAMERA_FACING_BACK, 90), backSource);
        front.startPreview();
        back.startPreview();
        // This camera2 callback, given orientation 90, is expected to report the same rotations as
        // the camera1 back callback.
        Camera2PreviewCallback camera2Back = new Camera2PreviewCallback(camera2Source, false, 90);

        RotationEventDispatcher dispatcher = RotationEventDispatcher.getSharedInstance();
        dispatcher.dispatchRotationChanged(Surface.ROTATION_90);
        dispatcher.dispatchRotationChanged(Surface.ROTATION_270);
        // Front cameras add the display angle, back cameras subtract it; a K155 always gives 0.
        ShadowBuild.setModel("K155");
        dispatcher.dispatchRotationChanged(Surface.ROTATION_180);
        front.stopPreview();
        dispatcher.dispatchRotationChanged(Surface.ROTATION_90);

        // Front: 270 at start, 270+90=360 which wraps to 0, 270+270=540 which wraps to 180, then 0
        // on the K155. After it stops, the last dispatch adds nothing. Back: 90, 90−90=0,
        // 90−270=−180 which wraps to 180, then 0 twice on the K155.
        assertEquals(Arrays.asList("rotation 270 270", "rotation 0 270", "rotation 180 270", "rotation 0 270"),
                sourceCalls(frontSource));
        List<String> backRotations = Arrays.asList("rotation 90 90", "rotation 0 90", "rotation 180 90", "rotation 0 90", "rotation 0 90");
        assertEquals(backRotations, sourceCalls(backSource));
        assertEquals(backRotations, sourceCalls(camera2Source));
        back.stopPreview();
        camera2Back.stopPreview();
    }

    @Test
    public void frameRatesAreMeasuredOverWindowsOfAtLeastFiveSeconds() {
        VideoPreviewCallback callback = new VideoPreviewCallback(null, camera1(-1, Camera.CameraInfo.CAMERA_FACING_BACK, 0),
                new VideoCaptureSource());
        // Only the frame count and timing matter, not the content.
        byte[] frame = new byte[8];
        for (int i = 0; i < 101; i++) {
            if (i == 100) {
                // The 101st frame lands 4999 ms after the first, just short of the five-second
                // window, so no rate is reported yet.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
            }
            callback.onPreviewFrame(frame, null);
        }
        assertEquals(0, callback.getMeasuredCaptureFrameRate());

        // Without a source, frames count as captured but not as delivered.
        callback.stopPreview();
        for (int i = 0; i < 51; i++) {
            if (i == 50) {
                // The 1 ms step brings the window to exactly 5000 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            }
            callback.onPreviewFrame(frame, null);
        }
        // 152 and 101 frames in 5000 ms, truncated.
        assertEquals(30, callback.getMeasuredCaptureFrameRate());
        assertEquals(20, callback.getMeasuredDeliverFrameRate());
    }
}
