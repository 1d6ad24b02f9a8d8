/*
 * Wraps one Android codec entry plus its capabilities for a single MIME type, and searches the
 * device codec list for an encoder or decoder. The static search methods walk MediaCodecList in
 * index order. They skip entries whose encoder flag differs, match supported types
 * case-insensitively, wrap each match, and stop at the first one accepted by an exact driver name
 * or by a predicate. createCodec turns a chosen wrapper into a MediaCodec, and the query methods
 * read the capabilities cached at construction. compareTo and VideoCodecInfoComparator rank H.264
 * entries by High-profile support and level, while log and the ToString helpers print
 * capabilities. A static initializer tries once per class load to load a native library, records
 * the outcome and hands it to native initIDs.
 */
package com.jaltatia.clientservices.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.jaltatia.clientservices.media.Logger;

import java.util.Comparator;

/**
 * For internal use only 
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
class VideoCodecInfo
{
  /**
   * Written only by the static initializer and read through HasLibMediaNdk; it is true only after
   * loadLibrary returned normally. It is public and non-final, so other code can also assign it.
   */
  public static boolean s_bHasLibMediaNdk = false;
  
  /**
   * Runs once when the class is initialized, before any static method here can run. initIDs is
   * called whatever the load outcome, so the native side always receives the flag.
   */
  static
  { 
    try
    {
      // A library that cannot be found or linked raises UnsatisfiedLinkError, which is an Error
      // rather than an Exception, hence the multi-catch below.
      System.loadLibrary("mediandk");
      s_bHasLibMediaNdk = true;
    }
    catch(Exception | UnsatisfiedLinkError e)
    {
    // The failure is swallowed without logging, so the only trace of it is HasLibMediaNdk
    // returning false.
    s_bHasLibMediaNdk = false;
    }
    // This call sits outside the try, so anything it throws ends class initialization and later
    // uses of the class fail.
    initIDs( s_bHasLibMediaNdk);
  }
  
  
  /**
   * Implemented natively; it receives whether the library load succeeded.
   */
  private static native void initIDs(boolean hasLibMediaNdk);
  

  
  
  /**
   * These aliases hold platform color-format values, so callers can pass them straight to
   * supportsColorFormat or supportsColor.
   */
  public static final int COLOR_FORMAT_I420_OR_YV12 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;//19
  /** 21 { @link {@linkplain android.media.MediaCodecInfo.CodecCapabilities#COLOR_FormatYUV420SemiPlanar}
   *  */
  public static final int COLOR_FORMAT_NV21 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;//21
  /** 2130706688  { @link {@linkplain android.media.MediaCodecInfo.CodecCapabilities#COLOR_TI_FormatYUV420PackedSemiPlanar}
   *  */
  public static final int COLOR_FORMAT_NV12 = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;//2130706688
  
  /**
   * The isH264-style checks compare m_strFormat against these with case-sensitive equals, while
   * the search loops match types case-insensitively. A format passed in other case can therefore
   * find a codec yet not count as H.264 in compareTo.
   */
  public static final String VP8_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_VP8;
  public static final String H264_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
  public static final String H265_MIME_TYPE =MediaFormat.MIMETYPE_VIDEO_HEVC;
  public static final String H263_MIME_TYPE =MediaFormat.MIMETYPE_VIDEO_H263;
  
  
/**
 * Filter used by getDriverForFormat, findCodec and createCodec. test only sees candidates that
 * already match the requested direction and type, and the first true ends the search.
 */
public interface PredicateVideoCodecInfo 
{
     /**
     * Checks whether a codec is acceptable.
     *
     * @param codec possible codec information.
     * @return {@code true} if {@code codec} meets all the criteria
     *         defined by this instance; {@code false} otherwise.
     */
    public boolean test(VideoCodecInfo codec);
}

/**
 * Non-static inner class, so constructing one needs an enclosing VideoCodecInfo. Swapping the
 * arguments makes sorts descending. Example: if A supports AVC High and B does not, A.compareTo(B)
 * is 1, compare(A, B) is -1, and A sorts first.
 */
class VideoCodecInfoComparator implements Comparator<VideoCodecInfo>
{
   @Override
public int compare(VideoCodecInfo lhs, VideoCodecInfo rhs)
    {
        return rhs.compareTo(lhs);
    }
}


/**
 * Fixed by the constructor; isEncoder and createCodec report it.
 */
