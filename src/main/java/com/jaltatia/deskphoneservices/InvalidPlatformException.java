package com.jaltatia.deskphoneservices;

/**
 * Thrown when the desk-phone services are started on a device that is not a desk phone.
 */
public class InvalidPlatformException extends Exception {

    public InvalidPlatformException(String message) {
        super(message);
    }
}
