package com.jaltatia.clientservices.common;

/**
 * An object that holds native resources until it is disposed.
 */
public interface Disposable {

    void dispose();
}
