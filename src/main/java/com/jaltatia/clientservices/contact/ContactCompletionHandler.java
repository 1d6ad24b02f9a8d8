package com.jaltatia.clientservices.contact;

/**
 * Receives the result of a contact operation, such as a delete, from the engine.
 */
public interface ContactCompletionHandler {
}
