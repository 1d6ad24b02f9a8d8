package com.jaltatia.clientservices.media.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.jaltatia.clientservices.media.Logger;

public class PlaneViewGroup extends ViewGroup implements Destroyable
{
	private GLSurfaceView m_glSurfaceView;
	private PlaneRenderer m_planeRenderer;
	private Plane m_plane;
	private int m_marginLeft,m_marginTop,m_marginRight,m_marginBottom;
	protected Logger mLog = Logger.getInstance();
	private PlaneEGLConfigChooser m_eglConfigChooser = new PlaneEGLConfigChooser();
	/**
	 * Fixed at construction; onStart builds a surface only when this is 2 or higher.
	 */
	private final int m_eglContextClientVersion = m_eglConfigChooser.getEGLContextClientVersion();

	private final int MAX_FRAME_RATE = 30;
	protected int m_glFrameRate = 0;
	protected boolean m_isScreenOn = true;
	protected boolean m_isRunning = true;
	
	protected BroadcastReceiver m_screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF))
            {
                setScreenOn(false);
            }
            else if (action.equals(Intent.ACTION_SCREEN_ON))
            {
                setScreenOn(true);
            }
        }
    };

    /**
     * The surface renders only when dirty, so this thread paces frames by calling requestRender at
     * m_glFrameRate while the screen is on.
     */
    protected Thread m_glThread = new Thread(new Runnable()
    {
        private long m_timestamp = System.currentTimeMillis();
        private int m_counter = 0;

        private void logfps()
        {
            long timestamp = System.currentTimeMillis();
            long delta = timestamp - m_timestamp;
            // Logs the average over a 20 s window, using integer division: 610 iterations give 30.
            // The counter counts loop iterations, including idle ones, not only rendered frames.
            if (delta >= 20000L)
            {
                mLog.logI("fps: " + m_counter / 20L);
                // Keeping the remainder holds the window start on 20 s boundaries.
                m_timestamp = timestamp - (delta % 20000L);
                m_counter = 0;
            }
            ++m_counter;
        }

        @Override
        public void run()
        {
            while (m_isRunning)
            {
                long timeBeforeRender = System.currentTimeMillis();

                if (m_isScreenOn && (m_glFrameRate > 0))
                {
                    requestRender();
                }

                long timeAfterRender = System.currentTimeMillis();
                long renderTime = timeAfterRender - timeBeforeRender;
                long frameTime = 0;

                synchronized (m_glThread)
                {
                    // Rechecked under the lock so a stopThread notify sent before wait() is not
                    // lost.
                    if (m_isRunning)
                    {
                        // At 30 fps this is 1000 / 30 = 33 ms, not reduced by the render time. A
                        // value of 0 makes wait() block until setFrameRate, setScreenOn or
                        // stopThread calls notify.
                        frameTime = (m_isScreenOn && (m_glFrameRate > 0)) ? 1000 / m_glFrameRate : 0;
                        try
                        {
                            m_glThread.wait(frameTime);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt does not end the loop; only m_isRunning set to false
                            // does.
                            e.printStackTrace();
                        }
                    }
                }

                long timeAfterWait = System.currentTimeMillis();
                long waitTime = timeAfterWait - timeAfterRender;
                // 132 ms is four frame times of 33 ms at 30 fps. A wait without end (frame time 0)
                // is paused pacing, not slow rendering.
                if (frameTime > 0 && renderTime + waitTime >= 132)   // Log error if not rendering at least 8 FPS
                    mLog.logE("PlaneViewGroup: Render time " + renderTime + " + wait time " + waitTime + " > 132 ms, more than 4 frame times");
                logfps();
            }
        }
    });

    /**
     * Initializes the view.
     */
    private void init()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getContext().registerReceiver(m_screenReceiver, filter);

        // The render thread and the screen receiver start in the constructor and are only released
        // by destroy.
        m_glThread.setPriority(Thread.MAX_PRIORITY);
        m_glThread.start();
    }

    /**
     * This constructor is used when inflating a XML layout file.
     * @param context <i>Context</i>
     * @param attrs <i>AttributeSet</i>
     */
    public PlaneViewGroup(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Constructor
     * @param context <i>Context</i>
     */
    public PlaneViewGroup(final Context context)
    {
        super(context);
        init();
    }

    /**
     * Constructor
     * @param context <i>Context</i>
     * @param attrs <i>AttributeSet</i>
     * @param defStyle <i>int</i>
     */
    public PlaneViewGroup(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    @Override
    public void destroy()
    {
        // The m_isRunning guard makes this run once. Afterwards onStart will not recreate the
        // surface.
        if(m_isRunning)
        {
            stopThread();
            onStop();
            getContext().unregisterReceiver(m_screenReceiver);
        }
    }

    /**
     * Sets the left, top, right and bottom margins for this view.
     * The Plane will be layed out with this margins.
     * @param left <i>int</i> the left margin
     * @param top <i>int</i> the top margin
     * @param right <i>int</i> the right margin
     * @param bottom <i>int</i> the bottom margin
     */
    public void setMargins(final int left, final int top, final int right, final int bottom)
    {
        m_marginTop = top;
        m_marginLeft = left;
        m_marginRight = right;
        m_marginBottom = bottom;
        requestLayout();
    }
    
    /**
     * Get the {@link Plane}.
     * @return <i>Plane</i>
     */
    public Plane getPlane()
    {
        return m_plane;
    }
    
    /**
     * Sets the {@link Plane}.
     * @param plane <i>Plane</i>
     */
    public void setPlane(final Plane plane)
    {
        // Locks on this view, like onStart and onStop, which replace m_planeRenderer.
        synchronized (this)
        {
            if (m_planeRenderer != null)
            {
                m_planeRenderer.setPlane(plane);
            }
            // onStart seeds a new renderer from m_plane, so the plane survives an onStop and
            // onStart cycle. Set under the same lock, so an onStart in between cannot seed the old
            // plane.
            m_plane = plane;
        }
        // A non-null plane resumes pacing at full rate. Null stops pacing and requests one last
        // frame, which clears the surface to black with no plane.
        if(plane != null)
        {
        	onResume();
        }
        else
        {
        	onPause();
            requestRender();
        }
    }

    /**
     * Sets the target frame rate.
     * @param fps <i>int</i>
     */
    protected void setFrameRate(int fps)
    {
        synchronized (m_glThread)
        {
            m_glFrameRate = fps;
            m_glThread.notify();
        }
    }

    /**
     * Sets the on/off state of the screen.
     * @param isScreenOn <i>boolean</i>
     */
    protected void setScreenOn(boolean isScreenOn)
    {
        synchronized (m_glThread)
        {
            m_isScreenOn = isScreenOn;
            m_glThread.notify();
        }
    }

    /**
     * Stops the render thread.
     */
    protected void stopThread()
    {
        synchronized (m_glThread)
        {
            m_isRunning = false;
            m_glThread.notify();
        }
    }

    /**
     * Requests a render on the GLSurfaceView if it is not null. Synchronize access on this view.
     */
    protected synchronized void requestRender()
    {
        if (m_glSurfaceView != null)
        {
            m_glSurfaceView.requestRender();
        }
    }

	/**
	 * Creates the GL surface view rendering the plane and adds it to this view.
	 */
	public synchronized void onStart()
	{
	    if(m_glSurfaceView == null && m_eglContextClientVersion >= 2 && m_isRunning)
	    {
			m_planeRenderer = new PlaneRenderer();
			m_planeRenderer.setPlane(m_plane);
			m_glSurfaceView = new GLSurfaceView(getContext());
	    	
			SurfaceHolder surfaceHolder = m_glSurfaceView.getHolder();
			surfaceHolder.setFormat(PixelFormat.RGB_888);
			
			m_glSurfaceView.setEGLContextClientVersion(m_eglContextClientVersion);
			m_glSurfaceView.setEGLConfigChooser(m_eglConfigChooser);
			m_glSurfaceView.setRenderer(m_planeRenderer);
			// Frames are drawn only when m_glThread calls requestRender.
			m_glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			m_glSurfaceView.setOnTouchListener(m_planeRenderer);
	        // Takes the m_glThread lock while holding this view's lock. The render thread never
	        // takes them the other way round, because it calls requestRender outside its
	        // m_glThread block.
	        setFrameRate(MAX_FRAME_RATE);
			
			// Index 0 puts the surface behind any other children.
			addView(m_glSurfaceView, 0);
			requestLayout();
	    }
	}

	public synchronized void onStop()
	{
	    if (m_glSurfaceView != null)
        {
	        removeView(m_glSurfaceView);
	        m_glSurfaceView = null;
	        m_planeRenderer = null;
        }
	}

	protected void onPause()
	{
		setFrameRate(0);
	}

	protected void onResume()
	{
		setFrameRate(MAX_FRAME_RATE);
	}
	
    @Override
    protected synchronized void onLayout(boolean changed, int boundsLeft, int boundsTop, int boundsRight, int boundsBottom)
    {
    	if(m_glSurfaceView != null)
    	{
	        // Child coordinates are relative to this view, so the right and bottom edges are the
	        // view size minus the margins.
	        m_glSurfaceView.layout(
	            m_marginLeft,
	            m_marginTop,
	            boundsRight - boundsLeft - m_marginRight,
	            boundsBottom - boundsTop - m_marginBottom
	        );
    	}
    }
}
