package com.jaltatia.clientservices.media;

/**
 * The media engine's video interface.
 */
public interface VideoInterface
{
}
