package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.user.User;

/**
 * Hears the {@link Client}'s events: users created and removed by the engine, and the shutdown.
 */
public interface ClientListener {

    void onClientShutdown(Client client);

    void onClientUserCreated(Client client, User user);

    void onClientUserRemoved(Client client, User user);

    void onIdentityCertificateEnrollmentFailed(Client client, int errorCode, String errorType, String message);
}
