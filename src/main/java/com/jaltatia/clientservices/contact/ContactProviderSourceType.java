package com.jaltatia.clientservices.contact;

/**
 * The provider a contact field comes from.
 */
public enum ContactProviderSourceType {
}
