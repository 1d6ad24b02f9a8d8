package com.jaltatia.clientservices.contact;

/**
 * Receives the user's own contact from the engine.
 */
public interface GetSelfContactCompletionHandler {
}