private boolean m_bEncoder = false;
/**
 * Holds the caller's spelling of the MIME type, not the codec's own listed spelling.
 */
private String m_strFormat = "";
private MediaCodecInfo m_info = null;
/**
 * Looked up once in the constructor; every supports/get query returns false or -1 when this is
 * null.
 */
private MediaCodecInfo.CodecCapabilities m_caps = null;

/**
 * info is dereferenced without a check, so it must be non-null. The search methods only construct
 * a wrapper after the codec listed the type.
 */
public VideoCodecInfo(boolean bEncoder, String strFormat, MediaCodecInfo info) 
{
  m_bEncoder =bEncoder;
  m_strFormat = strFormat;
  m_info = info;
  m_caps = m_info.getCapabilitiesForType(m_strFormat);
}

public static boolean HasLibMediaNdk()
{
  return s_bHasLibMediaNdk;
}

/**
 * Returns the name of the first codec the tester accepts, or "" when none matches or an error
 * occurs; it never returns null. A null tester makes findCodec throw internally on the first type
 * match, which it catches, so this method then returns "".
 */
public static String getDriverForFormat(boolean bEncoder, String strFormat, PredicateVideoCodecInfo tester)
{
  String strResult = "";
  Logger log = Logger.getInstance();
  try 
  {
    log.logW("Searching for " + ((bEncoder) ? "encoder" : "decoder") + " format:'" + strFormat + "'");
    VideoCodecInfo info = VideoCodecInfo.findCodec(bEncoder, strFormat, tester); 
    if(info!=null)
    {
      log.logW("driver='" + info.getName() + "'");
      strResult = info.getName();
    }
  } 
  catch (Throwable e)
  {
    log.logE(e, "Format not supported: " + strFormat);
  }
  return strResult;
}


/**
 * Picks a codec by exact, case-sensitive name among those with the right direction that list the
 * format. It returns null when none matches, and also when any platform call throws, because
 * Throwable is caught and logged.
 */
public static VideoCodecInfo findCodec(boolean bEncoder, String strFormat, String strDriver)
{
  VideoCodecInfo result = null;
  Logger log = Logger.getInstance();
  try 
  {
    log.logW("Searching for " + ((bEncoder) ? "encoder" : "decoder") + " format:'" + strFormat+"' driver:'"+strDriver+"'");
    int numCodecs = MediaCodecList.getCodecCount();
    MediaCodecInfo codecInfo =null;
    // The result == null test ends the outer scan once a match is found; the break below only
    // leaves the inner type loop.
    for (int i = 0; (i < numCodecs && result == null); i++)
    {
      codecInfo = MediaCodecList.getCodecInfoAt(i);
      // Drops decoders when an encoder is wanted, and the reverse.
      if (bEncoder != codecInfo.isEncoder())
      {
          continue;
      }
      String[] types = codecInfo.getSupportedTypes();
      for (int j = 0; j < types.length; j++)
      {
        // The match ignores case, but the wrapper keeps the caller's strFormat rather than
        // types[j].
        if (types[j].equalsIgnoreCase(strFormat))
        {
          VideoCodecInfo videoCodecInfo = new VideoCodecInfo(bEncoder, strFormat, codecInfo);
          if(videoCodecInfo.getName().equals(strDriver))
          {
            log.logW("format '" + strFormat + "' supported by codec ");
            videoCodecInfo.log();
            result = videoCodecInfo;
            break;
          }
        
        }
      }
    }
  }
  catch (Throwable e)
  {
    log.logE(e, "Format not supported: " + strFormat);
  }
  return result;
}
  
/**
 * The first acceptable codec in MediaCodecList order wins; compareTo plays no part here. Returns
 * null when nothing passes or when anything throws, including a null tester.
 */
public static VideoCodecInfo findCodec(boolean bEncoder, String strFormat, PredicateVideoCodecInfo tester)
{
  VideoCodecInfo result = null;
  Logger log = Logger.getInstance();
  try 
  {
    int numCodecs = MediaCodecList.getCodecCount();
    MediaCodecInfo codecInfo = null;
    for (int i = 0; (i < numCodecs && result == null); i++)
    {
      codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (bEncoder != codecInfo.isEncoder())
      {
          continue;
      }
      String[] types = codecInfo.getSupportedTypes();
      for (int j = 0; j < types.length; j++)
      {
          if (types[j].equalsIgnoreCase(strFormat))
          {
            VideoCodecInfo videoCodecInfo = new VideoCodecInfo(bEncoder, strFormat, codecInfo);
            if(tester.test(videoCodecInfo))
            {
              log.logW("format '" + strFormat + "' supported by codec ");
              videoCodecInfo.log();
              result = videoCodecInfo;
              break;
            }
          }
      }
    }
  } 
  catch (Throwable e)
  {
    log.logE(e, "Format not supported: " + strFormat);
  }
  return result;
}

