package com.jaltatia.clientservices.voicemessaging;

/**
 * A user's voicemail, as the engine reports it.
 */
public interface VoiceMessagingService {

    void addListener(VoiceMessagingServiceListener listener);

    void removeListener(VoiceMessagingServiceListener listener);
}
