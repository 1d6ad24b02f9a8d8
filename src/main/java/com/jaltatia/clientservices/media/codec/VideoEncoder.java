/*
 * Wraps an Android MediaCodec video encoder that takes raw frames from native code and passes
 * encoded buffers back to it through JNI callbacks. The constructor only selects a codec
 * description and creates the native peer; the MediaCodec itself is created on first use by
 * start(), requestBitRate() or requestKeyFrame(). setFormat() stores size, bit rate, frame rate,
 * profile and level and tells native code, and start() builds the codec configuration from those
 * stored values. Each dequeueInputBuffer() call asks native code to fill one input buffer and each
 * dequeueOutputBuffer() call hands one encoded buffer back, with codec access synchronized on the
 * instance.
 */
package com.jaltatia.clientservices.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoSink;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * VideoEncoder.java
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoEncoder extends VideoSink
{
    // Holds information for encoding
    private int m_nVideoCodecType = 0;
    /**
     * MIME type fixed by the constructor; setFormat() accepts only this value, and start() adds
     * the H.264 keys only when it is video/avc.
     */
    private String m_strFormat = "video/avc";
    private VideoCodecInfo m_VideoCodecInfo = null;
    private boolean m_bStarted = false;
    private String m_strDriver;

    /**
     * Defaults used by start() until setFormat() replaces them: 640x360 at 384000 bps and 30 fps,
     * High profile, level 3.1.
     */
    private int m_nWidth = 640;
    private int m_nHeight = 360;
    private int m_nBitRate = 384000;
    private int m_nFrameRate = 30;
    /**
     * Written as slice-size for video/avc only; setFormat() never changes it.
     */
    private int m_nSliceSize = 1260;
    private int m_nProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    private int m_nLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
    /**
     * Colour format requested from the codec and passed to native code with every input buffer, so
     * both sides use the same frame layout.
     */
    private int m_nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * Key-frame interval for the configuration; MediaFormat reads KEY_I_FRAME_INTERVAL in seconds,
     * so 30 asks for a sync frame every 30 seconds unless requestKeyFrame() asks for one sooner.
     */
    private int m_nIFrameInterval = 30;
    /**
     * Counts requestKeyFrame() calls for the log only.
     */
    private int m_nKeyFrameRequested = 0;

    // Internal objects
    private MediaCodec m_codec = null;
    /**
     * Last output format seen; start() clears it and dequeueOutputBuffer() updates it, but it is
     * never sent to native code.
     */
    private VideoMediaFormat m_outputFormat = null;

    private static final boolean s_bIsEncoder = true;
    private static final long TIMEOUT_USECS = 10000;
    // Video Format Settings
    private static final String KEY_SLICE_SIZE = "slice-size";
    /**
     * The stride, slice-height and level strings are the same keys as the MediaFormat constants,
     * so setting them again in start() replaces the earlier values in the same format.
     */
    private static final String KEY_STRIDE = "stride";
    private static final String KEY_SLICE_HEIGHT = "slice-height";
    private static final String KEY_LEVEL = "level";

    private Logger log = Logger.getInstance();

    static
    {
        // Runs once when the class is loaded, before any instance can make a native call.
        initIDs();
    }

    /**
     * Predicate for getDriverForFormat(): any encoder that is not H.264 passes; H.264 needs the
     * v4l encoder on Vantage, with no Android version check, or High profile support elsewhere.
     */
    private static class CodecVerifier implements VideoCodecInfo.PredicateVideoCodecInfo
    {
        public boolean test(VideoCodecInfo codec)
        {
            // Check for H264
            if(codec.isH264())
            {
                // On the Vantage platform only the v4l encoder is accepted
                if(MediaServicesInstance.IsVantagePlatform())
                {
                    String strDriverName = codec.getName();
                    return (strDriverName.contains("OMX.v4l.h264.encoder"));
                }

                // Check for profile support
                return codec.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            }

            return true;
        }
    }

    /**
     *  VideoEncoder constructor
     */
    public VideoEncoder(int nVideoCodecType, String strFormat, String strDriver) throws IOException
    {
        log.logW("calling createNativeObject");

        m_nVideoCodecType = nVideoCodecType;
        m_strFormat = strFormat;

        m_strDriver = strDriver;

        // The constructor creates no MediaCodec; this result is kept for initialize(), and if it
        // is null every later start() only logs instead of configuring.
        m_VideoCodecInfo = VideoCodecInfo.findCodec(s_bIsEncoder,strFormat,strDriver);

        createNativeObject(nVideoCodecType, strFormat, strDriver);
    }

    /**
     * Returns the encoder driver name chosen with CodecVerifier, or null below Lollipop without
     * searching.
     */
    public static String getDriverForFormat(String strFormat)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return VideoCodecInfo.getDriverForFormat(s_bIsEncoder, strFormat, new VideoEncoder.CodecVerifier());
        }
        else
        {
            return null;
        }
	}

    /**
     *  setFormat()
     *  Set the format for the encoder
     *  @param strFormat - format to use
     *  @param nWidth - width of video to use
     *  @param nHeight - height of video to use
     *  @param nBitRate - bitrate to use
     *  @param nFrameRate - Frame rate desired
     *  @param nProfile - profile desired
     *  @param nLevel - level desired
     *  @return Boolean - True if format setup successfully
     */
    public synchronized boolean setFormat(String strFormat, int nWidth, int nHeight, int nBitRate, int nFrameRate, int nProfile, int nLevel)
    {
        boolean bResult = false;

        // Only the format fixed at construction is accepted; otherwise nothing is stored and false
        // is returned. strFormat must not be null. The values are not applied to a running codec:
        // they take effect at the next start(), while native code learns them at once.
        if(strFormat.equals(m_strFormat))
        {
            // Store the current format parameters
            m_nWidth = nWidth;
            m_nHeight = nHeight;
            m_nBitRate = nBitRate;
            m_nFrameRate = nFrameRate;
            m_nProfile = nProfile;
            m_nLevel = nLevel;

            // bHighProfile only picks the log label; every profile other than High is shown as
            // base.
            boolean bHighProfile = false;
            if(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh == nProfile)
            {
                bHighProfile = true;
            }

            log.logW("" + strFormat + " " + nWidth + "x" + nHeight + " " + nBitRate + "bps " + nFrameRate + "fps profile:" + nProfile + (bHighProfile ? " (high) " : " (base) ") + "level:" + nLevel);

            // Delegate functionality to native code
            handleFormatChange(strFormat, nWidth, nHeight, nBitRate, nFrameRate, nProfile, nLevel);

            bResult = true;
        }

        return bResult;
    }

    /**
     *  start
     */
    public synchronized void start()
    {
        // Stopping first and then creating the codec if needed lets start() restart a running
        // encoder with values stored by setFormat().
        stop();

        initialize();

        if(null != m_codec)
        {
            // Reset output format
            m_outputFormat = null;

            // Create format
            MediaFormat format = MediaFormat.createVideoFormat(m_strFormat, m_nWidth, m_nHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_nColorFormat);

            // Set Required Values
            format.setInteger(MediaFormat.KEY_BIT_RATE, m_nBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, m_nFrameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, m_nIFrameInterval);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            // Stride equals the width, meaning rows carry no padding, and the bit rate mode is
            // constant.
            format.setInteger(MediaFormat.KEY_STRIDE, m_nWidth);

            // The H.264 keys are added only for video/avc, with slice height first equal to the
            // frame height.
            if(m_strFormat.equals("video/avc"))
            {
                format.setInteger(MediaFormat.KEY_PROFILE, m_nProfile);
                format.setInteger(KEY_LEVEL, m_nLevel);
                format.setInteger(KEY_SLICE_SIZE, m_nSliceSize);
                format.setInteger(KEY_SLICE_HEIGHT, m_nHeight);

                // Vantage platforms use 32-aligned slice height and stride
                if(MediaServicesInstance.IsVantagePlatform())
                {
                    // 31 masks the low five bits, so (x + 31) & ~31 rounds x up to a multiple of
                    // 32 and replaces the values set above. Example: a height of 360 gives 391 &
                    // ~31 = 384, and a width of 640 gives 671 & ~31 = 640.
                    int nAlignment = 32 - 1;

                    // Calculate round up to correct alignment
                    format.setInteger(KEY_SLICE_HEIGHT, (m_nHeight + nAlignment) & (~nAlignment));
                    format.setInteger(KEY_STRIDE, (m_nWidth + nAlignment) & (~nAlignment));
                }
            }

            // Configure codec
            try
            {
                log.logD("Calling codec.configure: " + format.toString());
                // CONFIGURE_FLAG_ENCODE makes the codec an encoder; a failed configure is logged
                // and start is still tried, leaving m_bStarted false if that throws.
                m_codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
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
                // Set only once the codec has started, so the dequeue methods stay inactive after
                // a failed start.
                m_bStarted = true;
            }
            catch (Throwable t)
            {
                log.logE(t, "Exception in codec.start");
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
        // Does nothing unless started; the flag is cleared first, so a failing flush or stop still
        // marks the encoder stopped, and the codec is kept for a later start().
        if(m_bStarted)
        {
            m_bStarted = false;

            log.logW("");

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
     * Creates the MediaCodec once and keeps it until uninitialize(); a failed creation leaves
     * m_codec null, so the next caller tries again. The colour checks only log.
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
                    // Test Various colors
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
                        log.logI("supports I420");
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

    public synchronized void uninitialize()
    {
        // The codec is stopped before release; m_codec is cleared in the finally block, so a
        // failed release still leaves no codec for the next initialize() to find.
        stop();

        log.logW("");

        if(null != m_codec)
        {
            log.logD("Calling codec.release");
            try
            {
                m_codec.release();
            }
            catch (Throwable t)
            {
                log.logE(t, "Exception in codec.release");
            }
            finally
            {
                log.logD("setting m_codec = null");
                m_codec = null;
            }
        }
        else
        {
            log.logW("No codec set!");
        }
    }

    public void destroy()
    {
        log.logW("");

        // Releases the codec through uninitialize() before the base class is destroyed.
        uninitialize();

        super.destroy();
    }

    /**
     *  requestBitRate
     *  Change the bitrate on the fly
     *  @param nBitRate - new desired bitrate
     */
    public synchronized void requestBitRate(int nBitRate)
    {
        // An unchanged value is skipped. m_nBitRate is updated only after setParameters returns,
        // so any failure, including a codec that could not be created, is logged and the same
        // value is tried again on the next call; a stored rate is also used by the next start().
        if(m_nBitRate != nBitRate)
        {
            log.logW("requestBitRate from:" + m_nBitRate + " to:" + nBitRate);

            try
            {
                initialize();

                Bundle extras = new Bundle();
                extras.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, nBitRate);
                m_codec.setParameters(extras);
                m_nBitRate = nBitRate;
            }
            catch (Throwable t)
            {
                log.logE(t, "requestBitRate:" + nBitRate + " m_codec.setParameters failed");
            }
        }
        else
        {
            log.logD("requestBitRate:" + nBitRate + " (unchanged)");
        }
    }

    /**
     *  requestKeyFrame
     *  Ask codec for a key frame
     */
    public synchronized void requestKeyFrame()
    {
        log.logW("(" + m_nKeyFrameRequested + ")");
        // The counter rises before the attempt, so it counts requests, not successful ones; a
        // failure is logged and not retried.
        m_nKeyFrameRequested++;

        try
        {
            initialize();

            Bundle extras = new Bundle();
            // PARAMETER_KEY_REQUEST_SYNC_FRAME asks a running encoder to make its next output a
            // sync frame.
            extras.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            m_codec.setParameters(extras);
        }
        catch (Throwable t)
        {
            log.logE(t, "requestKeyFrame");
        }
    }


    /**
     * info is queued unchanged after handleInputBuffer, so that call has to fill the buffer and
     * set offset, size, timestamp and flags; handleFormatChange is called from setFormat().
     */
    native private void handleInputBuffer(int nColorFormat, ByteBuffer buffer, MediaCodec.BufferInfo info);
    native private void handleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
    native private void handleFormatChange(String strFormat, int nWidth, int nHeight, int nBitRate, int nFrameRate, int nProfile, int nLevel);
    native private void createNativeObject(int nVideoCodecType, String strFormat, String strDriver);
    native public void setVideoDecoder(VideoDecoder videodecoder);
    private static native void initIDs();

    /**
     * Returns true only when native code filled a buffer and it was queued; the codec calls sit
     * inside try, so an exception is logged and returns false instead of reaching the caller.
     */
    private synchronized boolean dequeueInputBuffer()
    {
        boolean bResult = false;

        if(m_bStarted && (null != m_codec))
        {
            try
            {
                int nBufferIndex = m_codec.dequeueInputBuffer(TIMEOUT_USECS);
                if (nBufferIndex >= 0)
                {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    ByteBuffer inputBuffer = m_codec.getInputBuffer(nBufferIndex);

                    // Fill the input buffer
                    handleInputBuffer(m_nColorFormat, inputBuffer, info);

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
                    // A format notice on the input side is only logged; m_outputFormat is not
                    // updated here.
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
            catch(Throwable t)
            {
                log.logE(t, "dequeueInputBuffer");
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
     * Returns true for a delivered buffer or a handled notice so callers can keep draining, and
     * false on a timeout, an error, an exception or a stopped encoder.
     */
    private synchronized boolean dequeueOutputBuffer()
    {
        boolean bResult = false;

        if(m_bStarted && (null != m_codec))
        {
            try
            {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int nBufferIndex = m_codec.dequeueOutputBuffer(info, TIMEOUT_USECS);
                if (nBufferIndex >= 0)
                {
                    // The encoded data is released right after handleOutputBuffer, so native code
                    // has to finish with it during that call; render is false because no surface
                    // was configured.
                    ByteBuffer outputBuffer = m_codec.getOutputBuffer(nBufferIndex);

                    // Get the raw data
                    handleOutputBuffer(outputBuffer, info);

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
                        log.logW("INFO_OUTPUT_FORMAT_CHANGED: " + mediaFormat.toString());
                        // The new format is only stored; native code is not told about it here.
                        m_outputFormat = mediaFormat;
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
            catch(Throwable t)
            {
                log.logE(t, "dequeueOutputBuffer");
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
