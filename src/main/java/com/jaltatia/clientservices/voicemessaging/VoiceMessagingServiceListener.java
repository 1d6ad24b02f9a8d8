/*
 * Callbacks from a VoiceMessagingService for availability, message-waiting status and voicemail
 * number changes; each one passes the service it came from, so one listener can watch several.
 */
package com.jaltatia.clientservices.voicemessaging;

/**
 * Hears a {@link VoiceMessagingService}.
 */
public interface VoiceMessagingServiceListener {

    void onVoiceMessagingServiceAvailable(VoiceMessagingService voiceMessagingService);

    void onVoiceMessagingServiceUnavailable(VoiceMessagingService voiceMessagingService);

    void onMessageWaitingStatusChanged(VoiceMessagingService voiceMessagingService,
            VoiceMessagingStatusParameters voiceMessagingStatusParameters);

    void onVoicemailNumberChanged(VoiceMessagingService voiceMessagingService, String voicemailNumber);
}
