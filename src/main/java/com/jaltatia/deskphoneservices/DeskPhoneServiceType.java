package com.jaltatia.deskphoneservices;

/**
 * The services whose state the application reports to the desk-phone platform.
 */
public enum DeskPhoneServiceType {
    /** SIP registration. */
    SIP,
    /** The unified services that sign in with SSO. */
    UL
}
