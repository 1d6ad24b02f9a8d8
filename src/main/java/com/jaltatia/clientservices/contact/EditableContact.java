package com.jaltatia.clientservices.contact;

/**
 * A contact being created or edited. The engine creates it.
 */
public interface EditableContact {
}
