/*
 * Bridges an Android app to a native media engine. Loading the class picks a UTF-8 charset and
 * loads three native libraries. The constructor builds a main-thread callback handler, a
 * delayed-release handler, a partial wake lock and the media driver, then calls nativeInit before
 * creating the device, audio and video wrappers. Native code asks for UI-thread work through
 * onCallbacksPending, and CallbackHandler answers it with processCallbacks. Alarms are tracked per
 * handle in two maps, with a PendingIntent and a receiver for each. A fired alarm takes a
 * wake-lock handle, passes it to alarmExpiryCallback and then drops both map entries, while close
 * cancels whatever is still pending.
 */
package com.jaltatia.clientservices.media;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaServicesInstance
{
    /**
     * Also used as the wake lock's tag.
     */
    private static final String TAG = MediaServicesInstance.class.getSimpleName();

    //==============================================================================================
    // Private Constants
    //==============================================================================================
    private static final String ALARM_ACTION_NAME_BASE = "JaltatiaClientServices.MEDIA_SERVICES_ALARM-";
    private static final boolean DEBUG_WAKE = false;
    /**
     * Used only by onLogMessage to decode the native byte arrays.
     */
    private static Charset UTF_8_CHARSET;

    static
    {
        // Both branches give UTF-8; StandardCharsets exists from API 19, so older devices look the
        // charset up by name.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)  // added in API level 19
        {
            UTF_8_CHARSET = Charset.forName("UTF-8");
        }
        else
        {
            UTF_8_CHARSET = StandardCharsets.UTF_8;
        }

        // Load the native libraries, our own library last.
        System.loadLibrary("c++_shared");

        // Each call throws UnsatisfiedLinkError if the library is missing, which fails class
        // initialisation before any instance exists.
        System.loadLibrary("rvVideoCodec");

        System.loadLibrary("avayaclientmedia");
    }

    //==============================================================================================
    // Private Members
    //==============================================================================================
    private static Context context;
    private Logger mLog = Logger.getInstance();
    /**
     * Never assigned in Java; it is read after nativeInit, passed to every wrapper and returned by
     * getNativeMediaEngine.
     */
    private long mNativeStorage;
    private AndroidMediaDriver mDriver;
    private AndroidDevice deviceInterface;
    private AndroidAudioInterface audioInterface;
    private AndroidVideoInterface videoInterface;
    private static LogProvider logProvider = null;

    //==============================================================================================
    // Alarm, Wake Lock related Members
    //==============================================================================================
    protected long                                  mAlarmHandle = 0;
    /**
     * Keyed by the handle from setAlarm; cancelAlarm needs the stored PendingIntent to cancel the
     * system alarm.
     */
    protected Map<Long, PendingIntent>              mAlarms = new HashMap<>();
    /**
     * Holds one registered receiver per live alarm, so it can be unregistered on firing,
     * cancelling or close.
     */
    protected Map<Long, MediaServicesBroadcastReceiver> mBroadcastReceivers = new HashMap<>();
    /**
     * Counter behind getWakeLock; it skips 0, so no wake-lock handle is ever 0.
     */
    protected long                                  mWakeLockHandle = 0;
    /**
     * One lock shared by every handle; each getWakeLock acquires it again.
     */
    protected PowerManager.WakeLock                 mWakeLock = null;
    /**
     * Milliseconds that releaseWakeLock waits before releasing.
     */
    protected static final int DEFAULT_WAKE_LOCK_RELEASE_DELAY = 50;
    protected int                                   mWakeLockReleaseDelay = DEFAULT_WAKE_LOCK_RELEASE_DELAY;
    /**
     * Created without a looper argument, so delayed releases run on the thread that ran the
     * constructor.
     */
    protected Handler                               mHandler = null;

    protected CallbackHandler           mCallbackHandler;

    //==============================================================================================
    // Public Methods - Native Interface
    //==============================================================================================
    public MediaServicesInstance(Context aContext, VoIPConfigurationAudio audioConfig, VoIPConfigurationVideo videoConfig)
    {
        // Static, so each new instance replaces the context that getContext and the alarm code
        // use.
        context = aContext;

        //
        // Create a callback handler for the UI thread callback handling.
        //
        mCallbackHandler = new CallbackHandler(this, Looper.getMainLooper());

        //
        // Handler for the delayed wake lock release
        //
        mHandler = new Handler();

        //
        // Create the wake lock
        //
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running while held; the screen may still turn off.
        mWakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG );

        //
        // Create the media driver
        //
        mDriver = new AndroidMediaDriver();

        // Must come before the wrappers, which are built from mNativeStorage.
        nativeInit(mDriver, audioConfig, videoConfig);

        deviceInterface = new AndroidDevice(mNativeStorage);
        audioInterface = new AndroidAudioInterface(aContext, mNativeStorage, mDriver, audioConfig);
        videoInterface = new AndroidVideoInterface(mNativeStorage);
    }

    private native void nativeInit(AndroidMediaDriver aDriver, VoIPConfigurationAudio audioConfig, VoIPConfigurationVideo videoConfig);

    public void close()
    {
        // Pending alarms are cancelled and their receivers unregistered, so none fires into the
        // closed engine.
        synchronized (this)
        {
            // Iterates over a copy because cancelAlarm removes entries from mBroadcastReceivers
            // during the loop.
            for (Long alarmHandle : new ArrayList<>(mBroadcastReceivers.keySet()))
            {
                cancelAlarm(alarmHandle);
            }
        }

        // Wrappers shut down only after the alarms are gone, and the native engine is closed last.
        audioInterface.shutdown();
        videoInterface.shutdown();
        deviceInterface.shutdown();

        nativeClose();
    }

    private native void nativeClose();

    public Device getDeviceInterface()
    {
        return deviceInterface;
    }

    public AudioInterface getAudioInterface()
    {
        return audioInterface;
    }

    public VideoInterface getVideoInterface()
    {
        return videoInterface;
    }

    public long getNativeMediaEngine()
    {
        return mNativeStorage;
    }

    public static Context getContext()
    {
        return context;
    }

    private native void processCallbacks();

    private static native String nativeGetVersion();

    public static String getVersion()
    {
        return nativeGetVersion();
    }

    private static native int nativeGetLogLevel();

    public static LogLevel getLogLevel()
    {
        // The native integer goes through LogLevel.fromInt, while setLogLevel sends the enum
        // ordinal in the other direction.
        return LogLevel.fromInt(nativeGetLogLevel());
    }

    private static native void nativeSetLogLevel(int aLevel);

    public static void setLogLevel(final LogLevel aLogLevel)
    {
        // Sends the ordinal, so the native level follows the enum's declaration order.
        nativeSetLogLevel(aLogLevel.ordinal());
    }

    /**
     * Static synchronized, so it shares the class lock with setLogProvider and onLogMessage.
     */
    public static synchronized LogProvider getLogProvider()
    {
        return Logger.getLogProvider();
    }

    public static synchronized void setLogProvider(final LogProvider aLogProvider)
    {
        Logger.setLogProvider(aLogProvider);
    }

    public static boolean IsVantagePlatform()
    {
        return WebRtcAudioUtils.IsVantagePlatform();
    }

    public static boolean IsVantageK155()
    {
        return WebRtcAudioUtils.IsVantageK155();
    }

    /**
     * Same clock that setAlarm schedules against, and it keeps counting through deep sleep.
     */
    public long getTime()
    {
        return SystemClock.elapsedRealtime();
    }


    //==============================================================================================
    // Callback from native to handle callbacks on the UI thread
    //==============================================================================================
    private void onCallbacksPending()
    {
        // Serialize into the UI thread.
        mCallbackHandler.sendEmptyMessage(0);
    }

    /**
     * The class lock serialises logging with setLogProvider, so a provider change never
     * interleaves with a message being logged.
     */
    public static synchronized void onLogMessage(byte[] aMessage, LogLevel eLevel, byte[] aTag)
    {
        String strMessage = new String(aMessage, UTF_8_CHARSET);
        String strTag = new String(aTag, UTF_8_CHARSET);
        Logger.logMessage(strMessage, eLevel, strTag);
    }

    //==============================================================================================
    // Callbacks Handler
    //==============================================================================================
    protected class CallbackHandler extends Handler
    {
        /**
         * handleMessage reaches the engine only through this reference and does nothing once it
         * has been cleared.
         */
        private final WeakReference<MediaServicesInstance> mMediaServices;

        public CallbackHandler(final MediaServicesInstance engine, final Looper looper)
        {
            // Call the super constructor with the desired looper.
            super(looper);

            mMediaServices = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(final Message msg)
        {
            // Every message, whatever its contents, triggers one processCallbacks call, so several
            // queued messages give several calls.
            MediaServicesInstance engine = mMediaServices.get();
            if( engine != null)
            {
                engine.processCallbacks();
            }
        }
    }

    //==============================================================================================
    // Alarm, Wake Lock methods
    //==============================================================================================
    private native void alarmExpiryCallback(long alarmToken, long wakeLock);

    /**
     * setAlarm fills the handle and token before registering it, so a receiver only ever reports
     * the alarm it was made for.
     */
    protected class MediaServicesBroadcastReceiver extends BroadcastReceiver
    {
        private long alarmHandle = 0;
        private long alarmToken = 0;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The handle and token are the ones this receiver was set up with for its alarm.
            onAlarmFired( alarmHandle, alarmToken );
        }
    }

    /**
     * Returns null when the handle is unknown or already removed.
     */
    protected synchronized PendingIntent removeAlarm(long alarmHandle)
    {
        return mAlarms.remove( alarmHandle );
    }

    /**
     * Removing from the map first means repeated calls unregister the receiver only once.
     */
    protected synchronized void removeReceiver(long alarmHandle)
    {
        MediaServicesBroadcastReceiver receiver = mBroadcastReceivers.remove( alarmHandle );
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Not synchronized itself; the helpers it calls take the instance lock one at a time.
     */
    public void onAlarmFired(long alarmHandle, long alarmToken)
    {
        // setAlarm never issues handle 0, so a zero handle is ignored.
        if (alarmHandle !=0)
        {
            // getWakeLock acquires the shared lock before native code runs, and the map entries
            // are dropped only after the callback returns.
            alarmExpiryCallback(alarmToken, getWakeLock());

            // Forget the fired alarm
            removeAlarm( alarmHandle );

            // unregister the receiver
            removeReceiver( alarmHandle );
        }
    }

    /**
     * For an unknown or already-fired handle both removals find nothing, so the call does nothing.
     */
    public synchronized void cancelAlarm(long alarmHandle)
    {
        PendingIntent intent = removeAlarm(alarmHandle);
        if(intent != null)
        {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(intent);
        }

        // unregister the receiver
        removeReceiver( alarmHandle );
    }

    /**
     * Returns a nonzero handle that cancelAlarm and onAlarmFired use as the key into both maps.
     */
    public synchronized long setAlarm(long timeMS, long alarmToken)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAlarmHandle = mAlarmHandle + 1;
        // Skips 0 on wrap-around: after -1 the counter becomes 0, and this bumps it to 1.
        if( mAlarmHandle == 0 ){mAlarmHandle = mAlarmHandle + 1;}
        long alarmHandle = mAlarmHandle;

        // A per-handle action keeps each alarm's PendingIntent distinct even though every one uses
        // request code 0 with FLAG_UPDATE_CURRENT. Otherwise a new alarm would overwrite the
        // previous one. Handle 3 in package p gives
        // "p.JaltatiaClientServices.MEDIA_SERVICES_ALARM-3".
        String alarmName = (
                context.getPackageName() +
                "." +
                ALARM_ACTION_NAME_BASE +
                String.valueOf(alarmHandle) );

        //Create an intent to wake up the application - set a unique string so it is not considered the same intent as another one
        Intent intent = new Intent(alarmName);
        // Restricts delivery of the broadcast to this app's own package.
        intent.setPackage(context.getPackageName());

        // create a unique filter so the broadcast receiver gets only one alarm call so there are no spurious wake ups
        IntentFilter intentFilter = new IntentFilter(alarmName);

        // Create an unique broadcast receiver for each alarm
        MediaServicesBroadcastReceiver receiver = new MediaServicesBroadcastReceiver();
        receiver.alarmHandle = alarmHandle;
        receiver.alarmToken = alarmToken;

        // add the receiver associated with this alarm so we can unregister it later
        mBroadcastReceivers.put( alarmHandle, receiver );

        // register the unique broadcast receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // On API 33 and newer the receiver is registered as not exported, so broadcasts from
            // other apps cannot reach it.
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, intentFilter);
        }

        // Inside this synchronized method mAlarmHandle still equals alarmHandle; the receiver uses
        // its own fields, not these extras.
        intent.putExtra("alarmHandle", mAlarmHandle);
        intent.putExtra("alarmToken", alarmToken);

        // Android 12 and newer require the mutability to be given; nothing fills this intent in
        // later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mAlarms.put(alarmHandle,pendingIntent);

        // timeMS is relative to elapsedRealtime, and the WAKEUP type wakes a sleeping device when
        // the alarm fires.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeMS, pendingIntent);

        return alarmHandle;
    }

    /**
     * The handle appears only in the warning; whichever handle is given, the one shared lock is
     * released.
     */
    public synchronized void releaseWakeLock(final long wakeLockHandle)
    {
        if( mWakeLock != null )
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    // Checking isHeld avoids the exception that release throws on a lock that is
                    // no longer held.
                    if( mWakeLock.isHeld() )
                    {
                        mWakeLock.release();
                    }
                    else
                    {
                        mLog.logW( "WakeLock [" + wakeLockHandle + "] tried to release without call to acquire!");
                    }
                }
            };

            // Schedule the lock release after the configured delay.
            mHandler.postDelayed(r, mWakeLockReleaseDelay);
        }
    }

    /**
     * Each call adds one acquire to the shared lock and returns a fresh nonzero handle, for
     * example 1, 2, 3 and so on.
     */
    public synchronized long getWakeLock()
    {
        mWakeLockHandle = mWakeLockHandle + 1;
        if( mWakeLockHandle == 0 ){mWakeLockHandle = mWakeLockHandle + 1;}

        long wakeLockHandle = mWakeLockHandle;

        // Acquired without a timeout, so it stays held until a matching releaseWakeLock runs.
        mWakeLock.acquire();

        return wakeLockHandle;
    }

    public synchronized void setWakeLockReleaseDelay(int delayMS)
    {
        mWakeLockReleaseDelay = delayMS;
    }

    /**
     * Only logs the four values at debug level and keeps no state.
     */
    public void reportDelays(long delay1, long delay2, long delay3, long delay4)
    {
        mLog.logD("reportDelays [" + delay1 + ", " + delay2+ ", " + delay3+ ", " + delay4+ "]");
    }
}
