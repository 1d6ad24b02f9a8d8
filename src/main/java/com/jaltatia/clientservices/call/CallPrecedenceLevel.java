package com.jaltatia.clientservices.call;

/**
 * The precedence level of a call. The engine reports it; the Java side names none of its values.
 */
public enum CallPrecedenceLevel {
}
