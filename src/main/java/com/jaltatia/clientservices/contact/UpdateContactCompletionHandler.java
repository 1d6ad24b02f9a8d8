package com.jaltatia.clientservices.contact;

/**
 * Receives the result of updating a contact from the engine.
 */
public interface UpdateContactCompletionHandler {
}
