package com.jaltatia.clientservices.call;

/**
 * The video directions a call allows. The engine reports it; the Java side names none of its values.
 */
public enum AllowedVideoDirection {
}
