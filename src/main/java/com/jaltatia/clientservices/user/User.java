package com.jaltatia.clientservices.user;

import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingService;

/**
 * A user the engine created on the client, with its services and registration events.
 */
public interface User {

    String getUserId();

    CallService getCallService();

    VoiceMessagingService getVoiceMessagingService();

    void addRegistrationListener(UserRegistrationListener listener);

    void removeRegistrationListener(UserRegistrationListener listener);
}
