/*
 * Wraps one Android AudioRecord capturing mono 16-bit PCM, and each public method takes one
 * ReentrantLock. The expected order is Initialize, Start, repeated Read, Stop, then Uninitialize.
 * When Read finds the recorder not recording, it paces each call to about 10 ms and calls
 * startRecording again after 100 such calls, roughly one second. Any successful read resets that
 * countdown.
 */
package com.jaltatia.clientservices.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

class AudioRecordProxy extends Logger {
	private AudioRecord m_AudioRecord;
	private final ReentrantLock m_Lock;
	/**
	 * This is a fixed 100 idle reads allowed before a restart attempt.
	 */
	private final int m_RestartCount;
	private int m_RestartCounter;
	/**
	 * This is the next pacing deadline in SystemClock.elapsedRealtime milliseconds.
	 */
	private long m_TickTime;
	
	public AudioRecordProxy()
	{
		m_AudioRecord = null;
		m_Lock = new ReentrantLock();
		m_RestartCount = 100;
		m_RestartCounter = 0;
		m_TickTime = 0;
		
		logD("");
	}
	
	private void CounterReset()
	{ 
		m_RestartCounter = m_RestartCount; 
		m_TickTime = SystemClock.elapsedRealtime() + 10;
	}

	private void CounterTick()
	{
		long tick = SystemClock.elapsedRealtime();
		
		// If the deadline is ahead, the call sleeps until it; the deadline then advances 10 ms
		// whether or not a sleep happened. For example, a reset at t=1000 gives a deadline of
		// 1010, and a call at 1003 sleeps 7 ms and moves the deadline to 1020. Interrupts are
		// ignored, and the sleep happens while Read holds m_Lock.
		if (tick < m_TickTime)
		{
			try { Thread.sleep(m_TickTime - tick); } catch (InterruptedException e) { }
		}

		m_TickTime += 10;
		--m_RestartCounter;
		
		// If startRecording throws, the exception reaches Read's catch before CounterReset runs.
		// The counter stays at or below zero, so every later idle read retries.
		if (m_RestartCounter <= 0)
		{
			m_AudioRecord.startRecording();
			
			CounterReset();
		}
	}
	
	public boolean IsInitialized()
	{
		boolean bResult;
		
		m_Lock.lock();
		 bResult = (m_AudioRecord != null) &&
				(m_AudioRecord.getState() == AudioRecord.STATE_INITIALIZED);
		m_Lock.unlock();
		
		return bResult;
	}

	public boolean Initialize(int nDevice, int nSampleRate, int nMinBuffer)
	{
		boolean bResult = false;
		// Uninitialize stops and releases any earlier recorder before the lock is taken here.
		Uninitialize(); // Ensure current instance is released !
		
		try
		{
			m_Lock.lock(); 
			
			logD("Creating new AudioRecord object device:" + nDevice +
					" " + nSampleRate +
					" Hz, mono, 16bit, " +
					nMinBuffer +
					" bytes/buffer");
			
			// nDevice is passed as the audio source, and nMinBuffer as the buffer size in bytes.
			// Only a single attempt is made.
			m_AudioRecord = new AudioRecord(nDevice,
							nSampleRate,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							nMinBuffer);
			
			if(m_AudioRecord != null)
			{
				int nError = m_AudioRecord.getState();
				if(nError != AudioRecord.STATE_INITIALIZED)
				{
					m_AudioRecord.release();
					m_AudioRecord = null;
					
					logE("not initialized (state:" + nError + ") " + nSampleRate + " Hz");
				}
				else
				{
					logD("GME sample rate: " + nSampleRate);
					logD("AudioRecord sample rate: " + m_AudioRecord.getSampleRate());
					bResult = true;
				}
			}
		}
		catch(IllegalStateException e)
		{
			logE("Exception creating AudioRecord: " + e.getMessage());
		}
		finally
		{ 
			m_Lock.unlock();
		}
				
		return bResult;
	}

	public boolean Uninitialize()
	{
		boolean bResult = false;
		// A recording recorder is stopped before release. The result is true only if a recorder
		// existed.
		Stop();

		try
		{	
			m_Lock.lock();

			if(m_AudioRecord != null)
			{
				logD("Releasing AudioRecord object");
				m_AudioRecord.release();
				m_AudioRecord = null;
				bResult = true;
			}
			else
			{
				logE("AudioRecord is not initialized");
			}
		}
		catch(IllegalStateException e)
		{
			logE("Exception destroying AudioRecord: " + e.getMessage());
		}
		finally
		{ 
			m_Lock.unlock();
		}

		return bResult;
	}

	public int GetSessionId()
	{
		int nSessionId = -1;

		// Below Jelly Bean -1 is returned without locking. A null recorder throws
		// NullPointerException, which the catch turns into -1.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				m_Lock.lock();
 
				nSessionId = m_AudioRecord.getAudioSessionId();
			}
			catch(Exception e)
			{
				logE("Exception: " + e.getMessage());
			}
			finally
			{
				m_Lock.unlock();
			}
		}

		return nSessionId;
	}

	public boolean Start()
	{
		boolean bResult = false;

		try
		{
			m_Lock.lock();
			
			if(m_AudioRecord == null)
			{
				logE("AudioRecord is NULL!");
			}
			else
			{
				logD("AudioRecord.startRecording()");
				m_AudioRecord.startRecording();
				
				CounterReset();

				bResult = true;
			}
		}
		catch(IllegalStateException e)
		{
			logE("Exception calling AudioRecord.startRecording(): " + e.getMessage());
		}
		finally
		{ 
			m_Lock.unlock();
		}

		return bResult;
	}

	public int Read(ByteBuffer audioBuffer, int nByteCount)
	{
		int nRead = 0;
		// Position is reset to 0 before reading, outside the lock.
		audioBuffer.rewind();

		try
		{
			m_Lock.lock();

			if(m_AudioRecord == null)
			{
				logE("AudioRecord is NULL!");
			}
			else if (m_AudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			{
				// Negative error codes from read are passed back unchanged.
				nRead = m_AudioRecord.read(audioBuffer, nByteCount);
				
				CounterReset();
			}
			else
			{
				// Not recording: return an empty buffer, pace the calls and
				// periodically restart recording.
				CounterTick();				
			}
		}
		catch(IllegalStateException e)
		{
			logE("Exception calling AudioRecord.read(): " + e.getMessage());
		}
		finally
		{
			m_Lock.unlock();
		}

		return nRead;
	}

	public boolean Stop()
	{
		boolean bResult = false;

		try
		{
			m_Lock.lock();
 
			if(m_AudioRecord == null)
			{
				logE("AudioRecord is NULL!");
			}
			else if(m_AudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
			{
				logE("AudioRecord is not recording!");
			}
			else
			{
				logD("AudioRecord.stop()");
				m_AudioRecord.stop();
			}

			// This is reached for a null recorder too, so the result is false only when an
			// exception was caught.
			bResult = true;
		}
		catch(IllegalStateException e)
		{
			logE("Exception calling AudioRecord.stop(): " + e.getMessage());
		}
		finally
		{ 
			m_Lock.unlock();
		}

		return bResult;
	}
}
