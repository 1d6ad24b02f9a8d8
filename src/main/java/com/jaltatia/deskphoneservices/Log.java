package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatia.clientservices.client.Client;

/**
 * Wraps logging for the deskphone services client.
 *
 * By default only error messages are logged, but the log
 * level can be configured at startup.
 *
 */
public final class Log {

    /**
     * The tag used for all log messages.
     *
     */
    private static final String LIBRARY_TAG = "DeskPhoneServices";

    /**
     * A LogListener implementation that writes all messages to logcat.
     *
     */
    private static final Client.LogListener DEFAULT_LOG_LISTENER = new Client.LogListener() {
        // Levels outside the four known ones are written at INFO.
        @Override
        public void onLogMessage(Client.LogLevel logLevel, String tag, String message) {
            int androidLogLevel;

            switch (logLevel) {

                case ERROR:
                    androidLogLevel = android.util.Log.ERROR;
                    break;
                case WARNING:
                    androidLogLevel = android.util.Log.WARN;
                    break;
                case INFO:
                    androidLogLevel = android.util.Log.INFO;
                    break;
                case DEBUG:
                    androidLogLevel = android.util.Log.DEBUG;
                    break;
                default:
                    androidLogLevel = android.util.Log.INFO;
                    break;
            }

            // The tag argument is ignored, and LIBRARY_TAG is always used.
            android.util.Log.println(androidLogLevel, LIBRARY_TAG, message);
        }
    };

    /**
     * The current log listener.
     *
     */
    @NonNull
    private static Client.LogListener logListener = DEFAULT_LOG_LISTENER;

    /**
     * The current log level.
     *
     */
    @NonNull
    private static Client.LogLevel logLevel = Client.LogLevel.ERROR;

    /**
     * Gets the current LogListener.
     *
     * Default is a Log listener that prints all messages to logcat.
     *
     * @return The current LogListener.
     *
     */
    @NonNull
    public static Client.LogListener getLogListener() {
        return logListener;
    }

    /**
     * Sets a custom LogListener.
     *
     * Pass null to reset the log listener to the default printer that
     * prints all messages to logcat.
     *
     * @param newLogListener A new LogListener, or null to reset back to default.
     *
     */
    public static void setLogListener(@Nullable Client.LogListener newLogListener) {
        if (newLogListener == null) {
            // Null restores the logcat printer, so logListener is never null.
            logListener = DEFAULT_LOG_LISTENER;
        }
        else {
            logListener = newLogListener;
        }
    }

    /**
     * Gets the current log level.  Messages with this level or lower will
     * get printed.
     *
     * @return The current log level
     *
     */
    @NonNull
    public static Client.LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the current log level.  Any messages with this level or lower will get printed.
     *
     * @param newLogLevel Sets the level.
     *
     */
    public static void setLogLevel(@NonNull Client.LogLevel newLogLevel) {
        logLevel = newLogLevel;
    }

    /**
     * Logs an error message.
     *
     * @param message The message to log.
     *
     */
    public static void e(@NonNull String message) {
        writeMessage(Client.LogLevel.ERROR, message);
    }

    /**
     * Logs an error message and a throwable.
     *
     * @param message The message to log.
     * @param throwable The throwable to log.
     *
     */
    public static void e(@NonNull String message, @NonNull Throwable throwable) {
        writeMessage(Client.LogLevel.ERROR, message, throwable);
    }

    /**
     * Logs a warning message.
     *
     * @param message The message to log.
     *
     */
    public static void w(@NonNull String message) {
        writeMessage(Client.LogLevel.WARNING, message);
    }

    /**
     * Logs a warning message and a throwable.
     *
     * @param message The message to log.
     * @param throwable The throwable to log.
     *
     */
    public static void w(@NonNull String message, @NonNull Throwable throwable) {
        writeMessage(Client.LogLevel.WARNING, message, throwable);
    }

    /**
     * Logs an info message.
     *
     * @param message The message to log.
     *
     */
    public static void i(@NonNull String message) {
        writeMessage(Client.LogLevel.INFO, message);
    }

    /**
     * Logs an info message and a throwable.
     *
     * @param message The message to log.
     * @param throwable The throwable to log.
     *
     */
    public static void i(@NonNull String message, @NonNull Throwable throwable) {
        writeMessage(Client.LogLevel.INFO, message, throwable);
    }

    /**
     * Logs a debug message.
     *
     * @param message The message to log.
     *
     */
    public static void d(@NonNull String message) {
        writeMessage(Client.LogLevel.DEBUG, message);
    }

    /**
     * Logs a debug message and a throwable.
     *
     * @param message The message to log.
     * @param throwable The throwable to log.
     *
     */
    public static void d(@NonNull String message, @NonNull Throwable throwable) {
        writeMessage(Client.LogLevel.DEBUG, message, throwable);
    }

    /**
     * Writes a log message with the given level and an
     * optional throwable.  The current log level must be
     * at or above the given level for the message to be logged.
     *
     * @param messageLevel The level to use for the message.
     * @param message The message to log.
     * @param e The throwable to log, or null.
     *
     */
    public static void writeMessage(@NonNull Client.LogLevel messageLevel, @NonNull String message, @Nullable Throwable e) {
        // Only the throwable's toString is logged, not its stack trace. A null throwable still
        // adds a trailing newline.
        String exceptionString = (e == null) ? "" : e.toString();
        writeMessage(messageLevel, message + "\n" + exceptionString);
    }

    /**
     * Writes a log message with the given level.  The current log level must
     * be at or above the given level for the message to be logged.
     *
     * @param messageLevel The level to use for the message.
     * @param message The message to log.
     *
     */
    public static void writeMessage(@NonNull Client.LogLevel messageLevel, @NonNull String message) {
        // A message passes when its level's intValue is not greater than the configured level's.
        // Filtering happens here, so a custom listener only receives messages that pass.
        if (messageLevel.intValue() <= logLevel.intValue()) {
            logListener.onLogMessage(messageLevel, LIBRARY_TAG, message);
        }
    }

    //  This class cannot be instantiated
    private Log() {
    }
}
