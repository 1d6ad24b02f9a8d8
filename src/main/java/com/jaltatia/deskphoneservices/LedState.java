package com.jaltatia.deskphoneservices;

/**
 * How a desk-phone LED shows.
 */
enum LedState {
    STEADY_ON,
    STEADY_OFF,
    BLINK
}
