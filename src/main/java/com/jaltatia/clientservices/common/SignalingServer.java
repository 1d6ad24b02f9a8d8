package com.jaltatia.clientservices.common;

/**
 * A signaling server the engine registers with.
 */
public class SignalingServer {

    private final String hostname;

    public SignalingServer(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
