/*
 * Drives the desk phone's MWI, headset, speaker, AMUTE and VMUTE LEDs by broadcasting an
 * LED-control Intent from listener callbacks on the client, its user's call and voice messaging
 * services, each call, and audio device selection. When the client creates a user, this controller
 * registers with that user's call and voice messaging services. Incoming and created calls get it
 * as a call listener, which onCallEnded removes again. Call events funnel into
 * processCallStateForButtonLeds and processMWILedEvent, which read the call service's current
 * calls and send on, off or blink. The controller also pauses configuration events while local
 * calls exist, and can defer a SIP failure report until no active local call remains.
 */
package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jaltatia.clientservices.call.AllowedVideoDirection;
import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallEndReason;
import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.call.CallListener;
import com.jaltatia.clientservices.call.CallPrecedenceLevel;
import com.jaltatia.clientservices.call.CallPreemptionReason;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.CallServiceListener;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.call.MediaDirection;
import com.jaltatia.clientservices.call.VideoChannel;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.RegistrationError;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingService;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingServiceListener;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingStatusParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles updating the LEDs to reflect current audio device and call service states.
 */
class DeskPhoneCallActionsController implements
        ClientListener,
        CallServiceListener,
        VoiceMessagingServiceListener,
        CallListener,
        AudioDeviceSelectionChangeListener {

    /**
     * Values placed in the broadcast's "id" extra by sendLEDIntent; each names one LED, and
     * resetLeds turns off all of them except, optionally, MWI.
     */
    private static final int MWI_LED_ID = 0;
    private static final int HEADSET_LED_ID = 1;
    private static final int SPEAKER_LED_ID = 2;
    private static final int AMUTE_LED_ID = 3;
    private static final int VMUTE_LED_ID = 4;

    /**
     * Active device types for which processCallStateForButtonLeds lights a transducer LED: SPEAKER
     * selects the speaker LED and every other member the headset LED, so in that method
     * WIRED_SPEAKER lights the headset LED, while onUserDeviceChanged maps it to the speaker LED.
     */
    private static final Set<AudioDevice.Type> TRANSDUCERS_WITH_LEDS = Collections.unmodifiableSet(EnumSet.of(
            AudioDevice.Type.WIRED_HEADSET,
            AudioDevice.Type.USB_HEADSET,
            AudioDevice.Type.SPEAKER,
            AudioDevice.Type.BLUETOOTH_HEADSET,
            AudioDevice.Type.WIRED_SPEAKER,
            AudioDevice.Type.RJ9_HEADSET));


    /**
     * Used only for BLINK: 500 ms on plus 500 ms off gives one blink per second.
     */
    private static final int LED_BLINK_ON_TIME_MS = 500;
    private static final int LED_BLINK_OFF_TIME_MS = 500;

    /**
     * Set by setErrorPendingForForceLogout and consumed in onCallEnded once no active local VoIP
     * call remains, so the SIP failure report waits for calls to end.
     */
    private boolean errorPending = false;
    private final Context context;
    private CallService callService;
    private VoiceMessagingService voiceMessagingService;
    /**
     * Last message-waiting flag from the voice messaging service; resetLeds(true) clears it
     * together with the MWI LED.
     */
    private boolean isMWI;
    /**
     * Nulled on client shutdown; processCallStateForButtonLeds reads its active device for every
     * non-null local call.
     */
    private AudioInterface audioInterface;

    /**
     * Creates an DeskPhoneCallActionsController that listens for changes to Call Service and Voicemail Service, and updates the LEDs accordingly
     *
     * @param context the Context
     * @param client  Client
     */
    DeskPhoneCallActionsController(@NonNull Context context, @NonNull Client client) {
        this.context = context;
        // Registering as client listener is what later hooks this controller to the user's call
        // and voice messaging services in onClientUserCreated.
        client.addListener(this);
        audioInterface = client.getMediaEngine().getAudioInterface();
        // Starts from a known state: all five LEDs off and isMWI false.
        resetLeds(true);
    }

    /**
     * Treats every in-progress state, held and transfer states included, as active; ENDING, IDLE,
     * IGNORED, ENDED and FAILED leave the result false. Used by hasActiveLocalVoIPCalls.
     */
    private static boolean isCallActive(@NonNull Call call) {

        boolean isActive = false;
        switch (call.getState()) {
            case INITIATING:
            case REMOTE_ALERTING:
            case ALERTING:
            case ESTABLISHED:
            case HOLDING:
            case HELD:
            case UNHOLDING:
            case TRANSFERRING:
            case BEING_TRANSFERRED:
            case RENEGOTIATING:
            case FAR_END_RENEGOTIATING:

                isActive = true;
                break;

            case ENDING:
            case IDLE:
            case IGNORED:
            case ENDED:
            case FAILED:
                break;
        }
        return isActive;
    }

    // =============================================================
    // Client Listener Implementation
    // =============================================================

    @Override
    public void onClientShutdown(Client client) {
        audioInterface = null;
    }

    @Override
    public void onClientUserCreated(Client client, User user) {
        // Either service may be null for a user; only non-null services get the listener, and both
        // are stored so onClientUserRemoved can detach them.
        voiceMessagingService = user.getVoiceMessagingService();
        if (voiceMessagingService != null) {
            voiceMessagingService.addListener(this);
        }

        callService = user.getCallService();
        if (callService != null) {
            callService.addListener(this);
        }
        Log.d("CallService=" + callService + ", VoiceMessagingService=" + voiceMessagingService);
    }

    /**
     * updates LED for Amute and Vmute when activated by local controller
     */
    private void handleMuteLedsAccordingToCallState(Call call) {
        // A null call leaves both mute LEDs unchanged.
        if (call != null) {
            sendLEDIntent(AMUTE_LED_ID, (call.isAudioMuted()) ? LedState.STEADY_ON : LedState.STEADY_OFF);
            // Video counts as muted only when the channel list exists and the mode is
            // RECEIVE_ONLY; a non-null but empty list with RECEIVE_ONLY still lights VMUTE.
            final boolean isAnyVideoMuted = (call.getVideoChannels() != null && (call.getVideoMode() == VideoMode.RECEIVE_ONLY));
            sendLEDIntent(VMUTE_LED_ID, (isAnyVideoMuted) ? LedState.STEADY_ON : LedState.STEADY_OFF);
        }

    }

    @Override
    public void onClientUserRemoved(Client client, User user) {
        // Listeners are removed before the fields are nulled so the old services stop calling
        // back; the reset then includes MWI because the user's message state no longer applies.
        if (voiceMessagingService != null) {
            voiceMessagingService.removeListener(this);
        }

        if (callService != null) {
            callService.removeListener(this);
        }

        voiceMessagingService = null;
        callService = null;
        resetLeds(true);
    }

    /**
     * The flag decides whether the MWI LED and isMWI are cleared too; call paths pass false so a
     * waiting-message indicator survives the end of calls, while construction and user removal
     * pass true.
     */
    void resetLeds(boolean isAlsoResetMWILed) {
        if (isAlsoResetMWILed){
            sendLEDIntent(MWI_LED_ID, LedState.STEADY_OFF);
            isMWI = false;
        }
        sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(AMUTE_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(VMUTE_LED_ID, LedState.STEADY_OFF);
    }

    @Override
    public void onIdentityCertificateEnrollmentFailed(Client client, int errorCode, String errorType, String message) {
        // No-op
    }

    // =============================================================
    // Call Service Listener Implementation
    // =============================================================

    @Override
    public void onIncomingCallReceived(CallService callService, Call call) {
        Log.d("onIncomingCallReceived");
        // Registering here and in onCallCreated is what delivers established, held, failed and
        // ended events for the call; onCallEnded removes the listener.
        call.addListener(this);
        // A ringing call makes the MWI LED blink via processMWILedEvent.
        processMWILedEvent();
        processCallStateForButtonLeds(call);
    }

    @Override
    public void onIncomingCallUndelivered(CallService callService, Call call) {
        // No-op
    }

    @Override
    public void onCallCreated(CallService callService, Call call) {
        Log.d("onCallCreated");
        call.addListener(this);
        // Configuration events stay paused while any local, non-ignored call exists; onCallRemoved
        // resumes them once none are left.
        if (areAnyUnIgnoredLocalCalls()) {
            Log.d("Pause the configuration processing for ongoing calls");
            DeskPhoneService deskPhoneService = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
            if (deskPhoneService != null) {
                deskPhoneService.pauseConfigurationEvents();
            }
        }
        processCallStateForButtonLeds(call);
    }

    /**
     * Maps one call's state to the transducer and mute LEDs. A null call turns off all non-MWI
     * LEDs only when no active local call remains; a remote call changes nothing.
     */
    private void processCallStateForButtonLeds(Call call){
        if (call == null) {
            if (!hasActiveLocalVoIPCalls()){
                Log.w("processCallStateForButtonLeds: on active calls - turning off all call leds");
                resetLeds(false);
            }
            return;
        }
        if (call.isRemote()) {
            Log.w("processCallStateForButtonLeds: call is remote no need to change any led");
            return;
        }

        final int callLedId;
        final int unactiveTransducerLedId;
        // The active device is read on every call so the lit transducer LED follows the current
        // audio routing.
        final AudioDevice.Type activeDeviceType = audioInterface.getActiveDevice().getType();

        // Devices outside the set, such as HANDSET, turn both transducer LEDs off and skip the
        // mute handling below entirely.
        if (!TRANSDUCERS_WITH_LEDS.contains(activeDeviceType)) {
            sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
            sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
            return;
        }

        final boolean speakerIsActive = activeDeviceType == AudioDevice.Type.SPEAKER;
        // Example: SPEAKER active gives callLedId 2 (speaker) and unactiveTransducerLedId 1
        // (headset); USB_HEADSET gives the reverse, so the headset LED lights and the speaker LED
        // goes off.
        callLedId = (speakerIsActive) ? SPEAKER_LED_ID : HEADSET_LED_ID;
        unactiveTransducerLedId = (speakerIsActive) ? HEADSET_LED_ID : SPEAKER_LED_ID;

        Log.d("processCallStateForButtonLeds: ledId=" + callLedId + " isSpeaker=" + speakerIsActive + " state=" + call.getState() +
                " remoteAddress=" + call.getRemoteAddress() + " remote number=" + call.getRemoteNumber());
        // Fetched once before the switch; HELD, IDLE and ENDED use it to show the call that now
        // has focus rather than the one that changed.
        Call activeCall = this.callService.getActiveCall();
        switch (call.getState()) {
            case ESTABLISHED:
                // Only video calls update VMUTE, from whether video is being sent; audio-only
                // calls (NONE) leave it alone before falling through to the AMUTE and transducer
                // updates.
                if(call.getVideoMode() != VideoMode.NONE) {
                    sendLEDIntent(VMUTE_LED_ID, isCallSendingVideo(call) ? LedState.STEADY_OFF : LedState.STEADY_ON);
                }
                // no break on purpose - fall through.
            case REMOTE_ALERTING:
                sendLEDIntent(AMUTE_LED_ID, call.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                sendLEDIntent(callLedId, LedState.STEADY_ON);
                sendLEDIntent(unactiveTransducerLedId, LedState.STEADY_OFF);
                break;
            case HELD:
                // When another local call is active, the mute LEDs mirror that call and the
                // transducer LEDs stay as they are. Otherwise, including the case of an initiating
                // call with no active call, the mute LEDs follow the held call and both transducer
                // LEDs go off.
                boolean hasCallInFocus = (activeCall != null && !activeCall.isRemote()) || this.callService.hasInitiatingCall();
                if (hasCallInFocus && activeCall != null) {
                    sendLEDIntent(AMUTE_LED_ID, activeCall.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(VMUTE_LED_ID, isCallSendingVideo(activeCall) ? LedState.STEADY_OFF : LedState.STEADY_ON);
                } else {
                    sendLEDIntent(AMUTE_LED_ID, call.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(VMUTE_LED_ID, call.getVideoMode() == VideoMode.RECEIVE_ONLY ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(callLedId, LedState.STEADY_OFF);
                    sendLEDIntent(unactiveTransducerLedId, LedState.STEADY_OFF);
                }
                break;

            case IDLE:
                // Only an outgoing idle call with no remote address changes LEDs: its transducer
                // LED is on while a local call is active or one is initiating.
                if (TextUtils.isEmpty(call.getRemoteAddress()) && !call.isIncoming()) {
                    hasCallInFocus = (activeCall != null && !activeCall.isRemote()) ||
                            this.callService.hasInitiatingCall();
                    sendLEDIntent(callLedId, (hasCallInFocus) ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(unactiveTransducerLedId, LedState.STEADY_OFF);
                }
                break;
            case ENDED:
                // With no calls left, every LED but MWI goes off; if an active call remains, the
                // LEDs mirror it and the method returns.
                Collection<Call> calls = this.callService.getCalls();
                if (calls.isEmpty()) {
                    resetLeds(false);
                    return;
                } else if (activeCall != null) {
                    sendLEDIntent(callLedId, LedState.STEADY_ON);
                    sendLEDIntent(unactiveTransducerLedId, LedState.STEADY_OFF);
                    sendLEDIntent(AMUTE_LED_ID, activeCall.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(VMUTE_LED_ID, activeCall.getVideoMode() == VideoMode.RECEIVE_ONLY ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    return;
                }
                // With no active call, the transducer LEDs go off unless a call is still
                // initiating.
                if (!this.callService.hasInitiatingCall()){
                    sendLEDIntent(callLedId, LedState.STEADY_OFF);
                    sendLEDIntent(unactiveTransducerLedId, LedState.STEADY_OFF);
                }
                // The list is read again; a null result is logged and leaves the mute LEDs
                // unchanged.
                calls = this.callService.getCalls();
                if (calls == null)
                {
                    Log.e("getCalls Returned NULL");
                    return;
                }

                // True for exactly one remaining call, whose mute states then drive AMUTE and
                // VMUTE; with two or more calls and none active, both mute LEDs go off. Example:
                // one held call left means the LEDs show its mute state.
                if(!calls.isEmpty() && calls.size() <= 1) {
                    sendLEDIntent(AMUTE_LED_ID, (calls.iterator().next()).isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(VMUTE_LED_ID, calls.iterator().next().getVideoMode() == VideoMode.RECEIVE_ONLY ? LedState.STEADY_ON : LedState.STEADY_OFF);
                } else {
                    sendLEDIntent(AMUTE_LED_ID, LedState.STEADY_OFF);
                    sendLEDIntent(VMUTE_LED_ID, LedState.STEADY_OFF);
                }
                break;
            case FAILED:
                // A failed call keeps the transducer LED on while other calls remain, and turns it
                // off when it was the last.
                calls = this.callService.getCalls();
                sendLEDIntent(callLedId, (!calls.isEmpty()) ? LedState.STEADY_ON : LedState.STEADY_OFF);
                sendLEDIntent(unactiveTransducerLedId,LedState.STEADY_OFF);
                break;

            // Transitional states change nothing here; a later event updates the LEDs.
            case ENDING:
            case INITIATING:
            case ALERTING:
            case HOLDING:
            case UNHOLDING:
            case TRANSFERRING:
            case BEING_TRANSFERRED:
            case IGNORED:
            case RENEGOTIATING:
            case FAR_END_RENEGOTIATING:
                break;
        }
    }

    @Override
    public void onCallRemoved(CallService callService, Call call) {
        Log.d("onCallRemoved " + call);
        // MWI is re-evaluated because the removed call may have been the ringing or ignored call
        // that kept it blinking.
        processMWILedEvent();
        // When the last local non-ignored call is gone, configuration processing resumes and the
        // LEDs clear. processCallStateForButtonLeds still runs afterwards and may relight LEDs
        // based on the removed call's state.
        if (!areAnyUnIgnoredLocalCalls()) {
            Log.d("Resume the configuration processing and reset K155 button leds after all calls are ended");
            DeskPhoneService deskPhoneService = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
            if (deskPhoneService != null) {
                deskPhoneService.resumeConfigurationEvents();
            }
            resetLeds(false);
        }
        processCallStateForButtonLeds(call);
    }

    @Override
    public void onCallServiceCapabilityChanged(CallService callService) {
        // No-op
    }

    @Override
    public void onActiveCallChanged(CallService callService, Call call) {
        // The LEDs are re-derived from the new active call; processCallStateForButtonLeds also
        // handles a null call.
        processCallStateForButtonLeds(call);
    }

    // =============================================================
    // Call Listener Implementation
    // =============================================================

    @Override
    public void onCallStarted(Call call) {
        // No-op
    }

    @Override
    public void onCallRemoteAlerting(Call call, boolean isEarlyMedia) {
        processCallStateForButtonLeds(call);
    }

    @Override
    public void onCallRedirected(Call call) {
        // No-op
    }

    @Override
    public void onCallQueued(Call call) {
        // No-op
    }

    @Override
    public void onCallEstablished(Call call) {
        Log.d("onCallEstablished: " + call);
        // Answering stops the blinking unless another call is still ringing or ignored.
        processMWILedEvent();
        processCallStateForButtonLeds(call);
    }

    @Override
    public void onCallRemoteAddressChanged(Call call, String oldAddress, String newAddress) {
        // No-op
    }

    @Override
    public void onCallHeld(Call call) {
        processCallStateForButtonLeds(call);
    }

    @Override
    public void onCallUnheld(Call call) {
        // No-op
    }

    @Override
    public void onCallHeldRemotely(Call call) {
        // No-op
    }

    @Override
    public void onCallUnheldRemotely(Call call) {
        // No-op
    }

    @Override
    public void onCallJoined(Call call) {

    }

    @Override
    public void onCallEnded(@NonNull Call call, CallEndReason endReason) {
        Log.d("onCallEnded: " + call);

        // LEDs are updated before the listener is removed, because this is the last callback this
        // controller gets for the call.
        processMWILedEvent();
        processCallStateForButtonLeds(call);

        call.removeListener(this);

        // Example: setErrorPendingForForceLogout runs during a call; when that call ends with no
        // other active local call, the flag clears and one SIP FAIL with SERVER_ENDED_ERROR is
        // sent. If another active call remains, the report waits for a later onCallEnded.
        if (errorPending && !hasActiveLocalVoIPCalls())
        {
            errorPending = false;
            DeskPhoneService deskPhoneService = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
            if (deskPhoneService != null) {
                deskPhoneService.sendServiceStateChange(DeskPhoneServiceType.SIP, ServiceStatus.FAIL, RegistrationError.SERVER_ENDED_ERROR, false);
            }
        }
    }

    /**
     * Defers the SIP failure report until calls end; see onCallEnded.
     */
    public void setErrorPendingForForceLogout() {
        errorPending = true;
    }

    /**
     * Cancels a deferred report so onCallEnded sends nothing.
     */
    public void resetErrorPendingForForceLogout() {
        errorPending = false;
    }

    /**
     * True if any local call is in a state isCallActive accepts; false when there is no call
     * service or no such call.
     */
    public boolean hasActiveLocalVoIPCalls() {

        if (callService == null) {
            return false;
        }

        Collection<Call> calls = callService.getCalls();
        for (Call nextCall : calls) {
            if (!nextCall.isRemote() && isCallActive(nextCall)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCallFailed(Call call, CallException callFailureReason) {
        Log.d("onCallFailed: " + call);
        processCallStateForButtonLeds(call);
    }

    @Override
    public void onCallDenied(Call call) {
        // No-op
    }

    @Override
    public void onCallIgnored(Call call) {
        Log.d("onCallIgnored: " + call);
    }

    @Override
    public void onCallAudioMuteStatusChanged(Call call, boolean isMuted) {
        // Sets AMUTE directly from the event, whether or not this call is the active one.
        sendLEDIntent(AMUTE_LED_ID, (isMuted) ? LedState.STEADY_ON : LedState.STEADY_OFF);
    }

    @Override
    public void onCallVideoChannelsUpdated(Call call, List<VideoChannel> videoChannels) {
        // VMUTE turns on if any local established call has receive-only video. Otherwise it turns
        // off only when hasActiveVideoCall finds a qualifying local call, and is left unchanged
        // when there is none.
        if (hasVideoMutedCall()) {
            sendLEDIntent(VMUTE_LED_ID, LedState.STEADY_ON);
        } else {
            if(hasActiveVideoCall()) {
                sendLEDIntent(VMUTE_LED_ID, LedState.STEADY_OFF);
            }
        }
    }

    /**
     * Uses isCallSendingVideo, which also returns true for calls whose video mode is DISABLE or
     * NONE, so any local audio-only call counts here.
     */
    private boolean hasActiveVideoCall() {
        boolean hasVideoSendingCall = false;
        if (callService == null) {
            return false;
        }

        Collection<Call> calls = callService.getCalls();
        for (Call nextCall : calls) {
            if (!nextCall.isRemote() && isCallSendingVideo(nextCall)) {
                hasVideoSendingCall = true;
                break;
            }
        }
        return hasVideoSendingCall;
    }

    private boolean hasVideoMutedCall() {
        boolean hasCameraMutedCall = false;
        if (callService == null) {
            return false;
        }

        Collection<Call> calls = callService.getCalls();
        for (Call nextCall : calls) {
            VideoMode videoDir = nextCall.getVideoMode();
            if (!nextCall.isRemote() && nextCall.getState() == CallState.ESTABLISHED) {
                if (nextCall.getVideoChannels()!= null && !nextCall.getVideoChannels().isEmpty()) {
                    VideoChannel channel = (nextCall.getVideoChannels().get(0));
                    // A call counts as camera-muted when its mode, or the first channel's
                    // negotiated or requested direction, is RECEIVE_ONLY; only the first channel
                    // is checked.
                    if(videoDir == VideoMode.RECEIVE_ONLY || channel.getNegotiatedDirection() == MediaDirection.RECEIVE_ONLY ||  channel.getRequestedDirection() == MediaDirection.RECEIVE_ONLY) {
                        hasCameraMutedCall = true;
                        break;
                    }
                }
            }
        }
        return hasCameraMutedCall;
    }

    /**
     * Returns true for a null call and for video modes DISABLE or NONE, so callers leave VMUTE off
     * for audio-only calls. Returns false for a video call that is not ESTABLISHED or has no
     * channels; otherwise true only for SEND_RECEIVE or SEND_ONLY. Example: an established
     * RECEIVE_ONLY call with a channel returns false, which lights VMUTE.
     */
    private boolean isCallSendingVideo(Call call){
        boolean videoIsActiveOnCall = true;
        if (call != null){
            if (call.getVideoMode() == VideoMode.DISABLE || call.getVideoMode() == VideoMode.NONE)
            return true;

            if (call.getState() != CallState.ESTABLISHED  || call.getVideoChannels() == null || call.getVideoChannels().isEmpty()) {
                return false;
            }
            videoIsActiveOnCall = (call.getVideoMode() == VideoMode.SEND_RECEIVE || call.getVideoMode() == VideoMode.SEND_ONLY);
        }
        return videoIsActiveOnCall;
    }

    @Override
    public void onCallIncomingVideoAddRequestReceived(Call call) {
        // no-op
    }

    @Override
    public void onCallIncomingVideoAddRequestAccepted(Call call, VideoChannel videoChannel) {
        // no-op
    }

    @Override
    public void onCallIncomingVideoAddRequestDenied(Call call) {
        // no-op
    }

    @Override
    public void onCallIncomingVideoAddRequestTimedOut(Call call) {
        // no-op
    }

    @Override
    public void onCallConferenceStatusChanged(Call call, boolean isConference) {
        // no-op
    }

    @Override
    public void onCallCapabilitiesChanged(Call call) {
        // no-op
    }

    @Override
    public void onCallServiceAvailable(Call call) {
        // no-op
    }

    @Override
    public void onCallServiceUnavailable(Call call) {
        // no-op
    }

    @Override
    public void onCallParticipantMatchedContactsChanged(Call call) {
        // no-op
    }

    @Override
    public void onCallDigitCollectionPlayDialTone(@NonNull Call call) {
        // no-op
    }

    @Override
    public void onCallDigitCollectionCompleted(@NonNull Call call) {
        // no-op
    }

    @Override
    public void onCallPrecedenceLevelChanged(@NonNull Call call, @NonNull CallPrecedenceLevel newCallPrecedenceLevel) {
        // no-op
    }

    @Override
    public void onCallPreempted(@NonNull Call call, @NonNull CallPreemptionReason callPreemptionReason, boolean reinviteRequired) {
        // no-op
    }

    @Override
    public void onCallSpeakerSilenceStatusChanged(@NonNull Call call, boolean isSilenced) {
        // no-op
    }

    // =============================================================
    // Voice Messaging Service Listener Implementation
    // =============================================================

    @Override
    public void onVoiceMessagingServiceAvailable(VoiceMessagingService voiceMessagingService) {
        // no-op
    }

    @Override
    public void onVoiceMessagingServiceUnavailable(VoiceMessagingService voiceMessagingService) {
        // no-op
    }

    @Override
    public void onMessageWaitingStatusChanged(VoiceMessagingService voiceMessagingService, VoiceMessagingStatusParameters voiceMessagingStatusParameters) {
        // The flag is stored so later call events can restore the steady state; while a call
        // rings, processMWILedEvent shows blinking instead.
        isMWI = voiceMessagingStatusParameters.getMessageWaiting();

        processMWILedEvent();
    }

    @Override
    public void onVoicemailNumberChanged(VoiceMessagingService voiceMessagingService, String voicemailNumber) {
        // no-op
    }

    @Override
    public void onCallExtraPropertiesChanged(@NonNull Call call, @NonNull Map<String, String> extraProperties) {
        // no-op
    }

    @Override
    public void onCallAllowedVideoDirectionChanged(@NonNull Call call, @NonNull AllowedVideoDirection allowedVideoDirection) {
        // no-op
    }

    // =====================================================================
    // MWI Led Logic
    // =====================================================================

    private void processMWILedEvent() {
        // Blinking takes priority: any ALERTING or IGNORED call gives BLINK, otherwise isMWI gives
        // STEADY_ON or STEADY_OFF. Example: with a message waiting, a ringing call makes the LED
        // blink, and answering it returns the LED to steady on.
        LedState mwiLedState = LedState.BLINK;
        final boolean isStatusAlerting = areAnyIncomingRingingOrIgnoredCalls();
        Log.i("Incoming / Ignored call state: " + isStatusAlerting);
        if (!isStatusAlerting) {
            mwiLedState = getMWILedState();
        }
        sendLEDIntent(MWI_LED_ID, mwiLedState);
    }

    private boolean areAnyIncomingRingingOrIgnoredCalls() {
        // A user may have voice messaging without a call service.
        if (callService == null) {
            return false;
        }

        // IGNORED calls count too, so the LED keeps blinking while an ignored call is still in the
        // service's list.
        for (Call call : callService.getCalls()) {
            CallState state = call.getState();
            if (state == CallState.ALERTING || state == CallState.IGNORED) {
                return true;
            }
        }
        return false;
    }

    private boolean areAnyUnIgnoredLocalCalls() {
        // Unlike the other scans, this one has no null check for callService; it skips remote
        // calls and ignored ones.
        for (Call call : callService.getCalls()) {
            CallState state = call.getState();
            if (!call.isRemote() && (state != CallState.IGNORED)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private LedState getMWILedState() {
        Log.i("MWI State is " + ((isMWI) ? "on" : "off"));
        return (isMWI) ? LedState.STEADY_ON : LedState.STEADY_OFF;

    }


    // =====================================================================
    // LedControl Intent
    // =====================================================================

    private void sendLEDIntent(int ledId, @NonNull LedState ledState) {
        // The state is encoded as on and off intervals: BLINK gives 500/500, STEADY_ON gives 1/0
        // and STEADY_OFF gives 0/1. The broadcast expects no reply.
        Log.i("Setting LED State to " + ledState);
        int statusOnTimeInterval = 0,
            statusOffTimeInterval = 0;

        switch (ledState) {
            case BLINK:
                statusOffTimeInterval = LED_BLINK_OFF_TIME_MS;
                statusOnTimeInterval = LED_BLINK_ON_TIME_MS;
                break;

            case STEADY_ON:
                statusOnTimeInterval = 1;
                break;

            case STEADY_OFF:
                statusOffTimeInterval = 1;
                break;

            default:
                break;
        }
        Intent ledControl = new Intent("com.jaltatia.endpoint.platform.LED_CONTROL");
        ledControl.putExtra("id", ledId);
        ledControl.putExtra("com.jaltatia.endpoint.platform.status_on_time_interval",statusOnTimeInterval);
        ledControl.putExtra("com.jaltatia.endpoint.platform.status_off_time_interval",statusOffTimeInterval);
        context.sendBroadcast(ledControl);
    }

    @Override
    public void onUserDeviceChanged(AudioDevice audioDevice) {
        // Before a user has a call service, both transducer LEDs are turned off.
        if (callService == null)
        {
            Log.w("onUserDeviceChanged called before call service init - resetting transducer leds" );
            sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
            sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
            return;
        }

        // A device change affects the LEDs only while a call is active or initiating, or a local
        // outgoing call has failed; otherwise the LEDs are left as they are. Device types not
        // listed reset every LED except MWI.
        if (callService.getActiveCall() != null || callService.hasInitiatingCall() || isOutgoingCallFailed()) {
            switch (audioDevice.getType()) {
                case WIRED_SPEAKER:
                case SPEAKER:
                    sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_ON);
                    sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
                    break;
                // Handsets have no LED, so both transducer LEDs go off.
                case HANDSET:
                case WIRELESS_HANDSET:
                    sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
                    sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
                    break;
                case BLUETOOTH_HEADSET:
                case WIRED_HEADSET:
                case USB_HEADSET:
                case RJ9_HEADSET:
                    sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
                    sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_ON);
                    break;
                default:
                    resetLeds(false);
                    break;
            }
        }
    }

    /**
     * True for a local outgoing call still in the list in state FAILED. It reads callService
     * without a null check; onUserDeviceChanged checks it before calling.
     */
    private boolean isOutgoingCallFailed() {
        for (Call call : callService.getCalls()) {
            CallState state = call.getState();
            if ((!call.isIncoming()) && (!call.isRemote()) && state == CallState.FAILED) {
                return true;
            }
        }
        return false;
    }
}
