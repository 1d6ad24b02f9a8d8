package com.jaltatia.clientservices.media.gui;

/**
 * A source of video frames in the media engine, such as the capture source or a decoder. The
 * engine binds its sinks to it.
 */
public class VideoSource extends NativeObject
{
}
