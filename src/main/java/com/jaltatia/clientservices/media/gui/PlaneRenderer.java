package com.jaltatia.clientservices.media.gui;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlaneRenderer implements GLSurfaceView.Renderer, View.OnTouchListener
{
	/**
	 * Iteration works on a snapshot, so the GL thread can loop while other threads add or remove
	 * entries.
	 */
	private List<Renderable> m_renderables = new CopyOnWriteArrayList<Renderable>();//renderer might be in different thread
	/**
	 * Renderables added after the surface was sized, whose setup callbacks the GL thread runs
	 * before it draws the next frame.
	 */
	private List<Renderable> m_pendingSetup = new CopyOnWriteArrayList<Renderable>();
	private Plane m_plane = null;
	/**
	 * Written by onSurfaceChanged on the GL thread and read by setPlane, addRenderable and onTouch
	 * on other threads. A value of 0 means the surface has not been sized yet.
	 */
	private volatile int m_surfaceWidth = 0;
	private volatile int m_surfaceHeight = 0;
	
	public synchronized Plane getPlane() {
		return m_plane;
	}

	public synchronized void setPlane(Plane plane) {
		if (plane != null)
		{
			plane.setRenderer(this);
			// Before the first onSurfaceChanged the bounds stay unset; onSurfaceChanged applies
			// them later.
			if (m_surfaceWidth > 0 && m_surfaceHeight > 0)
			{
				plane.setBounds(0, 0, m_surfaceWidth, m_surfaceHeight);
			}
		}
		
		m_plane = plane;
	}
	
	public void addRenderable(Renderable renderable)
	{
		// Null and duplicate entries are ignored.
		if (renderable != null && !m_renderables.contains(renderable))
		{
			m_renderables.add(renderable);
			// A renderable added after the surface exists would otherwise never get its setup
			// callbacks. They need the GL context, so onDrawFrame runs them on the GL thread.
			if (m_surfaceWidth > 0 && m_surfaceHeight > 0)
			{
				m_pendingSetup.add(renderable);
			}
		}
	}

	public void removeRenderable(Renderable renderable)
	{
		m_renderables.remove(renderable);
		m_pendingSetup.remove(renderable);
	}
	
	public void removeAllRenderables()
	{
		m_renderables.clear();
		m_pendingSetup.clear();
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Every renderable is set up here, pending ones included.
		m_pendingSetup.clear();
		for (Renderable renderable : m_renderables)
		{
			renderable.onSurfaceCreated();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
		m_surfaceWidth = width;
		m_surfaceHeight = height;
		for (Renderable renderable : m_renderables)
		{
			renderable.onSurfaceChanged(width, height);
		}
		
		// The plane may be swapped concurrently, so it is read once through the synchronized
		// getter.
		Plane plane = getPlane();
		if (plane != null)
		{
			plane.setBounds(0, 0, width, height);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		for (Renderable renderable : m_pendingSetup)
		{
			m_pendingSetup.remove(renderable);
			renderable.onSurfaceCreated();
			renderable.onSurfaceChanged(m_surfaceWidth, m_surfaceHeight);
		}
		
		double now = Plane.time();
		
		Plane plane = getPlane();
		if(plane != null)
		{
			plane.onDrawFrame(now);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent e)
	{
		double now = Plane.time();
		Plane plane = getPlane();
		if(plane != null)
		{
			return plane.onTouchEvent(now, e, m_surfaceHeight);
		}
		return false;
	}
}
