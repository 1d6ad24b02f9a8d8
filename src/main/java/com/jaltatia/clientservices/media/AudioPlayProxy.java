/*
 * Wraps one Android AudioTrack for streamed mono 16-bit PCM playback, and each public method takes
 * one ReentrantLock so calls from different threads see a consistent track. The expected order is
 * Initialize, then Start, then repeated Write and GetPlayPosition, then Stop, then Uninitialize.
 * Initialize first releases any earlier track, so it can be called again to change settings.
 * Failures are logged and reported as false, 0 or -1 rather than thrown.
 */
package com.jaltatia.clientservices.media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("deprecation") 
class AudioPlayProxy extends Logger {
	/**
	 * Null whenever no usable track exists; it is only assigned inside Initialize and Uninitialize
	 * while m_Lock is held.
	 */
	private AudioTrack				m_AudioTrack;
	private final ReentrantLock		m_Lock;

	public AudioPlayProxy() {
		m_AudioTrack = null;
		m_Lock = new ReentrantLock();

		logD("");
	}

	public boolean IsInitialized() {
		boolean bResult;

		m_Lock.lock();
		bResult = (m_AudioTrack != null) &&
				(m_AudioTrack.getState() == AudioTrack.STATE_INITIALIZED);
		m_Lock.unlock();

		return bResult;
	}