/**
 * Unlike findCodec, this logs every codec of the right direction that lists the format instead of
 * stopping at the first. Errors are ignored silently.
 */
public static void logCodecs(boolean bEncoder, String strFormat)
{
  try
  {
    int numCodecs = MediaCodecList.getCodecCount();
    MediaCodecInfo codecInfo = null;
    for (int i = 0; i < numCodecs; i++)
    {
      codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (bEncoder != codecInfo.isEncoder())
      {
          continue;
      }
      String[] types = codecInfo.getSupportedTypes();
      for (int j = 0; j < types.length; j++)
      {
          if (types[j].equalsIgnoreCase(strFormat))
          {
            VideoCodecInfo videoCodecInfo = new VideoCodecInfo(bEncoder, strFormat, codecInfo);
            videoCodecInfo.log();
          }
      }
    }
  } 
  catch (Throwable e)
  {
  }
}

  
/**
 * Returns null when no codec passes the tester, or when createCodec below fails.
 */
static MediaCodec createCodec(boolean bEncoder, String strFormat, PredicateVideoCodecInfo tester)
{
  MediaCodec result = null;
  VideoCodecInfo videoCodecInfo =VideoCodecInfo.findCodec(bEncoder, strFormat,tester);
  if(videoCodecInfo!=null)
  {
    result= videoCodecInfo.createCodec();
  }
  return result;
}
  
  
/**
 * When the name is empty the platform chooses a codec by type alone; otherwise exactly the named
 * codec is created. Failures are logged and yield null, so no exception reaches the caller.
 */
public MediaCodec createCodec()
{
MediaCodec codec = null;
  
Logger log = Logger.getInstance();
try 
{
  // getName returns "" when m_info is null or the platform name is empty; only then is the by-type
  // fallback used.
  if(getName().equals(""))
  {
    codec =  (isEncoder()) ? MediaCodec.createEncoderByType(m_strFormat) : MediaCodec.createDecoderByType(m_strFormat);
  }
  else
  {
    codec =  MediaCodec.createByCodecName(getName());
  }
  if (codec != null) 
  {
    log.logI("Created " + (isEncoder() ? "encoder" : "decoder") + " '" + getName() + "' for type:" + m_strFormat);
  } 
  else 
  {
    log.logE("Can not create " + (isEncoder() ? "encoder" : "decoder") + " '" + getName() + "' for type:" + m_strFormat);
  }
} 
catch (Throwable e)
{
  log.logE(e, "Can not create " + (isEncoder() ? "encoder" : "decoder") + " '" + getName() + "' for type:" + m_strFormat);
}
return codec;
}

/**
 * Orders first by format string. Only for H.264 are ties then broken: High-profile support beats
 * none; when both support High, the higher maximum High level wins and equal levels give 0; when
 * neither does, names decide. Same-format non-H.264 entries always compare as 0.
 */
public int compareTo(VideoCodecInfo other)
{
  int iResult = 0;
  iResult = this.m_strFormat.compareTo(other.m_strFormat);
  if(iResult==0)
  {
    if(this.isH264())
    {
      // supportsProfile is false without capabilities, so such a codec ranks as non-High.
      boolean bLocalHigh = this.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
      boolean bOtherHigh = other.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
      if(bLocalHigh && bOtherHigh==false)
      {
        iResult = 1;
      }
      else if(bLocalHigh==false && bOtherHigh)
      {
        iResult = -1;
      }
      else if(bLocalHigh==true && bOtherHigh)
      {
        // getMaxLevel compares the raw level constants numerically; a codec whose larger value
        // wins gets 1, so VideoCodecInfoComparator lists it first.
        int nLocalMaxLevel = this.getMaxLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        int nOtherMaxLevel = other.getMaxLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        if(nLocalMaxLevel>nOtherMaxLevel)
        {
          iResult=1;
        }
        else if(nLocalMaxLevel<nOtherMaxLevel)
        {
          iResult=-1;
        }
      }
      else
      {
        // Only reached when neither codec supports High; the result is plain lexicographic name
        // order.
        iResult = this.getName().compareTo(other.getName());
      }
    }
  }
  return iResult;
}

