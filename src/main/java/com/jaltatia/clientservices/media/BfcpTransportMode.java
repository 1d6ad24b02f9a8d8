package com.jaltatia.clientservices.media;

/**
 * Transport of the Binary Floor Control Protocol for content sharing.
 */
public enum BfcpTransportMode
{
    DISABLED
}
