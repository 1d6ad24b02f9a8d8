/*
 * Receives the events of one Call, and each callback names the call it concerns, so one listener
 * added to several calls through Call.addListener can tell them apart. In the example the call's
 * state is set before onCallEstablished is called, so a listener that reads getState there sees
 * ESTABLISHED.
 */
package com.jaltatia.clientservices.call;

import java.util.List;
import java.util.Map;

/**
 * Hears the events of one {@link Call}.
 */
public interface CallListener {

    void onCallStarted(Call call);

    void onCallRemoteAlerting(Call call, boolean isEarlyMedia);

    void onCallRedirected(Call call);

    void onCallQueued(Call call);

    void onCallEstablished(Call call);

    /**
     * Passes the old address as well as the new one, so a listener need not have stored it.
     */
    void onCallRemoteAddressChanged(Call call, String oldAddress, String newAddress);

    void onCallHeld(Call call);

    void onCallUnheld(Call call);

    void onCallHeldRemotely(Call call);

    void onCallUnheldRemotely(Call call);

    void onCallJoined(Call call);

    /**
     * An ended call carries a CallEndReason, while a failed one (onCallFailed) carries a
     * CallException with a message.
     */
    void onCallEnded(Call call, CallEndReason endReason);

    void onCallFailed(Call call, CallException callFailureReason);

    void onCallDenied(Call call);

    void onCallIgnored(Call call);

    void onCallAudioMuteStatusChanged(Call call, boolean isMuted);

    void onCallSpeakerSilenceStatusChanged(Call call, boolean isSilenced);

    void onCallVideoChannelsUpdated(Call call, List<VideoChannel> videoChannels);

    void onCallIncomingVideoAddRequestReceived(Call call);

    void onCallIncomingVideoAddRequestAccepted(Call call, VideoChannel videoChannel);

    void onCallIncomingVideoAddRequestDenied(Call call);

    void onCallIncomingVideoAddRequestTimedOut(Call call);

    void onCallConferenceStatusChanged(Call call, boolean isConference);

    void onCallCapabilitiesChanged(Call call);

    void onCallServiceAvailable(Call call);

    void onCallServiceUnavailable(Call call);

    void onCallParticipantMatchedContactsChanged(Call call);

    void onCallDigitCollectionPlayDialTone(Call call);

    void onCallDigitCollectionCompleted(Call call);

    void onCallPrecedenceLevelChanged(Call call, CallPrecedenceLevel newCallPrecedenceLevel);

    /**
     * The preemption reason comes with the reinviteRequired flag. Neither this enum nor
     * CallPrecedenceLevel names values on the Java side, so a listener can only hand them on or
     * compare them.
     */
    void onCallPreempted(Call call, CallPreemptionReason callPreemptionReason, boolean reinviteRequired);

    void onCallExtraPropertiesChanged(Call call, Map<String, String> extraProperties);

    void onCallAllowedVideoDirectionChanged(Call call, AllowedVideoDirection allowedVideoDirection);
}
