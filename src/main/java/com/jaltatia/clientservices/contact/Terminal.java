package com.jaltatia.clientservices.contact;

/**
 * A terminal found by a terminal search. The engine creates it.
 */
public interface Terminal {
}