	@SuppressWarnings("deprecation") 
	private void CreateAudioTrack(int nDevice, int nSampleRate, int nMinBuffer)
	{
		// From API 21 the track is built with voice-communication attributes and a newly generated
		// session id, and nDevice is not used; on older releases nDevice is passed as the stream
		// type. nMinBuffer is the buffer size in bytes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			logD("Creating new AudioTrack object (>21)");
			m_AudioTrack = new AudioTrack(
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
							.build(),
					new AudioFormat.Builder()
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
							.setSampleRate(nSampleRate)
							.build(),
					nMinBuffer,
					AudioTrack.MODE_STREAM,
					AudioManager.AUDIO_SESSION_ID_GENERATE);
		}
		else
		{
			logD("Creating new AudioTrack object ");
			m_AudioTrack = new AudioTrack(
					nDevice,
					nSampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					nMinBuffer,
					AudioTrack.MODE_STREAM);
		}
	}

	public boolean Initialize(int nDevice, int nSampleRate, int nMinBuffer) {
		boolean bResult = false;
		// Uninitialize takes and releases the lock itself, so it runs before the lock is taken
		// here.
		Uninitialize(); // Ensure current instance is released !

		try {
			m_Lock.lock();
			CreateAudioTrack(nDevice, nSampleRate, nMinBuffer);

			if (m_AudioTrack != null) {
				int nError = m_AudioTrack.getState();
				// A constructed track can still be uninitialized, for example with unsupported
				// parameters. It is released and exactly one more attempt is made with the same
				// arguments.
				if (nError != AudioTrack.STATE_INITIALIZED) {
					logE("not initialized Error=" + nError);

					m_AudioTrack.release();
					m_AudioTrack = null;
					logE("AudioTrack initialization failed. Retry creating AudioTrack...");
					CreateAudioTrack(nDevice, nSampleRate, nMinBuffer);
					if (m_AudioTrack != null) {
						nError = m_AudioTrack.getState();
						if (nError != AudioTrack.STATE_INITIALIZED) {
							logE("Retry - not initialized Error=" + nError);

							m_AudioTrack.release();
							m_AudioTrack = null;
						} else {
							logD("Retry - GME sample rate: " + nSampleRate);
							logD("RetryAudioTrack sample rate: " + m_AudioTrack.getSampleRate());
							bResult = true;
						}
					}
				} else {
					logD("GME sample rate: " + nSampleRate);
					logD("AudioTrack sample rate: " + m_AudioTrack.getSampleRate());
					bResult = true;
				}
			}
		} catch (IllegalStateException e) {
			logE("Exception creating m_AudioTrack: " + e.getMessage());
		} finally {
			m_Lock.unlock();
		}

		return bResult;
	}

	public boolean Uninitialize() {
		boolean bResult = false;
		// Stopping and flushing first means a playing track is halted before release. The result
		// is true only if a track existed.
		Stop();

		try {
			m_Lock.lock();

			if (m_AudioTrack != null) {
				logD("releasing AudioTrack");
				m_AudioTrack.release();
				m_AudioTrack = null;
				bResult = true;
			} else {
				logE("AudioTrack is not initialized");
			}
		} catch (IllegalStateException e) {
			logE("Exception destroying AudioTrack: " + e.getMessage());
		} finally {
			m_Lock.unlock();
		}

		return bResult;
	}

	public int GetSessionId() {
		int nSessionId = -1;

		try {
			m_Lock.lock();
			// With no track this throws NullPointerException, which the broad catch turns into the
			// -1 result.
			nSessionId = m_AudioTrack.getAudioSessionId();
		} catch(Exception e) {
			logE("Exception: " + e.getMessage());
		} finally {
			m_Lock.unlock();
		}

		return nSessionId;
	}

	public boolean Start() {
		boolean bResult = false;

		try {
			m_Lock.lock();

			if(m_AudioTrack == null) {
				logE("AudioTrack is NULL!");
			} else {
				logD("AudioTrack.play()");
				// play() on a track that is not in an initialized state throws
				// IllegalStateException, which makes the result false.
				m_AudioTrack.play();
				bResult = true;
			}
		} catch (IllegalStateException e) {
			logE("Exception calling AudioTrack.play(): " + e.getMessage());
		} finally {
			m_Lock.unlock();
		}

		return bResult;
	}

	public int Write(byte[] audioData, int sizeInBytes) {
		int nWitten = 0;

		try {
			m_Lock.lock();

			if(m_AudioTrack == null) {
				logE("AudioTrack is NULL!");
			} else if (m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				nWitten = m_AudioTrack.write(audioData, 0, sizeInBytes);
			} else {
				logE("AudioTrack is not playing!");
			}
		} catch (IllegalStateException e) {
			logE("Exception calling AudioTrack.write(): " + e.getMessage());
		} finally {
			m_Lock.unlock();
		}

		return nWitten;
	}

	public int GetPlayPosition()
	{
		int nPosition = 0;

		try {
			m_Lock.lock();

			if (m_AudioTrack == null) {
				logE("AudioTrack is NULL!");
			} else if (m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				// The position is counted in frames. For mono 16-bit audio one frame is 2 bytes,
				// so 16000 bytes played reads as 8000.
				nPosition = m_AudioTrack.getPlaybackHeadPosition();
			} else {
				logE("AudioTrack is not playing!");
			}
		} catch (IllegalStateException e) {
			logE("Exception calling AudioTrack.getPlaybackHeadPosition(): " + e.getMessage());
		} finally {
			m_Lock.unlock();
		}

		return nPosition;
	}

	public boolean Stop() {
		boolean bResult = false;

		try {
			m_Lock.lock();

			if(m_AudioTrack == null) {
				logE("AudioTrack is NULL!");
			} else {
				int playState = m_AudioTrack.getPlayState();
				// flush still runs when the track is not playing, so queued data is always
				// discarded. The result is true whenever a track exists.
				if (playState != AudioTrack.PLAYSTATE_PLAYING) {
					logE("AudioTrack is not playing!");
				}
				else {
					logD("AudioTrack.stop()");
					m_AudioTrack.stop();
				}
				logD("AudioTrack.flush()");
				m_AudioTrack.flush();
				bResult = true;
			}
		} catch (IllegalStateException e) {
			logE("Exception calling AudioTrack.stop(): " + e.getMessage());
		} finally {
			m_Lock.unlock();
		}

		return bResult;
	}
}
