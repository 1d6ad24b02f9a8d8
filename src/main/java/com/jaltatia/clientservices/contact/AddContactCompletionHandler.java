package com.jaltatia.clientservices.contact;

/**
 * Receives the result of adding a contact from the engine.
 */
public interface AddContactCompletionHandler {
}
