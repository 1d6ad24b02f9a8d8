package com.jaltatia.clientservices.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.AsyncTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Moves 16-bit mono PCM between the native media engine and the playback and record proxies.
 * Recording state is guarded by _recLock and playback state by _playLock. Listener calls mostly
 * use a copy of _callback taken under the lock and are made after it is released.
 */
public class AndroidMediaDriver extends Logger
{
    /** native reference */
    private long          mNativeStorage = 0;
    /** audio state listener */
    private AudioStateListener _callback = null;
    /** playback buffer size in bytes */
    private final int     _playbackBufferSize = 320;

    /** android playback API */
    private AudioPlayProxy  _audioPlay = new AudioPlayProxy();

    /** android recording API */
    private AudioRecordProxy  _audioRecord  = new AudioRecordProxy();

    private int _defaultAudioStream = android.media.AudioManager.STREAM_VOICE_CALL;
    private int _defaultAudioSource = android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    // playback and recording locks
    private final ReentrantLock _playLock = new ReentrantLock();
    private final ReentrantLock _recLock = new ReentrantLock();

    private boolean _doPlayInit = true;
    private boolean _doRecInit = true;
    private boolean _isRecording = false;
    private boolean _isPlaying = false;
    private int     _bufferedRecSamples = 0;
    private int     _bufferedPlaySamples = 0;
    private int     _playPosition = 0;
    private boolean _playbackMute = false;
    /**
     * Both buffers are direct so native code can reach their memory. 3 * 320 = 960 bytes: 10 ms of
     * 16-bit mono at 48 kHz (48000 * 2 * 10 / 1000), or 30 ms at 16 kHz.
     */
    private ByteBuffer _playBuffer = ByteBuffer.allocateDirect(3*_playbackBufferSize);
    private ByteBuffer _recBuffer = ByteBuffer.allocateDirect(3*_playbackBufferSize);
    /**
     * Heap copy of one playback chunk. PlayAudio fills all 960 bytes, from _playBuffer or with
     * zeros, then writes only the requested count.
     */
    private byte[] _tempBufPlay = new byte[3*_playbackBufferSize];

    public void setStatusListener( AudioStateListener callback)
    {
        logD(" : callback:"+(callback==null?"<null>":"<non-null>"));
        _callback = callback;
    }

    public void setDefaultAudioStreamType( int eAudioStream)
    {
        logD(" : "+eAudioStream);
        // Only InitPlayback reads this, so the new stream type applies from the next playback
        // session.
        _defaultAudioStream = eAudioStream;
    }

    /**
     * Changes the default recording source ID
     * used by the audio recording unit for voice audio recording
     * @param nAudioSource a number that indicates the audio source from where the audio samples will be recorded. Such number must be number like any MediaRecorder.AudioSource
     * value listed at this web: http://developer.android.com/reference/android/media/MediaRecorder.AudioSource.html
     */
    public void setDefaultAudioSource( int nAudioSource )
    {        
        logD("Change recording audio source from '" + _defaultAudioSource + "' to '" + nAudioSource + "'");
        // Only InitRecording reads this, so the new source applies from the next recording
        // session.
        _defaultAudioSource = nAudioSource;
    }
        
    public void setPlaybackMute(boolean bMuted)
    {
        // PlayAudio reads this on every call, so muting applies from the next chunk written.
        _playbackMute = bMuted;
    }

    public boolean getPlaybackMute()
    {
        return _playbackMute;
    }

