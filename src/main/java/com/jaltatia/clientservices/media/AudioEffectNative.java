/*
 * Wraps the platform's hardware gain control, noise suppression and echo cancellation effects for
 * one audio session id. A caller sets the session with setAudioSessionId; each start method checks
 * support through its has method, creates the platform effect object for the current session when
 * none exists, and enables it. When creation or enabling fails, the start method calls the
 * matching stop, so no half-set object is kept. Changing the session or shutting down stops all
 * three effects, because each object is bound to the session it was created for. The start and
 * stop methods synchronize on the instance and share the three effect fields and the session id.
 */
package com.jaltatia.clientservices.media;

import android.annotation.SuppressLint;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * An Audio Effect Manager that only supports Jelly Bean or higher (API 16)
 */
@SuppressWarnings({"unused", "CanBeFinal"})
class AudioEffectNative extends Logger
{
    //
    // package-internal methods
    //

    /**
     * AudioEffect Constructor.
     */
    AudioEffectNative()
    {
        logD("startup");
        // Nothing to do here right now
    }

    public void shutdown()
    {
        logD("shutdown");
        // Clearing the id first means every later start call returns false until a new id is set;
        // stop then disables and releases whatever effects exist.
        mSessionId = -1;
        stop();
    }

    public void setAudioSessionId(final int audioSessionId)
    {
        logD(": " + audioSessionId);
        // Setting the same id is a no-op, so attached effects stay enabled: 5 then 5 keeps them,
        // while 5 then 7 releases all three, and the caller must start them again for session 7.
        if (mSessionId != audioSessionId)
        {
            mSessionId = audioSessionId;
            stop();
        }
    }

    public void stop()
    {
        logD("");
        // Each stop is a no-op when its object is null, so calling this with no effects running is
        // harmless.
        stopAutomaticGainControl();
        stopNoiseSuppression();
        stopEchoCancellation();
    }

    public boolean deviceSupportsAudioEffects()
    {
        // Every has method needs this version check and the per-effect availability check to be
        // true together.
        return (WebRtcAudioUtils.runningOnJellyBeanOrHigher());
    }

    @SuppressLint("NewApi")
    public boolean hasAutomaticGainControl()
    {
        boolean bResult = false;
        // Checked on every start call, so the availability result is logged each time a start is
        // attempted.
        if (deviceSupportsAudioEffects() && WebRtcAudioEffects.canUseAutomaticGainControl())
        {
            bResult = true;
        }
        logI("= " + bResult);
        return bResult;
    }

