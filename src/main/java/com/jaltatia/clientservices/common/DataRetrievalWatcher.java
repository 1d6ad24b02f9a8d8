package com.jaltatia.clientservices.common;

/**
 * The application's handle of a data retrieval. The engine maps it to its {@link DataRetrieval}.
 *
 * @param <T> the type of the items retrieved
 */
public class DataRetrievalWatcher<T> {
}
