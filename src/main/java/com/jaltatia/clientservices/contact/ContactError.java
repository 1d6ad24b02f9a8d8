package com.jaltatia.clientservices.contact;

/**
 * An error the engine reports for a contact provider.
 */
public enum ContactError {
}
