package com.jaltatia.clientservices.call;

/**
 * The direction of a media channel.
 */
public enum MediaDirection {
    RECEIVE_ONLY
}
