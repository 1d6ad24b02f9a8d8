/*
 * The sixteen states that Call.getState reports; in the example a new call starts as INITIATING
 * and becomes ESTABLISHED.
 */
package com.jaltatia.clientservices.call;

/**
 * The states of a {@link Call}.
 */
public enum CallState {
    IDLE,
    INITIATING,
    ALERTING,
    REMOTE_ALERTING,
    ESTABLISHED,
    HOLDING,
    HELD,
    UNHOLDING,
    TRANSFERRING,
    BEING_TRANSFERRED,
    RENEGOTIATING,
    FAR_END_RENEGOTIATING,
    IGNORED,
    ENDING,
    ENDED,
    FAILED
}
