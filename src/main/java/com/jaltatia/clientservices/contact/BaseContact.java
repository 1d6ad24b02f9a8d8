package com.jaltatia.clientservices.contact;

/**
 * The part of a contact that extended contact details are looked up for. The engine creates it.
 */
public interface BaseContact {
}
