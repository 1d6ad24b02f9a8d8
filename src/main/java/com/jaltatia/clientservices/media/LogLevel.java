package com.jaltatia.clientservices.media;

/**
 * The media engine's log levels. The native side uses the ordinal, so the order is the engine's.
 */
public enum LogLevel {
	ERROR,
	WARN,
	INFO,
	DEBUG,
	VERBOSE;

	/**
	 * @return the level whose ordinal is value, or null for an unknown value
	 */
	public static LogLevel fromInt(int value) {
		for (LogLevel level : values()) {
			if (level.ordinal() == value) {
				return level;
			}
		}
		return null;
	}
}
