package com.jaltatia.clientservices.call;

/**
 * A video channel of a {@link Call}.
 */
public interface VideoChannel {

    MediaDirection getRequestedDirection();

    MediaDirection getNegotiatedDirection();
}
