/*
 * Bridges a VoIP media engine's native audio object to Android audio routing, audio effects and
 * mute controls. Device queries, routing and recording or playback events go to an
 * AudioDeviceManager. Each change in session, active device or effect mode runs
 * configureAudioAlgorithms. That method picks native or software echo cancellation, gain control
 * and noise suppression from the stored VoIPConfigurationAudio. A read-write lock guards the
 * shared collaborators: public calls take the read side and shutdown takes the write side. Mute
 * flags are guarded separately by the object's monitor.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;
import android.os.Build;

import com.jaltatia.clientservices.media.gui.NativeObject;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class AndroidAudioInterface extends NativeObject implements AudioInterface, AudioDeviceManagerListener, AudioStateListener
{

	/**
	 * Built once when the class loads, from the Build fields, and logged again by LogInfo each
	 * time a session id is set.
	 */
	static final String mSoftwareInfo = "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE + ", Brand: " + Build.BRAND + ", Device: " + Build.DEVICE + ", Id: " + Build.ID;
	static final String mHardwareInfo = "Hardware: " + Build.HARDWARE + ", Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT;
    static final String mModel = " Build.MODEL: '" + Build.MODEL + "'";

	private Context mContext = null;
	private long mNativeMediaEngine = 0;
	private VoIPConfigurationAudio mConfig = null;
	/**
	 * -1 means no active VoIP session; isActiveVoIPSession tests exactly this value, and
	 * configureAudioAlgorithms stops the native effects while it holds.
	 */
	private int mSessionId = -1;
	private AudioEffectNative mAudioEffectNative = null; 
	private AudioEffectSoftware mAudioEffectSoftware = null;
	private AudioDeviceManager mAudioDeviceManager = null;
	private AndroidMediaDriver mDriver = null;
	private Logger mLogger = null;
	/**
	 * Three independent mute requests combined on each change: audio mute is mAppMute ||
	 * mSafeMute, speaker mute is mSpeakerMute || mSafeMute. All three are read and written only
	 * inside synchronized methods, not under mRWLock.
	 */
	private boolean mAppMute = false;
	private boolean mSafeMute = false;
	private boolean mSpeakerMute = false;
	private ReentrantReadWriteLock mRWLock = null;

    /**
     * Static, so each summary is built on the first LogInfo call and then reused by every instance
     * for the life of the process.
     */
    private static String mHardwareBlackList = null;
	private static String mSoftwareBlackList = null;

	/**
	 * The native object has to exist before AudioEffectSoftware is built, since both use the same
	 * engine handle. The device manager is built last, because it receives this object as its
	 * listener.
	 */
	AndroidAudioInterface(Context context, long nativeMediaEngine, AndroidMediaDriver driver, VoIPConfigurationAudio config)
	{
		mLogger = new Logger();

		mLogger.logI(mModel);
		mContext = context;
		mNativeMediaEngine = nativeMediaEngine;
		mDriver = driver;
		mConfig = config;
		createNativeObject(mNativeMediaEngine);
		mAudioEffectNative = new AudioEffectNative(); 
		mAudioEffectSoftware = new AudioEffectSoftware(mNativeMediaEngine);
		// Made before the driver and the device manager are handed this object: from then on they
		// may call back into it, and every callback takes this lock.
		mRWLock = new ReentrantReadWriteLock();
		// Registers for recording and playback events (onStartRecording, onStopPlayback and the
		// rest). shutdown clears this registration again.
		mDriver.setStatusListener(this);
		// Picks the device manager implementation from a platform check. Both get the same context
		// and this object as listener, so the rest of the class uses them only through
		// AudioDeviceManager.
		if(WebRtcAudioUtils.IsVantagePlatform()){	
			mAudioDeviceManager = new VantageDeviceManager(mContext, this);
		}else{
			mAudioDeviceManager = new AndroidDeviceManager(mContext, this);
		}
	}

	/**
	 * Queries the three platform effect blacklists once and caches the result in a static string.
	 * For example, with only echo cancellation blacklisted it reads "Is HW Blacklisted?  AEC:YES,
	 * AGC:NO, NS:NO".
	 */
	private String GetHardwareBlacklist()
	{
		if (mHardwareBlackList == null) {
			mHardwareBlackList = "Is HW Blacklisted?  AEC:";
			mHardwareBlackList += WebRtcAudioEffects.isAcousticEchoCancelerBlacklisted() ? "YES" : "NO";
			mHardwareBlackList += ", AGC:";
			mHardwareBlackList += WebRtcAudioEffects.isAutomaticGainControlBlacklisted() ? "YES" : "NO";
			mHardwareBlackList += ", NS:";
			mHardwareBlackList += WebRtcAudioEffects.isNoiseSuppressorBlacklisted() ? "YES" : "NO";
		}

		return mHardwareBlackList;
	}

	/**
	 * Same format as the hardware summary, but the answers come from the software effect object.
	 * The caller has to make sure mAudioEffectSoftware is non-null, because the cache is only
	 * filled on the first call.
	 */
	private String GetSoftwareBlacklist()
	{
		if (mSoftwareBlackList == null) {
			mSoftwareBlackList = "Is SW Blacklisted?  AEC:";
			mSoftwareBlackList += mAudioEffectSoftware.isBlackListedForEchoCancellation() ? "YES" : "NO";
			mSoftwareBlackList += ", AGC:";
			mSoftwareBlackList += mAudioEffectSoftware.isBlackListedForAutomaticGainControl() ? "YES" : "NO";
			mSoftwareBlackList += ", NS:";
			mSoftwareBlackList += mAudioEffectSoftware.isBlackListedForNoiseSuppression() ? "YES" : "NO";
		}

		return mSoftwareBlackList;
	}

	/**
	 * Releases collaborators in a set order: device manager, native effects, software effects,
	 * driver listener, context, and finally the native object itself. Each field is nulled, so
	 * later calls log "is null" and return null or false instead of touching released objects. If
	 * a step throws, the remaining steps are skipped and only the message is logged.
	 */
	void shutdown()
	{
		// The write lock waits until every reader has left. A thread that already holds the read
		// lock must not call this, because ReentrantReadWriteLock never upgrades a read hold to a
		// write hold, and that thread would block forever.
		mRWLock.writeLock().lock();
		mLogger.logI("");

		try
		{
			if(mAudioDeviceManager != null)
			{
					mAudioDeviceManager.shutdown();
					mAudioDeviceManager = null;
			}

			if(mAudioEffectNative != null)
			{
				mAudioEffectNative.shutdown();
				mAudioEffectNative = null;
			}
			
			if(mAudioEffectSoftware != null)
			{
				mAudioEffectSoftware.shutdown();
				mAudioEffectSoftware = null;
			}		
			
			if(mDriver != null)
			{
				mDriver.setStatusListener(null);
				mDriver = null;
			}
			
			mContext = null;
			
			// Runs last, after every Java collaborator that could still call into the native side
			// has been shut down.
			destroy(); // NativeObject.destroy()
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.writeLock().unlock();
		}
	}

	/**
	 * Records the session, forwards it to the native effects, logs device details and then
	 * reconfigures every effect. Passing -1 ends the session, which makes configureAudioAlgorithms
	 * stop the native effects instead of applying them.
	 */
	void setAudioSessionId(int sessionId)
	{
		mRWLock.readLock().lock();

		try
		{
			mLogger.logD(": " + sessionId);
			mSessionId = sessionId;
			if (mAudioEffectNative != null) {
				mAudioEffectNative.setAudioSessionId(sessionId);
			} else {
				mLogger.logE("mAudioEffectNative is null");
			}
            // Because LogInfo runs here, the device and blacklist summary is written at the start
            // and at the end of each recording session.
            LogInfo();
			configureAudioAlgorithms();
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
	}

	public VoIPConfigurationAudio getVoIPConfigurationAudio()
	{
		mLogger.logD("= " + mConfig);
		return mConfig;
	}
	
	@Override
	public void registerRecordPlayStatusListener(AudioRecordPlayStatusListener listener)
	{
		// Android specific implementation does nothing
		mLogger.logD("**does nothing**");
	}

	private void LogInfo()
	{
		mLogger.logI(mSoftwareInfo);
		mLogger.logI(mHardwareInfo);
		mLogger.logI(GetHardwareBlacklist());

		if (mAudioEffectSoftware != null)
		{
			mLogger.logI(GetSoftwareBlacklist());
		}
	}

	/**
	 * Like the other delegating methods below, this holds the read lock for the call. If the
	 * manager is gone or throws, it logs and returns the initial value: null here, false for the
	 * boolean methods.
	 */
	@Override
	public List<AudioDevice> getDevices()
	{
		mRWLock.readLock().lock();
		List<AudioDevice> deviceList = null;
		
		try
		{
			if(mAudioDeviceManager != null)
			{
				deviceList = mAudioDeviceManager.getDevices();
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
		
		return(deviceList);
	}
	
	@Override
	public AudioDevice getActiveDevice()
	{
		mRWLock.readLock().lock();
		AudioDevice activeAudioDevice = null;
		
		try
		{
			if(mAudioDeviceManager != null)
			{
				activeAudioDevice = mAudioDeviceManager.getActiveDevice();
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
		
		return(activeAudioDevice);
	}

	@Override
	public AudioDevice getUserRequestedDevice()
	{
		mRWLock.readLock().lock();
		AudioDevice requestedAudioDevice = null;
		
		try
		{
			if(mAudioDeviceManager != null)
			{
				requestedAudioDevice = mAudioDeviceManager.getUserRequestedDevice();
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
		
		return(requestedAudioDevice);
	}

	@Override
	public boolean setUserRequestedDevice(AudioDevice newDevice)
	{
		mRWLock.readLock().lock();
		boolean result = false;

		try
		{
			if(mAudioDeviceManager != null)
			{
				result = mAudioDeviceManager.setUserRequestedDevice(newDevice);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
		
		return(result);
	}

	@Override
	public void addAudioDeviceListener(AudioDeviceListener listener)
	{
		mRWLock.readLock().lock();
		
		try
		{
			if(mAudioDeviceManager != null)
			{
				mAudioDeviceManager.addAudioDeviceListener(listener);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
	}

	@Override
	public void removeAudioDeviceListener(AudioDeviceListener listener)
	{
		mRWLock.readLock().lock();

		try
		{
			if(mAudioDeviceManager != null)
			{
				mAudioDeviceManager.removeAudioDeviceListener(listener);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
	}

	/**
	 * Called by the device manager after a route change, so the effect choice (for example,
	 * everything off on a Bluetooth headset) follows the new device.
	 */
	@Override
	public void onActiveDeviceChanged(AudioDevice newDevice)
	{
		configureAudioAlgorithms();
	}

	/**
	 * Safe mute silences both directions. Playback is muted on the driver using the speaker flag
	 * as well: with mSpeakerMute true, setSafeMute(false) still keeps playback muted. When mDriver
	 * is null the flag is left unchanged.
	 */
	@Override
	synchronized public void setSafeMute(boolean muted)
	{
		boolean playbackMute = muted || mSpeakerMute;

		if(mDriver != null)
		{
			mSafeMute = muted;
			mDriver.setPlaybackMute(playbackMute);
			updateAudioMute();
		}
		else
		{
			mLogger.logE("mDriver is null");
		}
	}

	/**
	 * Callers already hold the monitor. Example: mute(true) followed by setSafeMute(true) and
	 * setSafeMute(false) leaves audio muted, because mAppMute is still true.
	 */
	synchronized private void updateAudioMute()
	{
		setAudioMute(mAppMute || mSafeMute);
	}
	
	@Override
	public void setMode(AudioMode mode)
	{
		mRWLock.readLock().lock();
		
		try
		{
			if(mAudioDeviceManager != null)
			{
				mAudioDeviceManager.setMode(mode);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
	}
	
	@Override
	public AudioMode getMode()
	{
		mRWLock.readLock().lock();
		AudioMode audioMode = null; 
		
		try
		{
			if(mAudioDeviceManager != null)
			{
				audioMode = mAudioDeviceManager.getMode();
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
		
		return(audioMode);
	}

	@Override
	public boolean yieldBluetooth()
	{
		mRWLock.readLock().lock();
		boolean result = false; 

		try
		{
			if(mAudioDeviceManager != null)
			{
				result = mAudioDeviceManager.yieldBluetooth();
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally
		{
			mRWLock.readLock().unlock();
		}

		return(result);
	}

	@Override
	public boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall)
	{
		mRWLock.readLock().lock();
		boolean result = false;

		try
		{
			if(mAudioDeviceManager != null)
			{
				result = mAudioDeviceManager.setYieldBluetoothOnPhoneCall(yieldBluetoothOnPhoneCall);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally
		{
			mRWLock.readLock().unlock();
		}

		return(result);
	}

	@Override
	public boolean isYieldBluetoothOnPhoneCall()
	{
		mRWLock.readLock().lock();
		boolean result = false;

		try
		{
			if(mAudioDeviceManager != null)
			{
				result = mAudioDeviceManager.isYieldBluetoothOnPhoneCall();
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally
		{
			mRWLock.readLock().unlock();
		}


		return(result);
	}
	
	/**
	 * Sets only the application mute flag; the native mute state is recomputed from it and from
	 * the safe-mute flag.
	 */
	@Override
	synchronized public boolean mute(boolean state)
	{
		boolean result;
		mLogger.logI(": " + state);

		mAppMute = state;
		updateAudioMute();
		result = true;		// Not sure how this should actually be computed.
		
		return (result);
	}
	
	@Override
	synchronized public boolean isMuted()
	{
		mLogger.logD("= " + mAppMute);
		return(mAppMute);
	}
	
	@Override
	synchronized public boolean muteSpeaker(boolean state)
	{
		boolean result;
		mLogger.logI(": " + state);

		mSpeakerMute = state;
		// Passes the combined value, so a speaker unmute has no effect while safe mute is on.
		// setSafeMute does not call this native setter; it mutes playback through the driver.
		setSpeakerMute(state || mSafeMute);
		result = true;		// Not sure how this should actually be computed.
		
		return(result);
	}

	@Override
	synchronized public boolean isSpeakerMuted()
	{
		mLogger.logD("= " + mSpeakerMute);
		return(mSpeakerMute);
	}
	
	@SuppressWarnings("unused")
	// Called from native code when the codec type changes
	private void onCodecTypeChanged(boolean wideband)
	{
		mRWLock.readLock().lock();
		
		try
		{
			if(mAudioDeviceManager != null)
			{
				mAudioDeviceManager.onCodecTypeChanged(wideband);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
	}
	
	/**
	 * Each call builds a new player on the shared native engine handle, using the tone file path
	 * from the configuration.
	 */
	@Override
	public AudioFilePlayer createAudioFilePlayer(Context context, AudioFilePlayerListener audioFilePlayerListener)
	{
		return (new AudioFilePlayerImpl(context, mNativeMediaEngine, audioFilePlayerListener, mConfig.getToneFilePath()));
	}
	
	/**
	 * This setter and the three after it write to the configuration and reconfigure only when the
	 * mode actually changes. An unchanged mode returns true without touching the effects.
	 */
	@Override
	public boolean setEchoCancellationMode(EchoCancellationMode mode)
	{
		boolean result = true;

		if (mode != mConfig.getEchoCancellationMode()) {
			mConfig.setEchoCancellationMode(mode);
			result = configureAudioAlgorithms();
		}
		return (result);
	}

	@Override
	public EchoCancellationMode getEchoCancellationMode()
	{
		return (mConfig.getEchoCancellationMode());
	}

	@Override
	public boolean setEchoCancellationMobileMode(EchoCancellationMobileMode mode)
	{
		boolean result = true;

		if (mode != mConfig.getEchoCancellationMobileMode()) {
			mConfig.setEchoCancellationMobileMode(mode);
			result = configureAudioAlgorithms();
		}
		return (result);
	}

	@Override
	public EchoCancellationMobileMode getEchoCancellationMobileMode()
	{
		return (mConfig.getEchoCancellationMobileMode());
	}

	@Override
	public boolean setNoiseSuppressionMode(NoiseSuppressionMode mode)
	{
		boolean result = true;

		if (mode != mConfig.getTransmitNoiseSuppressionMode()) {
			mConfig.setTransmitNoiseSuppressionMode(mode);
			result = configureAudioAlgorithms();
		}
		return (result);
	}

	@Override
	public NoiseSuppressionMode getNoiseSuppressionMode()
	{
		return (mConfig.getTransmitNoiseSuppressionMode());
	}

	@Override
	public boolean setAutomaticGainControlMode(AutomaticGainControlMode mode)
	{
		boolean result = true;

		if (mode != mConfig.getTransmitAutomaticGainControlMode()) {
			mConfig.setTransmitAutomaticGainControlMode(mode);
			result = configureAudioAlgorithms();
		}
		return (result);
	}

	@Override
	public AutomaticGainControlMode getAutomaticGainControlMode()
	{
		return (mConfig.getTransmitAutomaticGainControlMode());
	}

	/**
	 * Only stores the values. Software gain control receives them the next time
	 * applySoftwareAutomaticGainControl runs with a mode other than OFF, for example after a
	 * session starts or the device changes.
	 */
	@Override
	public boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration config)
	{
		mLogger.logI(": limiterEnable:" + config.isLimiterEnabled() + " targetLeveldBOv:" +
					 config.getTargetLeveldBOv() + " digitalCompressionGaindB:" +
					 config.getDigitalCompressionGaindB());
		
		mConfig.setAutomaticGainControlConfiguration(config);
		return (true);
	}

	@Override
	public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration()
	{
		AutomaticGainControlConfiguration result = mConfig.getAutomaticGainControlConfiguration();
		
		mLogger.logD("= limiterEnable:" + result.isLimiterEnabled() + " targetLeveldBOv:" +
					 result.getTargetLeveldBOv() + " digitalCompressionGaindB:" +
					 result.getDigitalCompressionGaindB());
		
		return (result);
	}

	/**
	 * A compacted phrase to determine if there exists an active VoIP audio session.
	 *
	 * @return true when an active VoIP audio session is present, otherwise false.
	 */
	private boolean isActiveVoIPSession()
	{
		boolean bResult = mSessionId != -1;
		mLogger.logD("= " + bResult);
		return bResult;
	}

	/**
	 * Entry point for every effect change. It always returns true, so the mode setters report true
	 * whether or not an effect started. Nested calls such as getActiveDevice take the read lock
	 * again on the same thread, which ReentrantReadWriteLock allows.
	 */
	private boolean configureAudioAlgorithms()
	{
		mRWLock.readLock().lock();
		try
		{
			// Effects are applied only while a session id is set, since the native effects are
			// bound to that session.
			if (isActiveVoIPSession()) {

				mLogger.logI("apply settings to device " + getActiveDevice());

				// Order is echo cancellation, then gain control, then noise suppression. An
				// exception in one step lands in the catch below and skips the steps after it.
				if (mAudioEffectNative != null && mAudioEffectSoftware != null)
				{
					applyEchoCancellation();
					applyAutomaticGainControl();
					applyNoiseSuppression();
				} else {
					mLogger.logE(" effect is null: mAudioEffectNative=" + mAudioEffectNative +
								 " mAudioEffectSoftware=" + mAudioEffectSoftware);
				}
			} else {

				// Outside a session only the native effects are stopped; the software effect modes
				// are left as they were.
				mLogger.logD("stop");
				if(mAudioEffectNative != null)
				{
					mAudioEffectNative.stop();
				}
				else
				{
					mLogger.logE("mAudioEffectNative is null");
				}
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally
 		{
			
			mRWLock.readLock().unlock();
		}
		
		return(true);
	}
	
	/**
	 * Used only as a log label in getDefaultAudioAlgorithm: all three effects follow the same
	 * default rule.
	 */
	private enum AudioEffect
	{
		AUTOMATIC_GAIN_CONTROL,
		ECHO_CANCELLATION,
		NOISE_SUPPRESSION;
	}
	
	/**
	 * OFF disables both implementations, SOFTWARE uses the engine's own processing, and ANDROID
	 * uses the platform effect on the session.
	 */
	private enum AudioAlgorithm
	{
		OFF,
		SOFTWARE,
		ANDROID;
	}

	/**
	 * Resolves a DEFAULT mode. A Bluetooth headset as active device turns the effect off.
	 * Otherwise the platform effect is used if the native effects object reports support, and the
	 * software effect if not. An exception from the device lookup ends up in
	 * configureAudioAlgorithms' catch.
	 */
	private AudioAlgorithm getDefaultAudioAlgorithm(AudioEffect audioEffect)
	{
		mLogger.logI("= " + audioEffect.name());
		
		String reason;
		AudioAlgorithm audioAlgorithm;

		if (getActiveDevice().getType() == AudioDevice.Type.BLUETOOTH_HEADSET) {
			reason = "bluetooth connected";
			audioAlgorithm = AudioAlgorithm.OFF;
		}
		else if(mAudioEffectNative.deviceSupportsAudioEffects())
		{
			reason = ">= Jelly Bean";
			audioAlgorithm = AudioAlgorithm.ANDROID;
		}
		else
		{
			reason = "default";
			audioAlgorithm = AudioAlgorithm.SOFTWARE;
		}

		mLogger.logI("(" + audioEffect + ") = " + audioAlgorithm + " (" + reason + ")");
		
		return(audioAlgorithm);
	}

	/**
	 * Every branch leaves at most one gain control running. Whenever the native one is stopped or
	 * fails to start, the software mode is set accordingly.
	 */
	private void applyAutomaticGainControl()
	{
		AutomaticGainControlMode mode = getAutomaticGainControlMode();

		mLogger.logI(": " + mode);
		
		if(mode.equals(AutomaticGainControlMode.OFF))
		{
			mAudioEffectNative.stopAutomaticGainControl();
			applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
		}
		else if(mode.equals(AutomaticGainControlMode.DEFAULT))
		{
			AudioAlgorithm audioAlgorithm = getDefaultAudioAlgorithm(AudioEffect.AUTOMATIC_GAIN_CONTROL);
			mLogger.logD("default: " + audioAlgorithm);

			// When the ANDROID choice fails to start the platform effect, control falls to the
			// final else. So a failed start degrades to software DEFAULT, the same as a SOFTWARE
			// choice.
			if(audioAlgorithm.equals(AudioAlgorithm.OFF))
			{
				mAudioEffectNative.stopAutomaticGainControl();
				applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
			}
			else if(audioAlgorithm.equals(AudioAlgorithm.ANDROID) && 
					mAudioEffectNative.startAutomaticGainControl())
			{
				applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
			}
			else
			{
				mAudioEffectNative.stopAutomaticGainControl();
				applySoftwareAutomaticGainControl(AutomaticGainControlMode.DEFAULT);
			}
		}
		else if(mode.equals(AutomaticGainControlMode.NATIVE))
		{			
			// NATIVE is a request, not a guarantee: if the platform effect cannot start, software
			// gain control at DEFAULT takes over.
			if (mAudioEffectNative.startAutomaticGainControl()) {

				applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
			} else {

				mAudioEffectNative.stopAutomaticGainControl();
				applySoftwareAutomaticGainControl(AutomaticGainControlMode.DEFAULT);
			}
		}
		else
		{
			// Any other mode is a software-only mode and is passed through unchanged.
			mAudioEffectNative.stopAutomaticGainControl();
			applySoftwareAutomaticGainControl(mode);
		}
	}
	
	/**
	 * The stored gain configuration is pushed only when the software object accepts the mode and
	 * the mode is not OFF. Turning gain control off therefore leaves the last configuration in the
	 * software object.
	 */
	private void applySoftwareAutomaticGainControl(AutomaticGainControlMode mode)
	{
		mLogger.logI(": " + mode);
		
		if (null != mAudioEffectSoftware){
			if(mAudioEffectSoftware.setAutomaticGainControlMode(mode) &&
			   !mode.equals(AutomaticGainControlMode.OFF))
			{
				mAudioEffectSoftware.setAutomaticGainControlConfiguration(getAutomaticGainControlConfiguration());
			}		
		} else {
			mLogger.logE("mAudioEffectSoftware is null");
		}
	}
	
	/**
	 * Follows the same OFF, DEFAULT, NATIVE and pass-through pattern as gain control. On the
	 * software path, the mode-dependent sub-mode is then chosen in applySoftwareEchoCancellation.
	 */
	private void applyEchoCancellation()
	{
		EchoCancellationMode mode = getEchoCancellationMode();

		mLogger.logI(": " + mode);
		
		if(mode.equals(EchoCancellationMode.OFF))
		{
			mAudioEffectNative.stopEchoCancellation();
			applySoftwareEchoCancellation(EchoCancellationMode.OFF);
		}
		else if(mode.equals(EchoCancellationMode.DEFAULT))
		{
			AudioAlgorithm audioAlgorithm = getDefaultAudioAlgorithm(AudioEffect.ECHO_CANCELLATION);
			
			mLogger.logD("default = " + audioAlgorithm);
					
			if(audioAlgorithm.equals(AudioAlgorithm.OFF))
			{
				mAudioEffectNative.stopEchoCancellation();
				applySoftwareEchoCancellation(EchoCancellationMode.OFF);
			}
			else if(audioAlgorithm.equals(AudioAlgorithm.ANDROID))
			{
				// A successful platform start sets the software mode to OFF directly. No mobile
				// sub-mode is set, since that applies only to MOBILE and DEFAULT.
				if(mAudioEffectNative.startEchoCancellation())
				{
					mAudioEffectSoftware.setEchoCancellationMode(EchoCancellationMode.OFF);
				}
				else
				{
					mAudioEffectNative.stopEchoCancellation();					
					applySoftwareEchoCancellation(EchoCancellationMode.DEFAULT);
				}
			}
			else
			{
				mAudioEffectNative.stopEchoCancellation();					
				applySoftwareEchoCancellation(EchoCancellationMode.DEFAULT);
			}
		}
		else if(mode.equals(EchoCancellationMode.NATIVE))
		{
			if (mAudioEffectNative.startEchoCancellation()) {

				applySoftwareEchoCancellation(EchoCancellationMode.OFF);
			} else {

				mAudioEffectNative.stopEchoCancellation();
				applySoftwareEchoCancellation(EchoCancellationMode.DEFAULT);
			}
		}
		else
		{
			mAudioEffectNative.stopEchoCancellation();
			applySoftwareEchoCancellation(mode);
		}
	}

	/**
	 * Has no null check of its own; it relies on configureAudioAlgorithms having checked
	 * mAudioEffectSoftware.
	 */
	private void applySoftwareEchoCancellation(EchoCancellationMode mode)
	{
		mLogger.logI(": " + mode);
		
		// The sub-mode follows the active route: the built-in speaker gives SPEAKERPHONE, any
		// other non-Bluetooth device gives QUIET_EARPIECE_OR_HEADSET, and a Bluetooth headset
		// gives DEFAULT. Each getActiveDevice call takes the read lock again on this thread.
		if(mAudioEffectSoftware.setEchoCancellationMode(mode) &&	    		   
		   (mode.equals(EchoCancellationMode.MOBILE) || mode.equals(EchoCancellationMode.DEFAULT)))
		{
			//Determine whether the user has requested the speakerphone or the earpiece, and configure algorithm accordingly.
			if (getActiveDevice().equals(AudioDevice.speaker)) {
				// Desired when the hands-free / speaker is used
				mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.SPEAKERPHONE);
			} else if (getActiveDevice().getType() != AudioDevice.Type.BLUETOOTH_HEADSET) {
				// Desired when the earpiece is used (wired headset / OEM speakerphone)
				mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.QUIET_EARPIECE_OR_HEADSET);
			} else {
				mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.DEFAULT);
			}
		}
	}
	
	/**
	 * Same decision pattern as the other two effects. The software side is set directly, because
	 * noise suppression has no extra configuration to push.
	 */
	private void applyNoiseSuppression()
	{
		NoiseSuppressionMode mode = getNoiseSuppressionMode();

		mLogger.logI(": " + mode);
		
		if(mode.equals(NoiseSuppressionMode.OFF))
		{
			mAudioEffectNative.stopNoiseSuppression();
			mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
		}
		else if(mode.equals(NoiseSuppressionMode.DEFAULT))
		{
			AudioAlgorithm audioAlgorithm = getDefaultAudioAlgorithm(AudioEffect.NOISE_SUPPRESSION);
			mLogger.logD("default = " + audioAlgorithm);
					
			if(audioAlgorithm.equals(AudioAlgorithm.OFF))
			{
				mAudioEffectNative.stopNoiseSuppression();
				mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
			}
			else if(audioAlgorithm.equals(AudioAlgorithm.ANDROID))
			{
				if(mAudioEffectNative.startNoiseSuppression())
				{
					mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
				}
				else
				{
					mAudioEffectNative.stopNoiseSuppression();					
					mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.DEFAULT);
				}				
			}
			else
			{
				mAudioEffectNative.stopNoiseSuppression();					
				mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.DEFAULT);				
			}
		}
		else if(mode.equals(NoiseSuppressionMode.NATIVE))
		{
			if(mAudioEffectNative.startNoiseSuppression())
			{
				mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
			}
			else
			{
				mAudioEffectNative.stopNoiseSuppression();					
				mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.DEFAULT);				
			}
		}
		else
		{
			mAudioEffectNative.stopNoiseSuppression();	
			mAudioEffectSoftware.setNoiseSuppressionMode(mode);
		}
	}
	
	@Override
	public void onInitRecording()
	{
		// Nothing to do here.
	}

	/**
	 * The session id is stored and effects are configured before the device manager learns that
	 * recording is on, so effects are bound to the new session first.
	 */
	@Override
	public void onStartRecording(int audioSessionId)
	{
		mRWLock.readLock().lock();

		try
		{
			setAudioSessionId(audioSessionId);

			if(mAudioDeviceManager != null)
			{
				mAudioDeviceManager.setRecordingStateOn(true, audioSessionId);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
	}

	/**
	 * The reverse order of onStartRecording: the device manager is told first, then the session is
	 * cleared, which stops the native effects.
	 */
	@Override
	public void onStopRecording(int audioSessionId)
	{
		mRWLock.readLock().lock();

		try
		{
			if(mAudioDeviceManager != null)
			{
				mAudioDeviceManager.setRecordingStateOn(false, audioSessionId);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
			setAudioSessionId(-1);
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
	}


	@Override
	public void onInitPlayback() {
		// Nothing to do here.
	}

	/**
	 * Playback events only update the device manager's state; they do not change the session or
	 * reconfigure effects.
	 */
	@Override
	public void onStartPlayback(int sessionId)
	{
		mRWLock.readLock().lock();

		try
		{
			if(mAudioDeviceManager != null)
			{
				mAudioDeviceManager.setPlaybackStateOn(true, sessionId);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
		
	}

	@Override
	public void onStopPlayback(int sessionId)
	{
		mRWLock.readLock().lock();

		try
		{
			if(mAudioDeviceManager != null)
			{
				mAudioDeviceManager.setPlaybackStateOn(false, sessionId);
			}
			else
			{
				mLogger.logE("mAudioDeviceManager is null");
			}
		}
		catch(Exception e)
		{
			mLogger.logE("Exception: " + e.getMessage());
		}
		finally 
		{
			mRWLock.readLock().unlock();
		}
		
	}
	
    /**
     * Binds the native side of this object to the engine handle. destroy in shutdown releases it.
     */
    private native void createNativeObject(long nativeMediaEngine);

	/**
	 * Together with the other native methods below, this acts on the native object created in the
	 * constructor. Calls after shutdown go through no null check here.
	 */
	private native boolean getAudioMute();
	
	private native boolean getSpeakerMute();
	
	private native void setAudioMute(boolean mute);
	
	private native void setSpeakerMute(boolean mute);

	@Override
    public native boolean setDscp(int dscp);
}
