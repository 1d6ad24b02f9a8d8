package com.jaltatia.clientservices.contact;

/**
 * What contact resolution looks at.
 */
public enum ResolveContactsScopeType {
}
