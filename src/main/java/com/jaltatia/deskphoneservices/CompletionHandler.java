package com.jaltatia.deskphoneservices;

/**
 * Handed to the application with a configuration or login; the application calls
 * {@link #onFinish()} once it has applied it.
 */
public interface CompletionHandler {

    void onFinish();
}
