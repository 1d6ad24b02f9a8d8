package com.jaltatia.clientservices.media.gui;

/**
 * A receiver of video frames in the media engine, such as an encoder or the local preview layer.
 */
public class VideoSink extends NativeObject
{
}
