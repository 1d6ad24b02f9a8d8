package com.jaltatia.clientservices.media.codec;

import android.annotation.TargetApi;
import android.media.MediaFormat;

/**
 * Media format with some helper functions, for video streams only.
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class VideoMediaFormat 
{
	private static final String KEY_CROP_LEFT = "crop-left";
	private static final String KEY_CROP_RIGHT = "crop-right";
	private static final String KEY_CROP_BOTTOM = "crop-bottom";
	private static final String KEY_CROP_TOP = "crop-top";
	
	/**
	 * The underlying format object.
	 */
	public MediaFormat m_format = null;
	
	/**
	 * The uncropped image width.
	 */
	public int m_nWidth = 0;
	
	/**
	 * The uncropped image height.
	 */
	public int m_nHeight = 0;
	
	/**
	 * The left coordinate of the cropping rectangle.
	 */
	public int m_nLeft = 0;
	
	/**
	 * The top coordinate of the cropping rectangle.
	 */
	public int m_nTop = 0;
	
	/**
	 * The right coordinate of the cropping rectangle.
	 */
	public int m_nRight = 0;
	
	/**
	 * The bottom coordinate of the cropping rectangle.
	 */
	public int m_nBottom = 0;

	/**
	 * The color format.
	 * @see VideoCodecInfo#ColorToString
	 */
	public int m_nColor = 0;
	
	/**
	 * Create an empty instance.
	 */
	public VideoMediaFormat()
	{
	}
	
	/**
	 * Initialize from a media format.
	 * @param format the original format
	 */
	public VideoMediaFormat(MediaFormat format)
	{
		m_format = format;
		// A missing width or height defaults to 1, not 0, so a format that lacks these keys still
		// passes IsValid. Only the empty constructor leaves them at 0.
		m_nWidth = getInteger(MediaFormat.KEY_WIDTH, 1);
		m_nHeight = getInteger(MediaFormat.KEY_HEIGHT, 1);
		m_nLeft = getInteger(KEY_CROP_LEFT, 0);
		m_nTop = getInteger(KEY_CROP_TOP, 0);
		// Right and bottom are inclusive coordinates, so they default to size minus one. For
		// example, a 640-wide format with no crop keys gets right 639 and CroppedWidth 640.
		m_nRight = getInteger(KEY_CROP_RIGHT, m_nWidth - 1);
		m_nBottom = getInteger(KEY_CROP_BOTTOM, m_nHeight - 1);
		m_nColor = getInteger(MediaFormat.KEY_COLOR_FORMAT, 0);
	}
	
	/**
	 * Create from another instance.
	 * @param other the instance to copy from
	 */
	public VideoMediaFormat(VideoMediaFormat other)
	{
		Assign(other);
	}

	/**
	 * Reset to "empty" qualities.
	 */
	public void Reset()
	{
		// Copying from a fresh instance returns every field to its declared default: zeros and a
		// null m_format.
		VideoMediaFormat format = new VideoMediaFormat();
		Assign(format);
	}
	
	/**
	 * Copy another instance.
	 * @param other the instance to copy from
	 */
	public void Assign(VideoMediaFormat other)
	{
		// Only the MediaFormat reference is copied, so both instances refer to the same format
		// object.
		m_format = other.m_format;
		m_nWidth = other.m_nWidth;
		m_nHeight = other.m_nHeight;
		m_nLeft = other.m_nLeft;
		m_nTop = other.m_nTop;
		m_nRight = other.m_nRight;
		m_nBottom = other.m_nBottom;
		m_nColor = other.m_nColor;
	}

	/**
	 * Only the geometry is compared; m_format and m_nColor are ignored. This does not override
	 * Object.equals.
	 */
	public boolean Equals(VideoMediaFormat format)
	{
		return format != null
			&& m_nWidth == format.m_nWidth
			&& m_nHeight == format.m_nHeight
			&& m_nLeft == format.m_nLeft
			&& m_nTop == format.m_nTop
			&& m_nRight == format.m_nRight
			&& m_nBottom == format.m_nBottom;
	}

	/**
	 * Check for a valid format.
	 * @return whether valid
	 */
	public boolean IsValid()
	{
		return m_nWidth != 0 && m_nHeight != 0;
	}

	/**
	 * Check whether the frame is cropped.
	 * @return whether anything is cropped
	 */
	public boolean IsCropped()
	{
		return IsValid()
			&& (m_nLeft != 0
				|| m_nTop != 0
				|| m_nRight != m_nWidth - 1
				|| m_nBottom != m_nHeight - 1);
	}

	/**
	 * Get the cropped frame width
	 * @return the width
	 */
	public int CroppedWidth()
	{
		// Bounds are inclusive: left 0 and right 639 give 640.
		return m_nRight + 1 - m_nLeft;
	}

	/**
	 * Get the cropped frame height
	 * @return the height
	 */
	public int CroppedHeight()
	{
		return m_nBottom + 1 - m_nTop;
	}

	/**
	 * Trims right and bottom so the cropped size becomes a multiple of nAlign; left and top are
	 * unchanged. For example, cropped width 642 with nAlign 16 moves right back by 2, giving 640.
	 * nAlign 0 throws ArithmeticException.
	 */
	public void ForceAlign(int nAlign)
	{
		m_nRight -= CroppedWidth() % nAlign;
		m_nBottom -= CroppedHeight() % nAlign;
	}
	
	@Override
	public String toString()
	{
		String s;
		if (m_format != null)
		{
			s = m_format.toString();
		}
		else
		{
			s = m_nWidth
				+ "x"
				+ m_nHeight
				+ " (L:" + m_nLeft
				+ " T:" + m_nTop
				+ " R:" + m_nRight
				+ " B:" + m_nBottom
				+ " = " + CroppedWidth()
				+ "x" + CroppedHeight()
				+ ")"
				+ " color:" + VideoCodecInfo.ColorToString(m_nColor);
		}

		return s;
	}

	private int getInteger(String key, int nDefault)
	{
		// Falls back to nDefault when there is no format or the key is absent.
		return m_format != null && m_format.containsKey(key)
			? m_format.getInteger(key)
			: nDefault;
	}
	
}
