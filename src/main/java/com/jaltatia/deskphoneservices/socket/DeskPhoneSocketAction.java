package com.jaltatia.deskphoneservices.socket;

/**
 * What is asked of the platform config socket.
 */
public enum DeskPhoneSocketAction {
    UNSPECIFIED,
    READ_CONFIGURATION,
    READ_CREDENTIALS
}
