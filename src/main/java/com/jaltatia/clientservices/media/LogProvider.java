package com.jaltatia.clientservices.media;

/**
 * Receives the media engine's log messages.
 */
public interface LogProvider {

	void onLogMessage(String message, LogLevel level, String tag);
}
