package com.jaltatia.clientservices.contact;

/**
 * A contact. The engine creates it; the Java side hands it on.
 */
public interface Contact {
}