public String getName()
{
  // Yields "" rather than null when no codec info is held.
  return m_info!=null ? m_info.getName() : "";
}

public boolean isEncoder()
{
  return m_bEncoder;
}

public String getFormat()
{
  return m_strFormat;
}

public boolean isH265()
{
  // Exact, case-sensitive comparison with the platform MIME constant; the same rule applies to the
  // checks below.
  return m_strFormat.equals(H265_MIME_TYPE);
}

public boolean isH264()
{
  return m_strFormat.equals(H264_MIME_TYPE);
}

public boolean isH263()
{
  return m_strFormat.equals(H263_MIME_TYPE);
}

public boolean isVP8()
{
  return m_strFormat.equals(VP8_MIME_TYPE);
}

/**
 * Linear scan of the color formats the codec advertises for this type; false when there are no
 * capabilities.
 */
public boolean supportsColorFormat(int color)
{  
  if(m_caps!=null)
  {
    for (int colorFormat : m_caps.colorFormats)
    {
        if (colorFormat == color) 
        {
            return true;
        }
    }
  }
  return false;
}

/**
 * True if any profile-level entry has this profile, whatever its level.
 */
public boolean supportsProfile(int profile)
{
  
  if(m_caps!=null)
  {
    for (CodecProfileLevel profileLevel : m_caps.profileLevels)
    {
      if(profileLevel.profile ==  profile)
      {
        return true;
      }
    }
  }
  return false;
}

/**
 * Requires an entry with exactly this level, not at least this level. A codec that lists only a
 * higher level for the profile returns false here.
 */
public boolean supportsProfileAndLevel(int profile, int level)
{
  if(m_caps!=null)
  {
    for (CodecProfileLevel profileLevel : m_caps.profileLevels)
    {
      if(profileLevel.profile ==  profile)
      {
        if(profileLevel.level ==  level)
        {
          return true;
        }
      }
    }
  }
  return false;
}

/**
 * Largest numeric profile constant among the entries, or -1 when there are none or no
 * capabilities.
 */
public int getMaxProfile()
{
  int profile = -1;
  if(m_caps!=null)
  {
    for (CodecProfileLevel profileLevel : m_caps.profileLevels)
    {
      if(profileLevel.profile>profile)
      {
        profile=profileLevel.profile;
      }
    }
  }
  return profile;
}

/**
 * Returns -1 when the profile is absent, so any listed level ranks above an unsupported profile in
 * compareTo.
 */
public int getMaxLevel(int profile)
{
  int level = -1;
  if(m_caps!=null)
  {
    for (CodecProfileLevel profileLevel : m_caps.profileLevels)
    {
      if(profileLevel.profile == profile)
      {
        if(profileLevel.level > level)
        {
          level=profileLevel.level;
        }
      }
    }
  }
  return level;
}

/**
 * Performs the same scan as supportsColorFormat, with the same result for every input.
 */
public boolean supportsColor(int color)
{  
  if(m_caps!=null)
  {
    for (int colorFormat : m_caps.colorFormats)
    {
        if (colorFormat == color) 
        {
            return true;
        }
    }
  }
  return false;
}

/**
 * Range.contains includes both ends, so a bps exactly at the lower or upper limit counts as
 * supported.
 */
public boolean supportsBps(int bps)
{
  if(m_caps!=null)
  {
    VideoCapabilities videoCaps = m_caps.getVideoCapabilities();
   return videoCaps.getBitrateRange().contains(bps);
  }
  return false;
}

/**
 * fps is checked as an integer against the codec's inclusive frame-rate range.
 */
public boolean supportsFps(int fps)
{
  if(m_caps!=null)
  {
    VideoCapabilities videoCaps = m_caps.getVideoCapabilities();
    return videoCaps.getSupportedFrameRates().contains(fps);
  }
  return false;
}

  
  

/**
 * Writes several warning lines about this codec. The whole body sits in a catch-all, so logging
 * can never throw to the caller.
 */