    @SuppressLint("NewApi")
    public synchronized boolean startAutomaticGainControl() // lock(enter and leave)
    {
        boolean result = false;

        // Enable Automatic Gain Control
        if (hasAutomaticGainControl() && mSessionId != -1)
        {
            // Create the object.
            if (mAutomaticGainControl == null)
            {
                // The platform create call can throw or return null; both leave the field null and
                // lead to the unavailable branch below.
                try
                {
                    logD("creating native object");
                    mAutomaticGainControl = AutomaticGainControl.create(mSessionId);
                }
                catch (Exception e)
                {
                    logE("creating native object exception " + e);
                    mAutomaticGainControl = null;
                }
            }

            if (mAutomaticGainControl != null)
            {
                logI("");
                // SUCCESS is the only code treated as enabled; any other code is logged and counts
                // as failure.
                int iResult = mAutomaticGainControl.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS)
                {
                    result = true;
                }
                else
                {
                    logE("hardware failure code: " + iResult);
                }
            }
            else
            {
                logE("hardware unavailable");
            }
            // Failure releases the object so the next start builds a fresh one, while an object
            // that enables cleanly is reused on later starts.
            if (!result)
            {
                stopAutomaticGainControl();
            }
        }
        // False is also returned, without touching the field, when the effect is unsupported or no
        // session is set (id -1).
        return result;
    }

    // The object is released and the field cleared even when the disable fails, so the next start
    // creates a fresh object. True means it was disabled.
    @SuppressLint("NewApi")
    public synchronized boolean stopAutomaticGainControl()  // lock(enter and leave)
    {
        boolean result = false;
        // Release and end the object.
        if (mAutomaticGainControl != null)
        {
            logI("");
            int iResult = mAutomaticGainControl.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS)
            {
                result = true;
            }
            else
            {
                logE("hardware failure code: " + iResult);
            }
            mAutomaticGainControl.release();
            mAutomaticGainControl = null;
        }

        return result;
    }

    @SuppressLint("NewApi")
    public boolean hasEchoCancellation()
    {
        boolean bResult = false;
        if (deviceSupportsAudioEffects() && WebRtcAudioEffects.canUseAcousticEchoCanceler())
        {
            bResult = true;
        }
        logI("= " + bResult);
        return bResult;
    }

    @SuppressLint("NewApi")
    public synchronized boolean startEchoCancellation()  // lock(enter and leave)
    {
        boolean result = false;

        // Enable Echo Cancellation
        if (hasEchoCancellation() && mSessionId != -1)
        {
            // Mirrors the gain control path: create once per session, enable, and release on
            // failure.
            if (mEchoCanceller == null)
            {
                try
                {
                    logD("creating native object");
                    mEchoCanceller = AcousticEchoCanceler.create(mSessionId);
                }
                catch (Exception e)
                {
                    logE("creating native object exception " + e);
                    mEchoCanceller = null;
                }
            }
            if (mEchoCanceller != null)
            {
                logI("");
                // Any code other than SUCCESS falls through to the stop call below.
                int iResult = mEchoCanceller.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS)
                {
                    result = true;
                }
                else
                {
                    logE("hardware failure code: " + iResult);
                }
            }
            else
            {
                logE("hardware unavailable");
            }
            if (!result)
            {
                stopEchoCancellation();
            }
        }

        return result;
    }

    // Same rules as stopAutomaticGainControl: the object is always released and the field cleared,
    // and true means it was disabled.
    @SuppressLint("NewApi")
    public synchronized boolean stopEchoCancellation()  // lock(enter and leave)
    {
        boolean result = false;

        // Release and end the objects.
        if (mEchoCanceller != null)
        {
            logI("");
            int iResult = mEchoCanceller.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS)
            {
                result = true;
            }
            else
            {
                logE("hardware failure code: " + iResult);
            }
            mEchoCanceller.release();
            mEchoCanceller = null;
        }

        return result;
    }

    @SuppressLint("NewApi")
    public boolean hasNoiseSuppression()
    {
        boolean bResult = false;
        if (deviceSupportsAudioEffects() && WebRtcAudioEffects.canUseNoiseSuppressor())
        {
            bResult = true;
        }
        logI("= " + bResult);
        return bResult;
    }

    @SuppressLint("NewApi")
    public synchronized boolean startNoiseSuppression()  // lock(enter and leave)
    {
        boolean result = false;

        // Enable Noise Suppression
        if (hasNoiseSuppression() && mSessionId != -1)
        {
            // Same create, enable and release-on-failure sequence as the other two effects.
            if (mNoiseSuppressor == null)
            {
                try
                {
                    logD("creating native object");
                    mNoiseSuppressor = NoiseSuppressor.create(mSessionId);
                }
                catch (Exception e)
                {
                    logE("creating native object exception " + e);
                    mNoiseSuppressor = null;
                }
            }
            if (mNoiseSuppressor != null)
            {
                logI("");
                // A failed enable here releases the noise suppressor before returning false.
                int iResult = mNoiseSuppressor.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS)
                {
                    result = true;
                }
                else
                {
                    logE("hardware failure code: " + iResult);
                }
            }
            else
            {
                logE("hardware unavailable");
            }

            if (!result)
            {
                stopNoiseSuppression();
            }
        }

        return result;
    }

    // Same rules as stopAutomaticGainControl: the object is always released and the field cleared,
    // and true means it was disabled.
    @SuppressLint("NewApi")
    public synchronized boolean stopNoiseSuppression()  // lock(enter and leave)
    {
        boolean result = false;

        // Release and end the objects.
        if (mNoiseSuppressor != null)
        {
            logI("");
            int iResult = mNoiseSuppressor.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS)
            {
                result = true;
            }
            else
            {
                logE("hardware failure code: " + iResult);
            }
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }

        return result;

    }

    // -1 means no session; each start method refuses to create or enable an effect while it holds
    // this value.
    private int mSessionId = -1;

    // Null until a start call creates it; set back to null only by the matching stop, which also
    // releases it.
    private AcousticEchoCanceler mEchoCanceller = null;

    private AutomaticGainControl mAutomaticGainControl = null;
    private NoiseSuppressor mNoiseSuppressor = null;
}
