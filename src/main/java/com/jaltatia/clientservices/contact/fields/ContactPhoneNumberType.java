package com.jaltatia.clientservices.contact.fields;

/**
 * The type of a contact's phone number.
 */
public enum ContactPhoneNumberType {
}
