package com.jaltatia.clientservices.call;

import java.util.List;

/**
 * A call the engine created.
 */
public interface Call {

    void addListener(CallListener listener);

    void removeListener(CallListener listener);

    CallState getState();

    /**
     * @return true for a call held on another device, which this endpoint only shows
     */
    boolean isRemote();

    boolean isIncoming();

    boolean isAudioMuted();

    VideoMode getVideoMode();

    List<VideoChannel> getVideoChannels();

    String getRemoteAddress();

    String getRemoteNumber();
}