public void log()
{
  try
  {
  Logger log = Logger.getInstance();
  // Lists every type the codec supports, not only m_strFormat.
  log.logW(getName()+" supports:["+TextUtils.join(",",m_info.getSupportedTypes())+"]");
  if(m_caps!=null)
  {
  
   log.logW(getName()+" mime-type:'"+m_caps.getMimeType()+"'  default:"+m_strFormat);
   
   VideoCapabilities videoCaps = m_caps.getVideoCapabilities();
   String output = "";
   if(videoCaps!=null)
   {
     output = output+" bps:"+videoCaps.getBitrateRange().toString();
     output = output+" fps:"+videoCaps.getSupportedFrameRates().toString();
     output = output+" width:"+videoCaps.getSupportedWidths().toString();
     output = output+" align:"+videoCaps.getWidthAlignment();
     output = output+" height:"+videoCaps.getSupportedHeights().toString();
     output = output+" align:"+videoCaps.getHeightAlignment();
     log.logW(getName()+output);
   }
   
   output = "";
     // Grouping relies on entries with the same profile being adjacent. Profiles A, A, B give "
     // profile:A [l1, l2]" then " profile:B [l3]", and a profile that reappears later gets a
     // second line. Names come from the AVC tables, so profiles of other formats may print as
     // unknown hex.
     int lastProfile = -1;
     // one log line per profile, listing all of its levels
     for (CodecProfileLevel profileLevel : m_caps.profileLevels)
     {
       // A new profile first closes and logs the previous group, if any, before starting its own
       // bracket.
       if(lastProfile != profileLevel.profile)
       {
         if(output.length()!=0)
         {
           output=output+ "]";
             log.logW(getName()+output);
         }
         output = " profile:"+AvcProfileToString(profileLevel.profile);
         output = output+" ["+AvcLevelToString(profileLevel.level);
       }
       else
       {
         output = output+", "+AvcLevelToString(profileLevel.level);
       }
       lastProfile = profileLevel.profile;
     }
     // Flushes the last open group, which the loop never logs itself.
     if(output.length()!=0)
     {
       output=output+ "]";
       log.logW(getName()+output);
     }
   
   output = "";
   // Joins every advertised color format with ", "; no line is logged when the list is empty.
   for (int colorFormat : m_caps.colorFormats)
   {
     if(output.length()!=0)
     {
       output=output+", ";
     }
      output = output+ColorToString(colorFormat);
   }
   if(output.length()!=0)
   {
     log.logW(getName()+" color formats: "+" "+ output);
   }
   
  }
  }catch(Throwable e) {};
}
  

/**
 * Maps AVC profile constants to names. Any other value is printed as eight uppercase hex digits,
 * so 10 becomes <unknown:0x0000000A>.
 */
public static String AvcProfileToString(int profile)
{
  String result = "";
  switch(profile)
  {
  case CodecProfileLevel.AVCProfileMain: 
    result = "Main";
    break;
  case CodecProfileLevel.AVCProfileBaseline: 
    result = "Baseline";
    break;
  case CodecProfileLevel.AVCProfileConstrainedBaseline: 
    result = "ConstrainedBaseline";
    break;
  case CodecProfileLevel.AVCProfileConstrainedHigh: 
    result = "ConstrainedHigh";
    break;
  case CodecProfileLevel.AVCProfileExtended: 
    result = "Extended";
    break;
  case CodecProfileLevel.AVCProfileHigh: 
    result = "High";
    break;
  case CodecProfileLevel.AVCProfileHigh10: 
    result = "High10";
    break;
  case CodecProfileLevel.AVCProfileHigh422: 
    result = "High422";
    break;
  case CodecProfileLevel.AVCProfileHigh444: 
    result = "High444";
    break;
 default:
   result = "<unknown:"+String.format("0x%08X", profile) + ">";
   break;
  }
  return result;
}

/**
 * Maps AVC level constants to their dotted names, with the same hex fallback for values outside
 * the table.
 */
