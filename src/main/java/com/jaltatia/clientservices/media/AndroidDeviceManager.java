package com.jaltatia.clientservices.media;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class AndroidDeviceManager extends AudioDeviceManager
    implements BluetoothProfile.ServiceListener {

  /**
   * Yield cycle: INACTIVE becomes ACTIVE when a call goes off-hook, DEACTIVATING when it ends, and
   * INACTIVE again only in unyieldBluetooth after the 200 ms delay.
   */
  protected enum YieldState { INACTIVE, DEACTIVATING, ACTIVE };

  protected Context mContext = null;
  protected AudioDeviceManagerListener mListener = null;

  protected AudioManager  mAudioManager  = null;
  protected BluetoothAdapter  mBluetoothAdapter   = null;
  protected BluetoothHeadset  mBluetoothHeadset   = null;
  protected BroadcastReceiver mBroadcastReceiver  = null;

  protected boolean mYieldBluetoothOnPhoneCall = true;

  protected static final AudioDevice mHandset      = new AudioDevice(AudioDevice.Type.HANDSET,        "",  "Handset");
  protected static final AudioDevice mSpeaker      = new AudioDevice(AudioDevice.Type.SPEAKER,        "",  "Speaker");
  protected static final AudioDevice mWiredHeadset = new AudioDevice(AudioDevice.Type.WIRED_HEADSET, "", "3.5mm Headset");

  /**
   * Always reflects what AudioManager reports after updateActiveDevice, not what was asked for; it
   * starts as the handset.
   */
  protected AudioDevice  mActiveDevice   = mHandset;
  /**
   * Keeps the user's choice even when routing could not follow it; a phone call saves it into
   * mYieldedDevice.
   */
  protected AudioDevice  mRequestedDevice= mActiveDevice;
  /**
   * Set only while a call yield is pending; cleared when unyieldBluetooth finishes.
   */
  protected AudioDevice  mYieldedDevice  = null;

  /**
   * At most one Bluetooth headset is tracked; null when none is connected or the adapter is off.
   */
  protected AudioDevice           mCurrentBluetoothHeadset = null;

  protected AudioMode mAudioMode = AudioMode.NORMAL;

  /**
   * The timeout checks this flag as well as removeCallbacks, so a run that was already queued when
   * SCO connected does nothing.
   */
  protected boolean   mTimerRunning = false;
  /**
   * A no-arg Handler binds to the Looper of the constructing thread, so both runnables run there
   * and construction needs a Looper thread.
   */
  protected Handler   mTimerHandler = new Handler();
  /**
   * If SCO has not reported CONNECTED within 2000 ms of connectBluetoothSCO, scoTimeout falls back
   * to the handset or wired headset.
   */
  protected static final int   SCO_TIMEOUT   = 2000;  // Timeout in ms

  // Definitions for the intent Broadcast Receiver event for HEADSET_PLUG
  protected static final String HEADSET_PLUG_MICROPHONE = "microphone"; // (optional) 0 = no microphone, 1 = microphone
  protected static final String HEADSET_PLUG_NAME       = "name";       // A human representation of the headset name.
  protected static final String HEADSET_PLUG_STATE      = "state";      // 0 = unplugged, 1 = plugged.

  protected static final int HEADSET_PLUG_NO_MICROPHONE  = 0;
  protected static final int HEADSET_PLUG_HAS_MICROPHONE = 1;

  protected static final int HEADSET_PLUG_STATE_UNPLUGGED = 0;
  protected static final int HEADSET_PLUG_STATE_PLUGGED   = 1;

  protected Runnable mScoRunnable   = new Runnable()
  {
    @Override
    public void run()
    {
      scoTimeout();
    }
  };
  protected Runnable mYieldRunnable   = new Runnable()
  {
    @Override
    public void run()
    {
      unyieldBluetooth();
    }
  };

  protected YieldState mYieldState = YieldState.INACTIVE;

  /**
   * The headset proxy arrives asynchronously in onServiceConnected, so mBluetoothHeadset stays
   * null until then.
   */
  AndroidDeviceManager(Context context, AudioDeviceManagerListener listener) {

    // save things away
    mContext  = context;
    mListener = listener;

    // Get the audio manager
    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    // Get the bluetooth adapter, if available
    if (mAudioManager.isBluetoothScoAvailableOffCall()) {
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      // When the adapter is off here, the proxy is requested later from the STATE_ON broadcast.
      if (mBluetoothAdapter!=null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
        // Get the proxy for the headset profile
        mBluetoothAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
      }
      logI( "adapter: " + logBluetoothAdapter( mBluetoothAdapter ) );
    } else {
      logI( "Bluetooth Sco not available off call" );
    }

    // Create the receiver that will receive event headset status changes
    mBroadcastReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context aContext, Intent intent)
      {
        onReceiveEvent(intent);
      }
    };

    logD("");

    // One receiver is registered under several filters; the single unregisterReceiver in shutdown
    // removes all of them.
    mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

    // Bluetooth broadcasts are only listened for when SCO is usable off call; otherwise the
    // headset list stays empty.
    if (mAudioManager.isBluetoothScoAvailableOffCall()) {
      mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
      mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }
  }

  /**
   * Timers are cancelled and the receiver is unregistered before mAudioManager and mListener are
   * nulled, so no late callback runs against null fields.
   */
  @Override
  synchronized boolean shutdown() {

    boolean response = true;

    logD("");

    // disable the sco timer if it was running
    mTimerHandler.removeCallbacks( mYieldRunnable );
    scoTimer( false );

    if (mBroadcastReceiver!=null) {
      logD("");
      mContext.unregisterReceiver(mBroadcastReceiver);
      mBroadcastReceiver = null;
    }

    // Close the proxy connection to allow it to be reclaimed by the system
    if (mBluetoothHeadset!=null) {
      mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
      mBluetoothHeadset = null;
    }

    // Shutdown the bluetooth connection. stopBluetooth ends the SCO link only while the SCO flag
    // is still on, so it runs first.
    logD("calling stopBluetooth()");

    stopBluetooth();

    logD("calling mAudioManager.setBluetoothScoOn(false)");

    mAudioManager.setBluetoothScoOn(false);

    // Clear local items.
    mAudioManager = null;
    mListener = null;

    return response;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Generic Audio Device
  ///////////////////////////////////////////////////////////////////////////

  // Audio Mode - interface
  @Override
  void setMode( AudioMode mode ) {
    // The stored mode is re-applied by connectBluetoothSCO and unyieldBluetooth.
    mAudioMode = mode;
    mAudioManager.setMode( mAudioMode.intValue() );
    logI( "AndroidDeviceManager.setMode(" + mAudioMode.toString() + ")" );
  }

  @Override
  AudioMode getMode() {
    // Reads the live system mode, which can differ from the mode last set here.
    return AudioMode.fromInt( mAudioManager.getMode() );
  }

  // Audio Devices - interface
  @Override
  List<AudioDevice> getDevices() {
    List<AudioDevice> audioDevices = new ArrayList<AudioDevice>();

    if (mAudioManager.isWiredHeadsetOn()) {
      audioDevices.add(mWiredHeadset);
    } else {
      audioDevices.add(mHandset);
    }

    audioDevices.add( mSpeaker );

    if (mCurrentBluetoothHeadset!=null)
    	audioDevices.add( mCurrentBluetoothHeadset );
 
    logD("= " + TextUtils.join(", ", audioDevices));

    return audioDevices;
  }

  @Override
  AudioDevice getActiveDevice() {
    boolean activeDeviceChanged = updateActiveDevice();

    logI("= " + mActiveDevice);

    // did something change
    if ( activeDeviceChanged )
    {
      sendCallbackOnAudioDeviceListChanged( true /* activeDeviceChanged */ );
    }

    return mActiveDevice;
  }

  /**
   * Priority is speaker, then Bluetooth SCO, then wired headset, then handset. If SCO is on but no
   * headset is known, the previous device is kept.
   */
  private synchronized boolean updateActiveDevice() {

    boolean activeDeviceChanged = false;

    AudioDevice oldDevice = mActiveDevice;

    if ( mAudioManager.isSpeakerphoneOn() ) {
      mActiveDevice = mSpeaker;
    } else if ( mAudioManager.isBluetoothScoOn() ) {
      if( mCurrentBluetoothHeadset != null ) {
        mActiveDevice = mCurrentBluetoothHeadset;
      } else
        logE( " Bluetooth SCO is on but there is no BluetoothHeadset" );
    } else if ( mAudioManager.isWiredHeadsetOn() ) {
      mActiveDevice = mWiredHeadset;
    } else {
      mActiveDevice = mHandset;
    }

    if (!mActiveDevice.equals(oldDevice)) {
      activeDeviceChanged = true;
    }

    if ((mListener != null) && activeDeviceChanged) {

      logD("changed from " + oldDevice + " to " + mActiveDevice);

      mListener.onActiveDeviceChanged(mActiveDevice);
    }

    return activeDeviceChanged;
  }

  @Override
  AudioDevice getUserRequestedDevice() {
    AudioDevice device = mRequestedDevice;
    logD("= " + device);
    return device;
  }

  @Override
  synchronized boolean setUserRequestedDevice(AudioDevice newDevice) {
    boolean bResult = false;

    AudioDevice oldDevice = mRequestedDevice;

    logI("from " + oldDevice + " to " + newDevice);

    if (null == newDevice) {
      logE("null is not a valid device");
    } else {
      // first set the requested device then
      // attempt to follow through with the request.
      mRequestedDevice = newDevice;

      bResult = setActiveDevice(newDevice);

      if( bResult ) {
        if( mListener != null )
          mListener.setSafeMute( false );
      }
    }

    return bResult;
  }

  /**
   * Does nothing when the device is already active. For Bluetooth this only starts SCO;
   * mActiveDevice follows once the SCO CONNECTED broadcast arrives, or the timeout falls back.
   */
  protected boolean setActiveDevice(AudioDevice newDevice) {
    boolean result = true;

    AudioDevice oldDevice = mActiveDevice;

    logI("from " + oldDevice + " to " + newDevice);

    if (!newDevice.equals( oldDevice )) {
      if ( newDevice.getType().equals(AudioDevice.Type.SPEAKER) ) {
        // Shutdown the bluetooth connection
        stopBluetooth();
        // Turn on the speakerphone
        mAudioManager.setSpeakerphoneOn( true );
      } else if (newDevice.equals(mCurrentBluetoothHeadset)){
        // Turn on the bluetooth connection
        connectBluetoothSCO();
      } else {
        mAudioManager.setSpeakerphoneOn( false );
        stopBluetooth();
      }
      // Note: mActiveDevice is refreshed from the current AudioManager state
      updateActiveDevice();
    }

    return result;
  }

  /**
   * The wired headset is preferred over the handset whenever it is plugged in.
   */
  AudioDevice getSafeDevice() {
    if (mAudioManager.isWiredHeadsetOn())
      return mWiredHeadset;
    else
      return mHandset;
  }

  /**
   * With true, the current active device is passed in, which setActiveDevice treats as unchanged,
   * so routing stays as it is and only mute and the callback happen.
   */
  synchronized void setSafeState(boolean attempToReconnectBluetooth) {

    logI("");
    boolean bUseActiveDevice = attempToReconnectBluetooth;
    setActiveDevice(bUseActiveDevice ? mActiveDevice : getSafeDevice());

    if( mListener != null )
      mListener.setSafeMute(true);

    // did something change
    sendCallbackOnAudioDeviceListChanged( true /* activeDeviceChanged */ );
  }


  protected void updateDevices() {
    // so something actually changed somewhere - I need to build the new
    // list and send it.
    sendCallbackOnAudioDeviceListChanged( false /* activeDeviceChanged */);
  }

  /**
   * The list is rebuilt from current state on every call.
   */
  protected void sendCallbackOnAudioDeviceListChanged( boolean activeDeviceChanged ) {
    List<AudioDevice> devList = getDevices();
    onAudioDeviceListChanged( devList, activeDeviceChanged );
  }


  ///////////////////////////////////////////////////////////////////////////
  // Common Bluetooth Methods
  ///////////////////////////////////////////////////////////////////////////
  protected boolean didBluetoothDeviceChange() {
    AudioDevice previousBluetoothHeadset = mCurrentBluetoothHeadset;

    mCurrentBluetoothHeadset = null;

    // All three are needed: without SCO support, an adapter or a proxy, no headset is reported.
    if ( mAudioManager.isBluetoothScoAvailableOffCall() &&
         mBluetoothAdapter != null &&
         mBluetoothHeadset != null) {

      if ( mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED ) {
        logD("Bluetooth headset connected");

        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();

      	// only the last connected device in the list is kept
        for(BluetoothDevice device: devices) {
        	mCurrentBluetoothHeadset = new AudioDevice( AudioDevice.Type.BLUETOOTH_HEADSET,
        											  	device.getAddress(),
        											  	device.getName() );
        }
      }
    }

    // did something change?
    return previousBluetoothHeadset != mCurrentBluetoothHeadset;
  }

  /**
   * The mode goes through NORMAL before the stored mode is set again, so setMode is really applied
   * even if the stored mode equals the current one.
   */
  protected boolean connectBluetoothSCO() {
    boolean response = true;

    logD("");

    // insure the audio manager is in a good state
    logD("calling AudioManager.setMode(AudioManager.MODE_NORMAL)");
    mAudioManager.setMode(AudioManager.MODE_NORMAL);
    logD("calling AudioManager.setMode(" + mAudioMode.toString() + ")" );
    mAudioManager.setMode( mAudioMode.intValue() );

    logD("calling AudioManager.startBluetoothSco()");

    try {
      mAudioManager.setBluetoothScoOn(true);
      // The timer is armed before startBluetoothSco, so if that call throws, the fallback still
      // runs after 2000 ms.
      scoTimer(true);
      mAudioManager.startBluetoothSco();
    } catch (NullPointerException e) {
      logE("AudioManager.startBluetoothSco() NullPointerException: " + e.getMessage());
      response = false;
    }

    return response;
  }

  /**
   * Only acts while SCO is on; always returns true.
   */
  protected boolean disconnectBluetoothSCO() {
    logD("");

    if( mAudioManager.isBluetoothScoOn() ) {
      logD("calling AudioManager.stopBluetoothSco()");
      mAudioManager.setBluetoothScoOn(false);
      mAudioManager.stopBluetoothSco();
    }

    return true;
  }

  /**
   * Only clears the SCO routing flag and leaves the SCO link itself up, so unyieldBluetooth can
   * route back to it.
   */
  @Override
  public boolean yieldBluetooth()
  {
    logD("");
    boolean response = false;

    // if bluetooth SCO is on, turn it off
    if ( mAudioManager.isBluetoothScoOn() ) {
      logD("calling AudioManager.setBluetoothScoOn(false)");
      mAudioManager.setBluetoothScoOn(false);
      response = true;
    }

    return response;
  }

  public boolean stopBluetooth()
  {
    logD("");
    return disconnectBluetoothSCO();
  }

  /**
   * registerReceiver with a null receiver returns the last sticky SCO state broadcast without
   * registering anything.
   */
  protected synchronized void scoTimer( boolean  start )  {

    if( start )  {
      // lets first determine if we should even start the timer
      Intent intent = mContext.registerReceiver( null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED ));
      // With no SCO state broadcast yet, the state is unknown and the timer starts.
      int scoState = (intent != null) ? intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) : -1;

      // only start the timer if the status is not connected.
      if( scoState != AudioManager.SCO_AUDIO_STATE_CONNECTED ) {
        mTimerRunning = true;
        mTimerHandler.postDelayed( mScoRunnable, SCO_TIMEOUT );
      }
    } else {
      mTimerRunning = false;
      mTimerHandler.removeCallbacks(mScoRunnable);
    }

  }

  /**
   * Runs on the handler thread; the flag check drops a timeout that scoTimer(false) already
   * cancelled.
   */
  protected synchronized void scoTimeout() {

    if ( mTimerRunning ) {
      logE("startBluetoothSco() failed - setting SafeState");

      mTimerRunning = false;

      // Fall back to a safe device
      setActiveDevice(mAudioManager.isWiredHeadsetOn()
        ? mWiredHeadset : mHandset);

      // treat it like the active device has gone away,
      if( mListener != null )
        mListener.setSafeMute( true );

      // also need to send something up the chain for messaging
      onAudioDeviceError( AudioDeviceError.BLUETOOTH_SCO_FAILED );
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Bluetooth Service Listener
  //   These functions are called when a bluetooth service is connected or
  //   disconnected.
  ///////////////////////////////////////////////////////////////////////////
  /**
   * BluetoothProfile.ServiceListener callback when a BluetoothProfile
   * service is connected.
   */
  @Override
  public void onServiceConnected(int profile, BluetoothProfile proxy) {

    if( profile == BluetoothProfile.HEADSET ) {
      logI("");

      // A proxy that arrives after shutdown is only given back.
      if (mAudioManager == null) {
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
        return;
      }

      // A new proxy arrives each time the adapter turns on, so the old one is closed before it is
      // replaced.
      if (mBluetoothHeadset!=null) {
        logI("calling mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET)");
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
      }

      mBluetoothHeadset = (BluetoothHeadset) proxy;

      logI("profile: " + logBluetoothProfile(proxy) );

      if (didBluetoothDeviceChange())
        updateDevices();
    }
  }

  /**
   * BluetoothProfile.ServiceListener callback when a BluetoothProfile
   * service is disconnected.
   * 
   */
  @Override
  public void onServiceDisconnected(int profile) {

    if( profile == BluetoothProfile.HEADSET ) {

      logI("");

      // release the previous headset proxy, if any
      if( mBluetoothHeadset != null )
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);

      mBluetoothHeadset = null;

      // did it change?
      if (didBluetoothDeviceChange()) {
        // I will need to get to a safe state if I happened to be using a bluetooth device
        if( mActiveDevice.getType().equals( AudioDevice.Type.BLUETOOTH_HEADSET ) ||
            mActiveDevice.getType().equals( AudioDevice.Type.WIRELESS_HANDSET ) ) {
          setSafeState(false);
        } else {
          updateDevices(); 
        }
      }
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // onReceiver callback and action helper functions
  //   These functions are called when a bluetooth device or headphone
  //   is connect or disconnected
  ///////////////////////////////////////////////////////////////////////////

  // Dispatches the broadcast events registered in the constructor
  protected void onReceiveEvent(Intent intent)
  {
    String action = intent.getAction();

    logD("Action: " + action);

    // Determine the action that occurred with objects
    // access either the AudioManager or BluetoothAdapter
    if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
      onAudioManagerHeadsetPlug(intent);
    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      onBluetoothAdapterStateChanged( intent );
    } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
      onBluetoothHeadsetConnectionStateChanged( intent );
    } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
      onAudioManagerScoAudioStateUpdated( intent );
    } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
      onPhoneStateChanged( intent );
    } else {
      logE("unexpected Action: " + action);
    }
  }

  /**
   * TURNING_OFF and OFF are handled the same, so routing leaves Bluetooth before the adapter is
   * fully down.
   */
  protected void onBluetoothAdapterStateChanged( Intent intent ) {
    int new_state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, -1 );
    int old_state = intent.getIntExtra( BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1 );

    logD("from " + bluetoothAdapterStateString(old_state) + " to " + bluetoothAdapterStateString(new_state));

    switch (new_state) {
      case BluetoothAdapter.STATE_ON:
        // the adapter is back on, get the headset profile proxy again
        mBluetoothAdapter.getProfileProxy( mContext, this, BluetoothProfile.HEADSET );
        break;

      case BluetoothAdapter.STATE_TURNING_OFF:
      case BluetoothAdapter.STATE_OFF: {
        // Checked before clearing, because isUsingBluetoothDevice compares against the headset
        // that is about to be cleared.
        boolean bUsingBTDevice = isUsingBluetoothDevice();
        clearActiveBluetoothDevice();
        if( bUsingBTDevice )
          setSafeState(false);
        else {
          updateDevices();
        }
        break;
      }
    }
  }

  protected boolean isUsingBluetoothDevice() {
    return mActiveDevice.equals( mCurrentBluetoothHeadset );
  }

  protected void clearActiveBluetoothDevice() {
    mCurrentBluetoothHeadset = null;
  }

  // This function is to detect Bluetooth headset connected or disconnected
  protected void onBluetoothHeadsetConnectionStateChanged(Intent intent)
  {
    int new_state  = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
    int old_state  = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
    BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

    logD( " (" + device.getName() + ") from " + bluetoothAdapterConnectionStateString(old_state) + " to " + bluetoothAdapterConnectionStateString(new_state));

    switch (new_state) {
      case BluetoothHeadset.STATE_CONNECTED:
        mCurrentBluetoothHeadset = new AudioDevice(AudioDevice.Type.BLUETOOTH_HEADSET,
            device.getAddress(),
            device.getName());
        updateDevices();
        break;
      case BluetoothHeadset.STATE_DISCONNECTED:
        // The comparison must come before clearing the headset, or it could never match.
        if (mActiveDevice.equals(mCurrentBluetoothHeadset)) {
          mCurrentBluetoothHeadset = null;
          // Set the active device to the safe device
          // since my active is about to go away
          setSafeState( false );
        } else {
          mCurrentBluetoothHeadset = null;
          // the headset was not the active device, so only
          // the device list has changed.
          updateDevices();
        }
        break;
    }
  }

  /**
   * Called when wired HS inserted or removed.
   *  
   * @param intent the HEADSET_PLUG broadcast
   */
  protected void onAudioManagerHeadsetPlug(Intent intent) {
    int state    = intent.getIntExtra(HEADSET_PLUG_STATE, -1);
    String name  = intent.getStringExtra(HEADSET_PLUG_NAME);

    int hasMic   = intent.getIntExtra(HEADSET_PLUG_MICROPHONE, -1);
    // A missing microphone extra gives -1, which counts as having a microphone; only an explicit 0
    // means none.
    boolean hasMicrophone = hasMic != HEADSET_PLUG_NO_MICROPHONE;

    logD(": '" + name + "' plugged: " + state + " has-microphone: " + hasMicrophone);

    if (state == HEADSET_PLUG_STATE_UNPLUGGED) {

      // if the device which needs to be shutdown is the same as the
      // one being used - then shut it down.
      if (mActiveDevice.getType().equals(AudioDevice.Type.WIRED_HEADSET)) {
        setSafeState( false );
      } else {
        // someone else changed the state.
        updateDevices();
      }
    } else if (state == HEADSET_PLUG_STATE_PLUGGED) {
        updateDevices();
    } else {
      logW(": '" + name + "' unknown-state: " + state);
    }
  }

  // Tracks the bluetooth SCO audio connection state
  protected void onAudioManagerScoAudioStateUpdated( Intent intent ) {

    int new_state  = intent.getIntExtra( AudioManager.EXTRA_SCO_AUDIO_STATE, -1 );
    int old_state  = intent.getIntExtra( AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1 );

    logD("from " + audioManagerScoAudioStateString( old_state ) + " to " + audioManagerScoAudioStateString( new_state ) );

    switch (new_state)
    {
      case AudioManager.SCO_AUDIO_STATE_CONNECTED:
        scoTimer( false );

      	// I don't want to use things that are old values queued
      	// in the system, so I will get a new active device and use it.
      	getActiveDevice();
        break;
      case AudioManager.SCO_AUDIO_STATE_CONNECTING:
        break;
      case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
        if( isUsingBluetoothDevice() ) {
          setSafeState( false );
        }
        break;

      // SCO_AUDIO_STATE_ERROR
      case AudioManager.SCO_AUDIO_STATE_ERROR:
        scoTimer( false );
        logW(": " + audioManagerScoAudioStateString( new_state ) );
        mAudioManager.stopBluetoothSco();
        break;
      default:
        logW(": " + audioManagerScoAudioStateString( new_state ) );
        break;
    }
  }

  @Override
  public boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall) {
    boolean response = true;
    logD("" + ": " + yieldBluetoothOnPhoneCall);

    mYieldBluetoothOnPhoneCall = yieldBluetoothOnPhoneCall;

    return response;
  }

  @Override
  public boolean isYieldBluetoothOnPhoneCall() {

    boolean response = mYieldBluetoothOnPhoneCall;
    logD("= " + response);

    return response;
  }

  /**
   * Does nothing unless a call end moved the state to DEACTIVATING; an off-hook within the 200 ms
   * sets ACTIVE again, so the posted run becomes a no-op.
   */
  protected synchronized void unyieldBluetooth()
  {
    if (mYieldState.equals(YieldState.DEACTIVATING)) {

      // insure the audio manager is back in business.
      mAudioManager.setMode(mAudioMode.intValue());

      // Only restore the yielded device if it is still the current bluetooth headset
      if ((null != mYieldedDevice) && mYieldedDevice.equals( mCurrentBluetoothHeadset ) ) {
        if (mActiveDevice.equals(mYieldedDevice)) {
          // just bring it back and let the system figure out if it works
          connectBluetoothSCO();
        } else {
          // The active device changed in the meantime,
          // so I need to follow the process of setting it up
          setActiveDevice( mYieldedDevice );
        }
      }

      if( mListener != null )
        mListener.setSafeMute(false);

      mYieldState   = YieldState.INACTIVE;
      mYieldedDevice = null;
    }
  }

  /**
   * Reacts to phone call state changes.
   *
   * When the call begins: yieldBluetooth() if bluetooth SCO is on.
   * When the call ends: start the timer to unyieldBluetooth.
   */
  protected synchronized void onPhoneStateChanged(Intent intent) {
    String state  = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

    logD( "state:" + state + " mode: " + mAudioManager.getMode());
    logD( "active device:" + mActiveDevice + " requested device:" + mRequestedDevice );

    boolean startCall = TelephonyManager.EXTRA_STATE_OFFHOOK.equals( state );

    if ( startCall ) {
      // Repeated off-hook broadcasts are ignored while ACTIVE, so the saved device is not
      // overwritten mid-call.
      if (!mYieldState.equals(YieldState.ACTIVE)) {
        if( mListener != null )
          mListener.setSafeMute( true );

        // keep what the device we are waiting to yield to.
        mYieldedDevice = mRequestedDevice;

        // Mute applies on every call start, but SCO is only yielded when enabled, SCO is on and
        // the mode is not already MODE_IN_CALL.
        if( mYieldBluetoothOnPhoneCall &&
            mAudioManager.isBluetoothScoOn() &&
            (mAudioManager.getMode() != AudioManager.MODE_IN_CALL) ) {
            yieldBluetooth();
        }

        mYieldState = YieldState.ACTIVE;
      }
    } else { // disconnect call

      if (mYieldState.equals(YieldState.ACTIVE)) {

        // change the state - this is putting a lock in place that
        // insures that there is not a race during connect/disconnect.
        // unlock in the unyieldBluetooth call to let report a change.
        mYieldState = YieldState.DEACTIVATING;

        // Removing first keeps at most one unyield pending when call-end broadcasts repeat.
        mTimerHandler.removeCallbacks( mYieldRunnable );
        mTimerHandler.postDelayed(mYieldRunnable, 200);
      }
    }
  }

  @Override
  void onCodecTypeChanged(boolean usingWideband) {
	// do nothing
  }

  @Override
  void setRecordingStateOn(boolean bEnabled, int sessionId) {
	// do nothing
  }

  @Override
  void setPlaybackStateOn(boolean bEnabled, int sessionId) {
	// do nothing
  }

  ///////////////////////////////////////////////////////////////////////////
  // Bluetooth Log helper functions
  ///////////////////////////////////////////////////////////////////////////
  protected String logBluetoothAdapter( BluetoothAdapter adapter ) {
    String response = "";

    if ( adapter != null ) {
      int scan_mode  = adapter.getScanMode();
      int headset_connection_state = adapter.getProfileConnectionState( BluetoothProfile.HEADSET );

      response += "name: '" + adapter.getName() + "'" +
                  " address: " + adapter.getAddress() +
                  " headset-connection-state: " + bluetoothAdapterConnectionStateString(headset_connection_state) +
                  " scan-mode: " + bluetoothAdapterScanModeString( scan_mode ) +
                  " enabled: " + adapter.isEnabled() +
                  " discovering: " + adapter.isDiscovering();
    }

    return response;
  }

  /**
   * Per-device connection state is only logged for headset proxies; other profile types pass a
   * null headset.
   */
  protected String logBluetoothProfile( BluetoothProfile profile ) {
    String response = "";

    if ( profile != null ) {
      String type = "<unknown>";

      // use instanceof to find the real profile type
      BluetoothHeadset bluetoothHeadset = null;

      try {
        if( profile instanceof BluetoothA2dp ) {
          type = "BluetoothA2dp";
        } else if( profile instanceof BluetoothHeadset ) {
          type = "BluetoothHeadset";
          bluetoothHeadset = (BluetoothHeadset)profile;
        } else if (profile instanceof BluetoothHealth) {
          type = "BluetoothHealth";
        }
      } catch( Exception e ) {
        // doesn't help anything
      }

      response += "type: " + type;

      List<BluetoothDevice> devices = profile.getConnectedDevices();
      response += " connected-devices: " + devices.size();
      if ( 0 != devices.size() ) {
        for( BluetoothDevice device: devices ) {
          response += " " + logBluetoothDevice(device,bluetoothHeadset ) + ", ";
        }
      }
    }

    return response;
  }

  protected String logBluetoothDevice( BluetoothDevice device, BluetoothHeadset headset ) {
    String response = "";

    if ( device != null ) {

      String connectionState = "";
      if( headset != null ) {
        int nConnectionState = headset.getConnectionState( device );
        connectionState = " connection-state: " + bluetoothAdapterConnectionStateString(nConnectionState);
      }

      response += "name: '" + device.getName() + "'" +
                  " address: " + device.getAddress() +
                  " bond-state: " + device.getBondState() +
                  connectionState;

    }

    return response;
  }

  protected static String bluetoothAdapterStateString( int state ) {
    switch ( state ) {
      case BluetoothAdapter.STATE_OFF:
        return "STATE_OFF";

      case BluetoothAdapter.STATE_TURNING_ON:
        return "STATE_TURNING_ON";

      case BluetoothAdapter.STATE_ON:
        return "STATE_ON";

      case BluetoothAdapter.STATE_TURNING_OFF:
        return "STATE_TURNING_OFF";

      default:
        return "unknown BluetoothAdapter State " + state;
    }
  }

  protected static String bluetoothAdapterScanModeString( int mode ) {
    switch( mode ) {
      case BluetoothAdapter.SCAN_MODE_NONE:
          return "SCAN_MODE_NONE";
      case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
          return "SCAN_MODE_CONNECTABLE";
      case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
          return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
      default:
        return "unknown BluetoothAdapter Scan mode " + mode;
    }
  }

  protected static String bluetoothAdapterConnectionStateString( int state ) {
    switch ( state ) {
      case BluetoothProfile.STATE_DISCONNECTED:
        return "STATE_DISCONNECTED";

      case BluetoothProfile.STATE_CONNECTING:
        return "STATE_CONNECTING";

      case BluetoothProfile.STATE_CONNECTED:
        return "STATE_CONNECTED";

      case BluetoothProfile.STATE_DISCONNECTING:
        return "STATE_DISCONNECTING";

      default:
        return "unknown BluetoothAdapter Connection state " + state;
    }
  }

  protected static String audioManagerScoAudioStateString( int state ) {
    switch ( state ) {
      case AudioManager.SCO_AUDIO_STATE_CONNECTED:
        return "SCO_AUDIO_STATE_CONNECTED";

      case AudioManager.SCO_AUDIO_STATE_CONNECTING:
        return "SCO_AUDIO_STATE_CONNECTING";

      case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
        return "SCO_AUDIO_STATE_DISCONNECTED";

      case AudioManager.SCO_AUDIO_STATE_ERROR:
        return "SCO_AUDIO_STATE_ERROR";

      default:
        return "unknown AudioManager SCO state " + state;
    }
  }

  protected static String telephonyManagerCallStateString( int state ) {
    switch ( state ) {
      case TelephonyManager.CALL_STATE_IDLE:
        return "CALL_STATE_IDLE";

      case TelephonyManager.CALL_STATE_RINGING:
        return "CALL_STATE_RINGING";

      case TelephonyManager.CALL_STATE_OFFHOOK:
        return "CALL_STATE_OFFHOOK";

      default:
        return "unknown TelephonyManager Call state " + state;
    }
  }
}
