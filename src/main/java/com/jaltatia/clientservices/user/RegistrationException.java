/*
 * Wraps a RegistrationError as a checked exception whose message is the error's name, or "null"
 * when no error is given.
 */
package com.jaltatia.clientservices.user;

/**
 * A registration failure with its {@link RegistrationError}.
 */
public class RegistrationException extends Exception {

    private final RegistrationError error;

    public RegistrationException(RegistrationError error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public RegistrationError getError() {
        return error;
    }
}
