/*
 * Checks that PlaneViewGroup hosts a single GLSurfaceView whose PlaneRenderer passes GL callbacks
 * on to a Plane and its Renderables. It also checks that a GL thread of the view's own keeps
 * calling requestRender while a plane is set and the screen is on. The fake Plane and GL10 proxy
 * append each call to one shared list, so a single ordered list shows the sequence the renderer
 * follows. The list is copy-on-write so it can be appended to and read from more than one thread.
 */
package com.jaltatia.clientservices.media.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaneViewGroupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The Plane, the GL proxy and the Renderable all append to this list; GL calls with four
     * arguments also record those arguments.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** The scene as the engine would draw it; here it only keeps what it is asked. */
    private final Plane plane = new Plane() {
        @Override
        public void setRenderer(PlaneRenderer renderer) {
            calls.add("renderer");
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Only right and bottom are recorded; the test expects the surface's full width and
            // height there.
            calls.add("bounds " + right + "x" + bottom);
        }

        @Override
        public void onDrawFrame(double time) {
            calls.add("draw");
        }

        @Override
        public boolean onTouchEvent(double time, MotionEvent event, int surfaceHeight) {
            // surfaceHeight is recorded because the renderer passes the GL surface height with
            // each touch, 480 here.
            calls.add("touch " + surfaceHeight);
            return true;
        }
    };

    /** The GL context the GL thread would hand the renderer: it keeps the calls made on it. */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> calls.add(method.getName() + (args.length == 4 ? Arrays.toString(args) : "")));

    /**
     * Polls up to 200 times at 10 ms, about two seconds, for the counter to reach atLeast, then
     * fails if it has not. Real sleeps are needed because the pacing runs on a real thread.
     */
    private static void waitFor(AtomicInteger counter, int atLeast) throws InterruptedException {
        for (int i = 0; i < 200 && counter.get() < atLeast; i++) {
            Thread.sleep(10);
        }
        assertTrue(counter.get() >= atLeast);
    }

    @Test
    public void viewRendersThePlaneAtTheScreensPace() throws Exception {
        AtomicInteger renders = new AtomicInteger();
        // Counts each requestRender call before doing the real work, so the test can see the
        // pacing thread keep running or stop.
        PlaneViewGroup view = new PlaneViewGroup(context) {
            @Override
            protected synchronized void requestRender() {
                renders.incrementAndGet();
                super.requestRender();
            }
        };
        // onStart adds the GLSurfaceView as the view's only child.
        view.onStart();
        GLSurfaceView surface = (GLSurfaceView) view.getChildAt(0);
        // The renderer is read from its private field so the test can call its GL callbacks
        // directly.
        PlaneRenderer renderer = ReflectionHelpers.getField(view, "m_planeRenderer");
        assertEquals(1, view.getChildCount());

        view.setPlane(plane);
        assertSame(plane, renderer.getPlane());
        // onSurfaceChanged sets the viewport to the full 800x480 and passes the same bounds to the
        // plane.
        renderer.onSurfaceChanged(gl, 800, 480);
        // Each frame clears to opaque black before the plane draws.
        renderer.onDrawFrame(gl);
        // A touch on the surface reaches the plane together with the height given to
        // onSurfaceChanged.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(Arrays.asList("renderer", "glViewport[0, 0, 800, 480]", "bounds 800x480", "glClearColor[0.0, 0.0, 0.0, 1.0]",
                "glClear", "draw", "touch 480"), calls);

        // A renderable added once the surface is sized is set up on the GL thread, before a frame.
        calls.clear();
        // Adding a renderable calls nothing at once; its setup waits for the next frame, runs
        // after the clear and before the plane draws, and uses the size from onSurfaceChanged.
        renderer.addRenderable(new Renderable() {
            @Override
            public void onSurfaceCreated() {
                calls.add("created");
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                calls.add("changed " + width + "x" + height);
            }
        });
        assertTrue(calls.isEmpty());
        renderer.onDrawFrame(gl);
        assertEquals(Arrays.asList("glClearColor[0.0, 0.0, 0.0, 1.0]", "glClear", "created", "changed 800x480", "draw"), calls);
        // Two more renders show that the pacing thread is running while a plane is set.
        waitFor(renders, renders.get() + 2);

        // The screen going off stops the pacing; coming on starts it again.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The main looper must idle before the view's receiver gets the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // Samples the count every 100 ms, at most 20 times, until two samples agree, so a render
        // already under way can land before the pause is judged.
        int paused = -1;
        for (int i = 0; i < 20 && paused != renders.get(); i++) {
            paused = renders.get();
            Thread.sleep(100);
        }
        assertEquals(paused, renders.get());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(renders, paused + 2);

        // Without a plane one last frame is drawn black and the pacing stops.
        calls.clear();
        // With no plane the frame only clears, and m_glFrameRate drops to 0, which stops the
        // pacing.
        view.setPlane(null);
        renderer.onDrawFrame(gl);
        assertEquals(Arrays.asList("glClearColor[0.0, 0.0, 0.0, 1.0]", "glClear"), calls);
        assertEquals(0, view.m_glFrameRate);

        // destroy ends the GL thread and removes the surface, and a later onStart does not add it
        // back.
        view.destroy();
        view.m_glThread.join(1000);
        assertFalse(view.m_glThread.isAlive());
        assertEquals(0, view.getChildCount());
        view.onStart();
        assertEquals(0, view.getChildCount());
    }
}
