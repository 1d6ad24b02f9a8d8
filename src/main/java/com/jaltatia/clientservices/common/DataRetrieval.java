package com.jaltatia.clientservices.common;

/**
 * The engine's side of a data retrieval, paired with the application's watcher.
 *
 * @param <T> the type of the items retrieved
 */
public interface DataRetrieval<T> {

    /**
     * Resets the retrieval before a new request starts on it.
     */
    void reInitialize();
}