public static String AvcLevelToString(int level)
{
  String result = "";
  switch(level)
  {
  case CodecProfileLevel.AVCLevel1: 
    result = "1";
    break;
  case CodecProfileLevel.AVCLevel1b: 
    result = "1b";
    break;
  case CodecProfileLevel.AVCLevel11: 
    result = "1.1";
    break;
  case CodecProfileLevel.AVCLevel12: 
    result = "1.2";
    break;
  case CodecProfileLevel.AVCLevel13: 
    result = "1.3";
    break;
  case CodecProfileLevel.AVCLevel2: 
    result = "2";
    break;
  case CodecProfileLevel.AVCLevel21: 
    result = "2.1";
    break;
  case CodecProfileLevel.AVCLevel22: 
    result = "2.2";
    break;
  case CodecProfileLevel.AVCLevel3: 
    result = "3";
    break;
  case CodecProfileLevel.AVCLevel31: 
    result = "3.1";
    break;
  case CodecProfileLevel.AVCLevel32: 
    result = "3.2";
    break;
  case CodecProfileLevel.AVCLevel4: 
    result = "4";
    break;
  case CodecProfileLevel.AVCLevel41: 
    result = "4.1";
    break;
  case CodecProfileLevel.AVCLevel42: 
    result = "4.2";
    break;
  case CodecProfileLevel.AVCLevel5: 
    result = "5";
    break;
  case CodecProfileLevel.AVCLevel51: 
    result = "5.1";
    break;
  case CodecProfileLevel.AVCLevel52: 
    result = "5.2";
    break;
 default:
   result = "<unknown:"+String.format("0x%08X", level) + ">";
   break;
  }
  return result;
}

/**
 * Maps color-format constants to short names, with the layout names in parentheses taken as
 * written. Unlisted values fall back to the eight-digit hex form used by the other helpers.
 */
public static String ColorToString(int color)
{
  String result = "";
  switch(color)
  {
  case MediaCodecInfo.CodecCapabilities.COLOR_Format12bitRGB444: 
    result = "12bitRGB444";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitARGB1555: 
    result = "16bitARGB1555";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitARGB4444: 
    result = "16bitARGB4444";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitBGR565: 
    result = "16bitBGR565";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565: 
    result = "16bitRGB565";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format18BitBGR666: 
    result = "18BitBGR666";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format18bitARGB1665: 
    result = "18bitARGB1665";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format18bitRGB666: 
    result = "18bitRGB666";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format19bitARGB1666: 
    result = "19bitARGB1666";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format24BitABGR6666: 
    result = "24BitABGR6666";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format24BitARGB6666: 
    result = "24BitARGB6666";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitARGB1887: 
    result = "24bitARGB1887";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR888: 
    result = "24bitBGR888";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888: 
    result = "24bitRGB888";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format25bitARGB1888: 
    result = "25bitARGB1888";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888: 
    result = "32bitARGB8888";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888: 
    result = "32bitABGR8888";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888: 
    result = "32bitBGRA8888";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_Format8bitRGB332: 
    result = "8bitRGB332";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatCbYCrY: 
    result = "CbYCrY";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatCrYCbY: 
    result = "CrYCbY";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatL16: 
    result = "L16";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatL2: 
    result = "L2";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatL24: 
    result = "L24";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatL32: 
    result = "L32";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatL4: 
    result = "L4";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatL8: 
    result = "L8";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatMonochrome: 
    result = "Monochrome";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer10bit: 
    result = "RawBayer10bit";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer8bit: 
    result = "RawBayer8bit";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer8bitcompressed: 
    result = "RawBayer8bitcompressed";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface: 
    result = "Surface";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr: 
    result = "YCbYCr";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb: 
    result = "YCrYCb";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar: 
    result = "YUV411PackedPlanar";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar: 
    result = "YUV411Planar";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar: 
    result = "YUV420PackedPlanar (I420)";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: 
    result = "YUV420PackedSemiPlanar (NV21)";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: 
    result = "YUV420Planar (I420)";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: 
    result = "YUV420SemiPlanar (NV21)";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar: 
    result = "YUV422PackedPlanar";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar: 
    result = "YUV422PackedSemiPlanar";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar: 
    result = "YUV422Planar";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar: 
    result = "YUV422SemiPlanar";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Interleaved: 
    result = "YUV444Interleaved";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar: 
    result = "QCOM-YUV420SemiPlanar (NV12 ?)";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar: 
    result = "TI-YUV420PackedSemiPlanar (NV12)";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible:
    result = "RGBAFlexible";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBFlexible:
    result = "RGBFlexible";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
    result = "YUV420Flexible";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible:
    result = "YUV422Flexible";
    break;
  case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Flexible:
    result = "YUV444Flexible";
    break;
  default:
    result = "<unknown:"+String.format("0x%08X", color) + ">";
    break;
  }
  return result;
}
}
