/*
 * Reports a user's registration and unregistration with its signaling servers: in-progress,
 * success and failure events for each server, summary events for all registrations and for
 * finished unregistration, and the message body parts of a registration response. Every callback
 * receives the User, so a single listener can serve several users and tell their events apart.
 */
package com.jaltatia.clientservices.user;

import com.jaltatia.clientservices.common.MessageBodyPart;
import com.jaltatia.clientservices.common.SignalingServer;

import java.util.List;

/**
 * Hears a user's registration and unregistration with its signaling servers.
 */
public interface UserRegistrationListener {

    void onUserRegistrationInProgress(User user, SignalingServer signalingServer);

    void onUserRegistrationSuccessful(User user, SignalingServer signalingServer);

    /**
     * @param exception a {@link RegistrationException} carrying the cause
     */
    void onUserRegistrationFailed(User user, SignalingServer signalingServer, Exception exception);

    void onUserAllRegistrationsSuccessful(User user);

    void onUserAllRegistrationsFailed(User user, boolean retrying);

    void onUserUnregistrationInProgress(User user, SignalingServer signalingServer);

    void onUserUnregistrationSuccessful(User user, SignalingServer signalingServer);

    void onUserUnregistrationFailed(User user, SignalingServer signalingServer, Exception exception);

    void onUserUnregistrationComplete(User user);

    void onRegistrationResponsePayloadReceived(User user, List<MessageBodyPart> parts, SignalingServer signalingServer);
}
