/*
 * Wraps an Android MediaCodec video decoder whose input data and decoded frames are exchanged with
 * native code through JNI callbacks. The constructor picks a codec description for the format and
 * driver, creates the native peer and creates the MediaCodec. start() configures and starts the
 * codec, stop() flushes and stops it, and uninitialize() releases it. Each dequeueInputBuffer()
 * call asks native code to fill one codec input buffer, and each dequeueOutputBuffer() call hands
 * one decoded frame, or a changed output format, back to native code. reset() only sets a flag
 * that the next dequeueInputBuffer() acts on, and the methods touching the codec are synchronized
 * on the instance so these steps never interleave.
 */
package com.jaltatia.clientservices.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.nio.ByteBuffer;

/**
 * VideoDecoder.java
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoDecoder extends VideoSource
{
    // Holds information for decoding
    private int m_nVideoCodecType = 0;
    /**
     * MIME type used by the codec configuration in start() and compared by setFormat(); the
     * constructor replaces this default with its argument.
     */
    private String m_strFormat = "video/avc";
    private String m_strDriver = "";
    /**
     * Codec description chosen in the constructor; initialize() creates the MediaCodec from it,
     * and while it is null no codec exists, so start() and the dequeue methods only log.
     */
    private VideoCodecInfo m_VideoCodecInfo = null;
    /**
     * True only between a codec start that did not throw and the next stop(); it gates both
     * dequeue methods and reset().
     */
    private boolean m_bStarted = false;
    /**
     * Set by reset() and cleared by dequeueInputBuffer() when it performs the flush;
     * m_nResetRequested below only counts requests for the log.
     */
    private boolean m_bResetRequested = false;
    private int m_nResetRequested = 0;

    private int m_nWidth = 0;
    private int m_nHeight = 0;
    private int m_nBitRate = 0;
    private int m_nFrameRate = 0;
    /**
     * Colour format requested in the codec configuration; decoded frames are still described to
     * native code by the colour that the output format reports.
     */
    private int m_nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    // Internal objects
    private MediaCodec m_codec = null;
    /**
     * Last output format forwarded to native code; start() clears it so the first format change
     * after each start is always forwarded.
     */
    private VideoMediaFormat m_outputFormat = null;

    private static final boolean s_bDebugLog = false;
    private static final boolean s_bIsEncoder = false;
    /**
     * Dequeue timeout in microseconds, so each dequeue call waits at most 10 ms.
     */
    private static final long TIMEOUT_USECS = 10000;

    private Logger log = Logger.getInstance();

    /**
     * createNativeObject is called once per instance from the constructor; the other three are
     * called from the dequeue methods with the codec's buffers and formats.
     */
    private native void createNativeObject(int nVideoCodecType, String strFormat, String strDriver);
    private native void handleOutputFormatChanged(int nColorFormat, int nWidth, int nHeight, int nCropLeft, int nCropTop, int nCropRight, int nCropBottom);
    private native void handleInputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
    private native void handleOutputBuffer(ByteBuffer buffer,
                                   MediaCodec.BufferInfo info,
                                   int nColorFormat, int nWidth, int nHeight, int nCropLeft, int nCropTop, int nCropRight, int nCropBottom);
    private static native void initIDs();

    static
    {
        // Runs once when the class is loaded, before any instance can make a native call.
        initIDs();
    }

    /**
     * Predicate passed to VideoCodecInfo.getDriverForFormat() to accept or reject candidate
     * codecs; any codec that is not H.264 passes.
     */
    private static class CodecVerifier implements VideoCodecInfo.PredicateVideoCodecInfo
    {
        /**
         * When true, an H.264 decoder on the Vantage platform is rejected below Android 8 (API
         * 26); the no-argument constructor keeps it true.
         */
        private boolean m_bRequireVantageAndroid8 = true;

        CodecVerifier()
        {
            m_bRequireVantageAndroid8 = true;
        }

        CodecVerifier(boolean bRequireVantageAndroid8)
        {
            m_bRequireVantageAndroid8 = bRequireVantageAndroid8;
        }

        public boolean test(VideoCodecInfo codec)
        {
            // Check for H264
            if(codec.isH264())
            {
                // On the Vantage platform only the v4l decoder is accepted
                if(MediaServicesInstance.IsVantagePlatform())
                {
                    String strDriverName = codec.getName();

                    // Below Android 8 the decoder is only accepted when Android 8 is not required
                    boolean bAndroid8HWDecoder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
                    // Example: on Android 7 with the default verifier, OMX.v4l.h264.decoder is
                    // rejected because both sides of the OR are false; with
                    // bRequireVantageAndroid8 false it is accepted. Any other name is rejected on
                    // this platform whatever the version.
                    return ((bAndroid8HWDecoder || !m_bRequireVantageAndroid8) && strDriverName.contains("OMX.v4l.h264.decoder"));
                }

                // Check for high profile support
                return codec.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            }

            return true;
        }
    }

    /**
     *  VideoDecoder constructor
     */
    public VideoDecoder(int nVideoCodecType, String strFormat, String strDriver)
    {
        log.logW("calling createNativeObject");

        m_nVideoCodecType = nVideoCodecType;
        m_strFormat = strFormat;
        m_strDriver = strDriver;

        // The lookup comes first and initialize() last, so a format with no matching codec still
        // gets a native peer but no MediaCodec; the constructor does not start the codec.
        m_VideoCodecInfo = VideoCodecInfo.findCodec(s_bIsEncoder, strFormat, strDriver);

        createNativeObject(nVideoCodecType, strFormat, strDriver);

        initialize();
    }

    /**
     * Returns the driver name found with the default verifier, which requires Android 8 for the
     * Vantage H.264 decoder; below Lollipop it returns null without searching.
     */
    public static String getDriverForFormat(String strFormat)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return VideoCodecInfo.getDriverForFormat(s_bIsEncoder, strFormat, new CodecVerifier());
        }
        else
        {
            return null;
        }
    }

    /**
     * Same search, but the caller decides whether the Vantage H.264 decoder also needs Android 8.
     */
    public static String getDriverForFormat(String strFormat, boolean bRequireVantageAndroid8)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return VideoCodecInfo.getDriverForFormat(s_bIsEncoder, strFormat, new CodecVerifier(bRequireVantageAndroid8));
        }
        else
        {
            return null;
        }
    }

    /**
     * Releases the codec through uninitialize() before the base class is destroyed.
     */
    public void destroy()
    {
        log.logW("");

        uninitialize();

        super.destroy();
    }

    /**
     * Creates the MediaCodec once; repeated calls only log. A failed creation is logged and leaves
     * m_codec null, so the next call tries again. The colour checks only log what the codec
     * supports and leave m_nColorFormat unchanged.
     */
    public synchronized void initialize()
    {
        // Check if initialized
        if(null == m_codec)
        {
            log.logW("initialize(" + m_strFormat + ")");

            if(null != m_VideoCodecInfo)
            {
                try
                {
                    m_codec = m_VideoCodecInfo.createCodec();
                }
                catch (Throwable t)
                {
                    log.logE(t, "createCodec failed");
                }

                // Check for success
                if(null != m_codec)
                {
                    // Test various colors
                    if(m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar))
                    {
                        log.logI("supports NV12");
                    }
                    if(m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
                    {
                        log.logI("supports NV21");
                    }
                    if(m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
                    {
                        log.logI("supports I420 and YV12");
                    }

                    log.logW("initialized!");
                }
                else
                {
                    log.logE("createCodec failed");
                }
            }
            else
            {
                log.logE("VideoCodecInfo is not set!");
            }
        }
        else
        {
            log.logW("Already initialized");
        }
    }

    /**
     * Stops the codec if it is running, then releases it; m_codec is cleared in the finally block,
     * so even a failing release leaves the object ready for a fresh initialize().
     */
    public synchronized void uninitialize()
    {
        log.logW("");

        if(null != m_codec)
        {
            stop();

            try
            {
                log.logW("Calling codec.release");
                m_codec.release();
            }
            catch (Throwable t)
            {
                log.logE(t, "Exception in codec.release");
            }
            finally
            {
                m_codec = null;
            }
        }
        else
        {
            log.logW("No codec set!");
        }
    }

    /**
     * Changes nothing: returns true only when strFormat equals the format the decoder was built
     * for, so another format needs another decoder; strFormat must not be null.
     */
    public synchronized boolean setFormat(String strFormat)
    {
        log.logW("setFormat " + strFormat);

        return strFormat.equals(m_strFormat);
    }


    /**
     *  start
     */
    public synchronized void start()
    {
        // Stopping first lets start() be called on a running decoder: the codec is flushed and
        // stopped before it is configured again.
        stop();

        log.logW("");

        if(null != m_codec)
        {
            // Reset output format
            m_outputFormat = null;

            // Create format
            MediaFormat format = MediaFormat.createVideoFormat(m_strFormat, 1920, 1080);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_nColorFormat);

            // Configure codec
            try
            {
                // The codec is configured with a fixed 1920x1080 size whatever the stream, no
                // surface and no flags; a failed configure is logged and start is still tried,
                // leaving m_bStarted false if that throws.
                log.logD("Calling codec.configure: " + format.toString());
                m_codec.configure(format, null, null, 0); // 0 if decoder
            }
            catch (Throwable t)
            {
                log.logE(t, "Exception in codec.configure");
            }

            // Start codec
            try
            {
                log.logD("Calling codec.start");
                m_codec.start();
                // Set only after start returns, so a failed start keeps the dequeue methods and
                // reset() inactive.
                m_bStarted = true;
                log.logD("Started!");
            }
            catch (Throwable t)
            {
                log.logE(t, "Exception in codec.started");
            }
        }
        else
        {
            log.logE("No codec set!");
        }
    }

    /**
     *  stop
     */
    public synchronized void stop()
    {
        // Does nothing unless started, so calls from start() or uninitialize() on a stopped codec
        // have no effect. The flag is cleared before the codec calls, so a failing flush or stop
        // still leaves the decoder marked stopped.
        if(m_bStarted)
        {
            log.logW("");

            m_bStarted = false;

            log.logD("Stopped!");

            if(null != m_codec)
            {
                // Flush codec
                try
                {
                    log.logD("Calling codec.flush");
                    m_codec.flush();
                }
                catch (Throwable t)
                {
                    log.logE(t, "Exception in codec.flush");
                }

                // Stop codec
                try
                {
                    log.logD("Calling codec.stop");
                    m_codec.stop();
                }
                catch (Throwable t)
                {
                    log.logE(t, "Exception in codec.stop");
                }
            }
            else
            {
                log.logI("No codec set!");
            }
        }
    }

    /**
     *  reset
     *  request a reset/flush of decoder
     */
    public synchronized void reset()
    {
        // Requests made while stopped are dropped, and several requests before the next
        // dequeueInputBuffer() collapse into one flush.
        if(m_bStarted)
        {
            log.logW("(" + m_nResetRequested + ")");

            m_nResetRequested++;
            m_bResetRequested = true;
        }
    }

    /**
     * Returns true only when native code filled a buffer and it was queued; a timeout, a status
     * notice or a stopped decoder returns false.
     */
    private synchronized boolean dequeueInputBuffer()
    {
        boolean bResult = false;

        // Check for reset
        if(m_bStarted && m_bResetRequested && (null != m_codec))
        {
            // Clear reset
            m_bResetRequested = false;

            // Reset codec
            try
            {
                // A pending reset is served here, under the same lock as the buffer work, so the
                // flush, which discards queued input and output, never runs in the middle of a
                // dequeue; the flag is cleared first so a failing flush is not repeated.
                log.logD("Calling codec.flush");
                m_codec.flush();
            }
            catch (Throwable t)
            {
                log.logE(t, "Exception in codec.flush");
            }
        }

        if(m_bStarted && (null != m_codec))
        {
            // Waits up to TIMEOUT_USECS for a free input buffer; negative results are status codes
            // handled below.
            int nBufferIndex = m_codec.dequeueInputBuffer(TIMEOUT_USECS);
            if (nBufferIndex >= 0)
            {
                ByteBuffer inputBuffer = m_codec.getInputBuffer(nBufferIndex);

                // handleInputBuffer has to set offset, size, timestamp and flags in this info,
                // because they are passed unchanged to queueInputBuffer; a codec-config flag is
                // only logged.
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                // Fill the input buffer
                handleInputBuffer(inputBuffer, info);

                // Check for codec_config
                if(MediaCodec.BUFFER_FLAG_CODEC_CONFIG == (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG))
                {
                    log.logD("have config, offset:" + info.offset + " length:" + info.size + " ts:" + info.presentationTimeUs + " flags:" + info.flags);
                }

                // Queue the data
                m_codec.queueInputBuffer(nBufferIndex, info.offset, info.size, info.presentationTimeUs, info.flags);

                bResult = true;
            }
            else if (nBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            {

            }
            else if (nBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {

            }
            else if (nBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // On the input side a format notice is only logged; dequeueOutputBuffer() updates
                // m_outputFormat and tells native code.
                VideoMediaFormat mediaFormat = new VideoMediaFormat(m_codec.getOutputFormat());

                // Check for changes
                if((null == m_outputFormat) || !m_outputFormat.Equals(mediaFormat))
                {
                    log.logW("INFO_OUTPUT_FORMAT_CHANGED: " + mediaFormat.toString());
                }
            }
            else
            {
                log.logE("error:" + nBufferIndex);
            }
        }
        else if(!m_bStarted)
        {
            log.logE("Not started!");
        }
        else
        {
            log.logE("No codec set!");
        }

        return bResult;
    }

    /**
     * Returns true when a frame was delivered or a status notice was handled, so callers can keep
     * draining; a timeout, an error or a stopped decoder returns false.
     */
    private synchronized boolean dequeueOutputBuffer()
    {
        boolean bResult = false;

        if(m_bStarted && (null != m_codec))
        {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // info receives the frame's offset, size, timestamp and flags, which go to native code
            // with the buffer.
            int nBufferIndex = m_codec.dequeueOutputBuffer(info, TIMEOUT_USECS);
            if (nBufferIndex >= 0)
            {
                // The buffer is later released with render false, since no surface was configured
                // and frames reach only native code.
                ByteBuffer outputBuffer = m_codec.getOutputBuffer(nBufferIndex);

                // Get the raw data
                VideoMediaFormat format = new VideoMediaFormat(m_codec.getOutputFormat());
                // Size, crop and colour come from the current output format on every frame, since a
                // decoder may output another colour format than the one configured. The buffer is
                // released right after this call, so the native side must be done with it on
                // return.
                handleOutputBuffer(outputBuffer, info, format.m_nColor, format.m_nWidth, format.m_nHeight, format.m_nLeft, format.m_nTop, format.m_nRight, format.m_nBottom);

                // Release
                m_codec.releaseOutputBuffer(nBufferIndex, false);

                bResult = true;
            }
            else if (nBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            {

            }
            else if (nBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                // No Action
                bResult = true;
            }
            else if (nBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                VideoMediaFormat mediaFormat = new VideoMediaFormat(m_codec.getOutputFormat());

                // Check for changes
                if((null == m_outputFormat) || !m_outputFormat.Equals(mediaFormat))
                {
                    // Native code is called only when the format differs from the last one
                    // forwarded; m_outputFormat is updated first and its fields are read back for
                    // the call.
                    log.logW("INFO_OUTPUT_FORMAT_CHANGED: " + mediaFormat.toString());
                    m_outputFormat = mediaFormat;
                    handleOutputFormatChanged(m_outputFormat.m_nColor, m_outputFormat.m_nWidth, m_outputFormat.m_nHeight, m_outputFormat.m_nLeft, m_outputFormat.m_nTop, m_outputFormat.m_nRight, m_outputFormat.m_nBottom);
                }
                bResult = true;
            }
            else
            {
                // Any other negative index is an unexpected status; it is logged and false is
                // returned.
                log.logE("error:" + nBufferIndex);
            }
        }
        else if(!m_bStarted)
        {
            log.logE("Not started!");
        }
        else
        {
            log.logE("No codec set!");
        }
        return bResult;
    }
}
