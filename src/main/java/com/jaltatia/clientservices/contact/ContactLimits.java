package com.jaltatia.clientservices.contact;

/**
 * The limits of the contact service. The engine creates it.
 */
public interface ContactLimits {
}
