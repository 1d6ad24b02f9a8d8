package com.jaltatia.clientservices.credentials;

/**
 * Answers a challenge: the application provides a credential or refuses the request.
 */
public interface CredentialCompletionHandler {

    void onCredentialProvided(UserCredential credential);

    void onCredentialRequestRefused();
}
