package com.jaltatia.deskphoneservices;

/**
 * The life cycle of the desk-phone service.
 */
enum DeskPhoneServiceState {
    UNINITIALIZED,
    INITIALIZING,
    INITIALIZED
}
