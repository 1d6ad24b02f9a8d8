package com.jaltatia.clientservices.contact;

/**
 * What a contact search looks at.
 */
public enum ContactSearchScopeType {
}
