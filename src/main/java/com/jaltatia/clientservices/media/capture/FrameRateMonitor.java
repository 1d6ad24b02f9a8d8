/*
 * Counts captured and delivered frames and turns them into measured per-second rates over windows
 * of at least five seconds. Callers bump a count for each frame with incCaptureFrameCount or
 * incDeliverFrameCount and then call updateFramerate, which closes a window once 5000 ms have
 * passed since it started. The requested rates are only stored and echoed in the log line. Every
 * method locks the instance, so a frame thread and getter callers can share one monitor.
 */
package com.jaltatia.clientservices.media.capture;

import android.os.SystemClock;

import com.jaltatia.clientservices.media.Logger;

class FrameRateMonitor
{
  private Logger           m_Log                  = Logger.getInstance();

  private long             m_lCaptureFrameCount   = 0L;
  private long             m_lDeliverFrameCount   = 0L;
  /**
   * Zero means no window has started yet, and the first increment or update sets it.
   */
  private long             m_lLastReportTime      = 0L;
  private int              m_nReqCaptureFrameRate = 30;
  private int              m_nReqDeliverFrameRate = 30;
  private int              m_nActCaptureFrameRate = 0;
  private int              m_nActDeliverFrameRate = 0;
  private String           m_strContext;

  FrameRateMonitor( String strContext )
  {
    m_strContext = strContext;
  }

  /**
   * Leaves m_lLastReportTime as it is, so the next window is still timed from the existing start.
   */
  public synchronized void reset()
  {
    m_lCaptureFrameCount = 0;
    m_lDeliverFrameCount = 0;
    m_nActCaptureFrameRate = 0;
    m_nActDeliverFrameRate = 0;
  }

  synchronized void setRequestedCaptureFrameRate(int nReqCaptureFrameRate)
  {
    m_nReqCaptureFrameRate = nReqCaptureFrameRate;
  }

  synchronized void setRequestedDeliverFrameRate(int nReqDeliverFrameRate)
  {
    m_nReqDeliverFrameRate = nReqDeliverFrameRate;
  }

  synchronized void incCaptureFrameCount()
  {
    m_lCaptureFrameCount++;
    if ( 0L == m_lLastReportTime )
    {
      m_lLastReportTime = SystemClock.elapsedRealtime();
    }
  }

  synchronized void incDeliverFrameCount()
  {
    m_lDeliverFrameCount++;
    if ( 0L == m_lLastReportTime )
    {
      m_lLastReportTime = SystemClock.elapsedRealtime();
    }
  }

  public synchronized int getRequestedCaptureFrameRate()
  {
    return m_nReqCaptureFrameRate;
  }

  public synchronized int getRequestedDeliverFrameRate()
  {
    return m_nReqDeliverFrameRate;
  }

  public synchronized int getMeasuredCaptureFrameRate()
  {
    return m_nActCaptureFrameRate;
  }

  public synchronized int getMeasuredDeliverFrameRate()
  {
    return m_nActDeliverFrameRate;
  }

  synchronized void updateFramerate()
  {

    long lNow = SystemClock.elapsedRealtime();
    if ( 0L == m_lLastReportTime )
    {
      m_lLastReportTime = lNow;
    }
    else
    {
      long lElapsed = lNow - m_lLastReportTime;
      if ( lElapsed >= 5000 )
      {
        // Integer division truncates, so 160 frames over 5300 ms gives 160*1000/5300 = 30.
        final int nActCaptureFrameRate = (int)(m_lCaptureFrameCount*1000L/lElapsed);
        final int nActDeliverFrameRate = (int)(m_lDeliverFrameCount*1000L/lElapsed);

        m_lCaptureFrameCount = 0L;
        m_lDeliverFrameCount = 0L;
        m_lLastReportTime = lNow;
        // The counts reset every window, but the measured rates and the log line change only when
        // either rate differs from the last window.
        if ( nActCaptureFrameRate != m_nActCaptureFrameRate ||
             nActDeliverFrameRate != m_nActDeliverFrameRate )
        {
          m_nActCaptureFrameRate = nActCaptureFrameRate;
          m_nActDeliverFrameRate = nActDeliverFrameRate;
          m_Log.logD(m_strContext+"capture[req:" + m_nReqCaptureFrameRate + " act:" + m_nActCaptureFrameRate +"]"+
                                  " deliver[req:" + m_nReqDeliverFrameRate+" act:" + m_nActDeliverFrameRate +"]");
        }
      }
    }
  }
}
