package com.jaltatia.clientservices.user;

/**
 * Why a registration failed, as the engine reports it.
 */
public enum RegistrationError {
    UNDEFINED,
    AUTHENTICATION_ERROR,
    SERVER_ENDED_ERROR
}
