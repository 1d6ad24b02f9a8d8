package com.jaltatia.clientservices.contact;

/**
 * The source of contacts.
 */
public enum ContactSourceType {
}
