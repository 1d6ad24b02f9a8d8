package com.jaltatia.clientservices.media;

/**
 * DSCP precedence settings that a VoIP configuration may carry.
 */
public class DSCPPrecedenceConfiguration
{
}
