package com.jaltatia.deskphoneservices;

/**
 * The status of a {@link DeskPhoneServiceType} reported to the platform.
 */
public enum ServiceStatus {
    SUCCESS,
    FAIL
}
