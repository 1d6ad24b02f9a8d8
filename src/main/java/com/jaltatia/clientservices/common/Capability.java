package com.jaltatia.clientservices.common;

/**
 * Whether the engine allows an operation. The engine creates it; the Java side hands it on.
 */
public interface Capability {
}
