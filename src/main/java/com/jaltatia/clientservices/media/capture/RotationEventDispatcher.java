/*
 * Tracks the display rotation reported by the system window manager and passes each change on to
 * registered listeners. The one shared instance reaches the window manager by reflection on hidden
 * platform classes and registers a rotation watcher binder. The rotation returned at registration
 * becomes the starting value. Rotation callbacks and listener changes share the instance lock.
 */
package com.jaltatia.clientservices.media.capture;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.IRotationWatcher;
import android.view.Surface;

import com.jaltatia.clientservices.media.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RotationEventDispatcher {
    /**
     * The instance is created eagerly, so registration happens when the class is first used. A
     * failure there is only printed, which leaves the rotation at ROTATION_0 with no callbacks.
     */
    private static RotationEventDispatcher s_singleton = new RotationEventDispatcher();

    protected Logger mLog = Logger.getInstance();

    private int m_displayRotationEnum = Surface.ROTATION_0;
    private List<RotationEventListener> m_listeners = new ArrayList<RotationEventListener>();
    
	public static RotationEventDispatcher getSharedInstance() {
		return s_singleton;
	}

	private RotationEventDispatcher() {
		try {
	        ClassLoader cl = ClassLoader.getSystemClassLoader();
	        Class<?> ServiceManager = cl.loadClass("android.os.ServiceManager");
	        Method getServiceMethod = ServiceManager.getDeclaredMethod("getService", String.class);
	        IBinder binder = (IBinder) getServiceMethod.invoke(null, new Object[] { "window" });

	        Class<?> IWindowManagerStub = cl.loadClass("android.view.IWindowManager$Stub");
	        Method asInterfaceMethod = IWindowManagerStub.getDeclaredMethod("asInterface", IBinder.class);
	        IInterface windowManager = (IInterface) asInterfaceMethod.invoke(null, binder);

	        IRotationWatcher rotationWatcher = new IRotationWatcher.Stub() {
				@Override
				public void onRotationChanged(int displayRotationEnum) throws RemoteException {
					dispatchRotationChanged(displayRotationEnum);
				}
			};
	        
			try {
				// The single-argument watchRotation is tried first. If it is absent, the form that
				// takes a display id is used with display 0. The returned Integer is the rotation
				// at registration time.
				Method watchRotation = windowManager.getClass().getMethod("watchRotation", IRotationWatcher.class);
				m_displayRotationEnum = (Integer) watchRotation.invoke(windowManager, rotationWatcher);
				mLog.logW("watchRotation(listener) = enum:" + m_displayRotationEnum);
			}catch (NoSuchMethodException e) {
				Method watchRotation = windowManager.getClass().getMethod("watchRotation", IRotationWatcher.class, int.class);
				m_displayRotationEnum = (Integer) watchRotation.invoke(windowManager, rotationWatcher, 0); // DEFAULT_DISPLAY
				mLog.logW("watchRotation(listener, DEFAULT_DISPLAY) = enum:" + m_displayRotationEnum);
			}
			mLog.logW(getRotationDegrees(m_displayRotationEnum) + " degrees");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	};

	public synchronized void addListener(RotationEventListener listener) {
		m_listeners.add(listener);
		// The new listener gets the current rotation at once, under the lock, so it cannot miss a
		// change between registering and its first callback.
		listener.onRotationChanged(m_displayRotationEnum);
	}
	
	public synchronized void removeListener(RotationEventListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * Reached from the watcher binder. Listeners are called while this lock is held.
	 */
	protected synchronized void dispatchRotationChanged(int displayRotationEnum) {
		m_displayRotationEnum = displayRotationEnum;
		mLog.logW(getRotationDegrees(m_displayRotationEnum) + " degrees");
		for (RotationEventListener listener : m_listeners) {
			listener.onRotationChanged(displayRotationEnum);
		}
	}

	/**
	 * Maps a Surface rotation constant to degrees. For example, ROTATION_90 gives 90, and any
	 * unrecognised value gives 0.
	 */
	public static int getRotationDegrees(int displayRotationEnum) {
		int displayRotationDegrees = 0;
		switch (displayRotationEnum) {
		case Surface.ROTATION_0:
			displayRotationDegrees = 0;
			break;
		case Surface.ROTATION_90:
			displayRotationDegrees = 90;
			break;
		case Surface.ROTATION_180:
			displayRotationDegrees = 180;
			break;
		case Surface.ROTATION_270:
			displayRotationDegrees = 270;
			break;
		default:
			break;
		}
		return displayRotationDegrees;
	}
}
