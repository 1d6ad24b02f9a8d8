package com.jaltatia.deskphoneservices;

/**
 * The desk phone's handsets and headsets that have a hook.
 */
public enum HandsetType {
    CORDLESS_HANDSET,
    WIRED_HANDSET,
    WIRED_HEADSET,
    WIRED_USB_HEADSET
}
