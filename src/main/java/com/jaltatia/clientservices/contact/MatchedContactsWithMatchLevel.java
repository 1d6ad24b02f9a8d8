package com.jaltatia.clientservices.contact;

/**
 * The contacts of a cached search with how well they match. The engine creates it.
 */
public interface MatchedContactsWithMatchLevel {
}