    private int InitRecording(int nSampleRate)
    {
        logD("");

        int  iResult      = -1;
        int  nBufSize;
        int  nDeviceId;
        int  nPeriod      = 10; // 10 ms
        int  nBufferSize;

        // Bytes in one 10 ms period of 16-bit mono. 16000 Hz gives 16000 * 2 * 10 / 1000 = 320,
        // and 48000 Hz gives 960. This is also RecordTask's read size and the value returned on
        // success.
        nBufSize = nSampleRate * 2 * nPeriod / 1000;

        // Get vars of recording
        _recLock.lock();
        // The listener and source are copied under _recLock so the listener is invoked without
        // holding the lock.
        AudioStateListener callback = _callback;
        nDeviceId = _defaultAudioSource;
        _bufferedRecSamples = nBufSize;
        _recLock.unlock();

        if (null != callback)
        {
            logD("callback.onInitRecording()");
            // A listener exception is logged and swallowed so initialization continues.
            try
            {
                callback.onInitRecording();
            }
            catch( Exception e )
            {
                String msg = e.getMessage();
                logE("Exception: " + msg);
            }
        }

        nBufferSize = AudioRecord.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The recorder gets twice the platform minimum buffer.
        int nActualBufferSize = nBufferSize*2;
        logD("min buf size: "+nBufferSize );
        logD("safe buf size: "+nActualBufferSize);
        logD("rough delay: "+nBufSize);

        // Instantiate recording engine
        if (_audioRecord.Initialize(nDeviceId, nSampleRate,	nActualBufferSize))
        {
            // Everything went well
            iResult = nBufSize;
            logD("_audioRecord.Initialize = "+iResult);
        }
        else
        {
            logE("not initialized " + nSampleRate);
        }

        // Returns the 10 ms byte count on success and -1 if the recorder failed to initialize.
        return iResult;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ReleaseRecordingObjects
    //
    // Used to release the recording objects after a recording session
    ///////////////////////////////////////////////////////////////////////////

    private int ReleaseRecordingObjects()
    {
        logD("");

        // Get the id of the session about to stop/uninit.
        int nSessionId = _audioRecord.GetSessionId();

        // stop/uninit the recording objects
        StopRecording();
        _audioRecord.Uninitialize();

        // get the callback before unlocking _recLock because it can be set to NULL by another thread
        _recLock.lock();
        AudioStateListener callback = _callback;
        _doRecInit = true;
        _recLock.unlock();

        // StopRecording only cancels the task and does not wait for it. The task's finally block
        // also calls onStopRecording, so the listener can see that call twice for one session.
        if ( null != callback )
        {
            logD("callback.onStopRecording(" +nSessionId+ ")");
            try
            { 
                callback.onStopRecording(nSessionId);
            }
            catch( Exception e )
            { logE("Exception: " + e.getMessage());
            }
        }

        logD("return");

        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecordTask
    //
    // Reads recorded audio in the background and hands it to the native layer
    ///////////////////////////////////////////////////////////////////////////
    private class RecordTask extends AsyncTask<Void, Integer, Long>
    {
        /**
         * Runs on a pool thread until cancelled. If the recorder fails to start, no listener call
         * is made and the task ends at once.
         */
        @Override
        protected Long doInBackground(Void... params)
        {

            logD("Starting" );
            if (_audioRecord.Start())
            {
                // retrieve the sessionId
                int nSessionId = _audioRecord.GetSessionId();
                logD("Started, sessionId = " + nSessionId );
                try
                {
                    int	nReadSize;

                    _recLock.lock();
                    AudioStateListener callback  = _callback;
                    int nBytesRead;
                    // The read size is taken once. A later InitRecording does not change what this
                    // loop reads.
                    nReadSize = _bufferedRecSamples;
                    _isRecording = true;
                    _recLock.unlock();

                    if (null != callback)
                    {
                        logD("callback.onStartRecording(" +nSessionId+ ")");
                        try
                        {
                            callback.onStartRecording(nSessionId);
                        }
                        catch( Exception e )
                        {
                            logE("Exception: " + e.getMessage());
                        }
                    }

                    // as this is new thread which is not the native one, reset the
                    // thread's priority to the native.
                    SetThreadPriority();

                    // Per-task staging buffer, the same 960 bytes as _recBuffer.
                    ByteBuffer tempBufRec = ByteBuffer.allocateDirect(3*_playbackBufferSize);
            
                    // cancel(false) does not interrupt Read. The loop exits only after the current
                    // Read returns and isCancelled() is checked.
                    while(!isCancelled())
                    {
                        nBytesRead = _audioRecord.Read(tempBufRec,nReadSize);
                        // A negative count ends recording. A short read is logged and that chunk
                        // dropped, so the engine is notified only of full reads.
                        if( nBytesRead < 0 )
                        {
                            logE("_audioRecord.read() returned error (" + nBytesRead + ")");
                            break;
                        }
                        else if(  nBytesRead != nReadSize) {
                            logE("Record did not retrieve a full buffer");
                        }
                        else
                        // only perform the following code when we have a valid cleared read size
                        {
                            // copy to our internal buffer and notify engine that data is there to be encoded
                            _recLock.lock();
                            try {
                                _recBuffer.rewind();
                                // Written under _recLock. The native notification below happens
                                // after the unlock.
                                _recBuffer.put(tempBufRec);
                            } finally {
                                _recLock.unlock();
                            }
                            // tell media engine that data is available together with internal buffer address
                            nativeRecordBufferReady(mNativeStorage);
                        }
                    }
                }
                catch( Exception e )
                {
                    logE("Exception: " + e.getMessage());
                }
                finally
                {
                    // Runs whenever the recorder started, even if the loop threw. It stops the
                    // recorder, clears _isRecording (which PlayAudio reads) and notifies
                    // onStopRecording.
                    _audioRecord.Stop();

                    _recLock.lock();
                    AudioStateListener callback  = _callback;
                    _isRecording = false;
                    _recLock.unlock();

                    if (null != callback)
                    {
                        logD("callback.onStopRecording(" +nSessionId+ ")");
                        try
                        {
                            callback.onStopRecording(nSessionId);
                        }
                        catch( Exception e )
                        {
                            logE("Exception: " + e.getMessage());
                        }
                    }
                }
            }

            logD("return");
            
            return null;
        }
    }

    RecordTask _RecordTask;

    private int StartRecording()
    {
    	logD("");

        // Start calling the callback in a async thread
        _recLock.lock();
        int  iResult        = -1;
        try
        {    
            // create the android async task
            logD("Instantiating RecordTask ");
            _RecordTask =  new RecordTask();
            
            logD("Executing RecordTask ");
            // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
            // queuing on the default serial executor.
            _RecordTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            // 0 means only that the task was scheduled. Whether the recorder starts is reported
            // through the listener.
            iResult = 0;
        }
        catch( Exception e )
        {
            logE("Exception: " + e.getMessage());
        }
        finally
        {
            _recLock.unlock();
        }

        return iResult;
    }
    
    
    private int StopRecording()
    {
        logD("");

        int result = -1;
        
        //
        // Stop RecordTask 
        //
        _recLock.lock();
        try
        {    
            if ( null != _RecordTask )
            {
                // is the record task running ?
                if ( android.os.AsyncTask.Status.RUNNING == _RecordTask.getStatus())
                {
                    logD("Stopping _RecordTask ");
                    // Returns without waiting. The recorder is stopped in the task's finally
                    // block.
                    _RecordTask.cancel(false);
                }
                else
                {
                    logD("_RecordTask isn't running?");    
                }
            } else {
                logD("_RecordTask never started?");
            }
            // Also 0 when no task exists or it is not running.
            result = 0;
        }
        catch( Exception e )
        {
            logE("Exception: " + e.getMessage());
        }
        finally
        {
            _recLock.unlock();
        }

        logD("return");
        
        return( result );
    }
    

    private native int nativeRecordBufferReady(long nNativeStorage);

    private int InitPlayback(int nSampleRate)
    {
        logD(" sampleRate: " +nSampleRate);

        // Playback gets a fixed 320-byte buffer whatever the sample rate. 320 bytes is 10 ms only
        // at 16 kHz.
        int nBufSize = _playbackBufferSize;
        int nDeviceId;

        _playLock.lock();
        nDeviceId = _defaultAudioStream;
        AudioStateListener callback = _callback;
        // Resets the delay estimate that PlayAudio maintains.
        _bufferedPlaySamples = 0;
        _playLock.unlock();

        if( callback != null)
        {
            logD("callback.onInitPlayback()");
            try
            {
                callback.onInitPlayback();
            }
            catch( Exception e )
            { logE("Exception: " + e.getMessage());
            }
        }

        // Create a audio track
        logD("Create AudioTrack ");
        _audioPlay.Initialize(nDeviceId, nSampleRate, nBufSize);

        // Always 0. An initialization failure shows up later as -2 from PlayAudio.
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ReleasePlaybackObjects
    //
    // Used to release the playback objects after a playback session
    ///////////////////////////////////////////////////////////////////////////

    private int ReleasePlaybackObjects()
    {
        logD("");

        _audioPlay.GetSessionId();

        // stop/uninit the playback objects
        StopPlayback();
        _audioPlay.Uninitialize();

        _playLock.lock();
        // Makes the next PlayAudio raise its thread's priority again.
        _doPlayInit = true;
        _playLock.unlock();

        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // StartPlayBack
    //
    // Starts actual playback
    ///////////////////////////////////////////////////////////////////////////

    private int StartPlayback()
    {
        logD("");

        int	iResult = 0;

        _playLock.lock();

        try
        {
            // A repeated start is ignored.
            if( _isPlaying)
            {
                logD("StartPlayback() play already started");
            }
            else
            {
                // Notify the callback and start playout
                if( _callback != null)
                {
                    // retrieve the sessionId
                    int nSessionId = _audioPlay.GetSessionId();
                    logD("callback.onStartPlayback(" +nSessionId+ ")");
                    // Called while holding _playLock. If the listener throws, the catch below
                    // skips _audioPlay.Start() and _isPlaying stays false.
                    _callback.onStartPlayback(nSessionId);
                }

                logD("start playing AudioTrack");
                if (_audioPlay.Start())
                    _isPlaying = true;
            }
        }
        catch( Exception e )
        { 
            String msg = e.getMessage();
            logE("Exception: " + msg);
        }
        finally
        {
            _playLock.unlock();
        }

        return iResult;
    }

    private int StopPlayback()
    {
        logD("");

        _playLock.lock();
        boolean bWasPlaying = _isPlaying;
        // Cleared under the lock before the proxy is stopped, so a second StopPlayback only logs.
        _isPlaying = false;
        AudioStateListener callback  = _callback;
        _playLock.unlock();

        if(!bWasPlaying)
        {
            logE("was not playing");
        }
        else
        {
            // retrieve the sessionId and call stop
            int nSessionId = _audioPlay.GetSessionId();
            _audioPlay.Stop();

            if (null != callback)
            {
                logD("callback.onStopPlayback(" +nSessionId+ ")");
                try
                {
                    callback.onStopPlayback(nSessionId);
                }
                catch( Exception e )
                { logE("Exception: " + e.getMessage());
                }
            }
        }

        logD("return");

        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PlayAudio
    //
    // Play some audio
    ///////////////////////////////////////////////////////////////////////////

    private int PlayAudio(int nRequestedBytes)
    {
        // Returns -2 if playback is not initialized, -1 on a short write, and otherwise the
        // estimated samples still queued in the player. That estimate is reported as 0 while
        // recording. An exception is logged and returns the value computed so far, normally 0.
        int nWrittenBytes = 0;
        int nBufferedPlaySamples = 0;
        // check if subsystem has been initialized
        if( !_audioPlay.IsInitialized() )
        {
            logE("failed _audioPlay is not initialized");
            return -2;
        }

        _playLock.lock();

        try
        {
            int nBytesWritten = 0;

            // PlayAudio runs on the caller's thread, so priority is raised on the first call after
            // each release.
            if( _doPlayInit)
            {
                // first playback call on this thread: raise its priority
                SetThreadPriority();
                _doPlayInit = false;
            }

            // Throw away data if playback is muted
            {
                if (!_playbackMute) {
                    // get reads all 960 bytes from position 0, which the rewind below restores
                    // each call. Muted playback writes zeros and leaves the buffer unread.
                    _playBuffer.get(_tempBufPlay);
                } else {
                    Arrays.fill(_tempBufPlay, (byte) 0);
                }

                // Play buffer in audio player
                nWrittenBytes = _audioPlay.Write(_tempBufPlay, nRequestedBytes);
                // rewind the playbuffer so that the played data starting
                // from the sample 0 again the next time
                _playBuffer.rewind();

                // This counts bytes. The >> 1 below turns it into 16-bit samples, so 320 bytes
                // adds 160.
                nBytesWritten += nWrittenBytes;
            }

            // Manage buffered stats for the AEC algorithm
            _bufferedPlaySamples += nBytesWritten >> 1;

            // compute a nice delay (smoother than playheads coherence)
            int pos = _audioPlay.GetPlayPosition();
            // A play position below the last one counts as a restart and is measured from zero. A
            // head move from 1000 to 1160 subtracts 160, balancing the 160 samples just added.
            if (pos < _playPosition) {
                _playPosition = 0;
            }
            _bufferedPlaySamples -= pos - _playPosition;
            _playPosition = pos;


            if (_isRecording) {
                nBufferedPlaySamples = 0;
            } else {
                nBufferedPlaySamples = _bufferedPlaySamples;
            }


            // Make sure that all data was written
            if (nWrittenBytes != nRequestedBytes) {
                logE("Could not write all data to sc (written = " +nWrittenBytes+ ", length = " + nRequestedBytes + ")");
                // This early return still releases _playLock through the finally block.
                return -1;

            }
        }
        catch( Exception e )
        {
            String msg = e.getMessage();
            logE("Exception: " + msg);
        }
        finally
        {
            _playLock.unlock();
        }

        return nBufferedPlaySamples;
    }

    /**
     * Sets the current thread's priority to urgent audio through
     * android.os.Process. It doesn't throw but returns zero upon success
     * and a value different from zero in case of failure.
     *
     * SetThreadPriority
     *
     * @return int
     */

    final private int SetThreadPriority()
    {
        int result = 0;

        try {
            android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );
        }
        catch( Exception e)
        {
            String msg = e.getMessage();
            result = -1;
            logE("Exception calling android.os.Process.setThreadPriority: " + msg);
        }

        return result;
    }

    private void PrintJavaStackTrace() {

        // Collect the java stack traces of all threads for debugging purposes
        String threadsTrace = "\n";
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> mapEntry : threads.entrySet())
        {
            Thread thread = mapEntry.getKey();
            threadsTrace += thread.getName() + " (" + thread.getId() + ")\n";
            for (StackTraceElement stackFrame : mapEntry.getValue())
                threadsTrace += "\t" + stackFrame + "\n";
            threadsTrace += "\n";
        }
        // Print the thread trace
        logE(threadsTrace);
    }

}
