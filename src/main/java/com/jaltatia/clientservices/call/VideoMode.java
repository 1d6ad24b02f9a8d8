package com.jaltatia.clientservices.call;

/**
 * The video of a {@link Call}.
 */
public enum VideoMode {
    NONE,
    DISABLE,
    SEND_ONLY,
    RECEIVE_ONLY,
    SEND_RECEIVE
}
