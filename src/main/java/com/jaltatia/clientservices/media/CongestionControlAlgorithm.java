package com.jaltatia.clientservices.media;

/**
 * Video congestion control algorithm.
 */
public enum CongestionControlAlgorithm
{
    GOOGLE
}
