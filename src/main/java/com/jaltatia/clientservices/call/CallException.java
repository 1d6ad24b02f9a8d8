package com.jaltatia.clientservices.call;

/**
 * Why a call failed.
 */
public class CallException extends Exception {

    public CallException(String message) {
        super(message);
    }
}
