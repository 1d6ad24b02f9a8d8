package com.jaltatia.clientservices.client;

import android.content.Context;

import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.VoIPConfigurationAudio;
import com.jaltatia.clientservices.media.VoIPConfigurationVideo;
import com.jaltatia.clientservices.user.User;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The class the application creates. It owns the media engine and hands the engine's events (a
 * user created or removed, the shutdown) to its {@link ClientListener}s.
 */
public class Client {

    /**
     * Log levels, from the most to the least severe.
     */
    public enum LogLevel {
        ERROR,
        WARNING,
        INFO,
        DEBUG;

        /**
         * A message is written when its level's value is not greater than the configured one.
         */
        public int intValue() {
            return ordinal();
        }
    }

    /**
     * Receives log messages.
     */
    public interface LogListener {
        void onLogMessage(LogLevel logLevel, String tag, String message);
    }

    private static LogLevel logLevel = LogLevel.ERROR;

    private final MediaServicesInstance mediaEngine;

    /**
     * Copy-on-write, so a listener may remove itself while being notified.
     */
    private final CopyOnWriteArraySet<ClientListener> listeners = new CopyOnWriteArraySet<>();

    public Client(Context context) {
        this(context, new VoIPConfigurationAudio(), new VoIPConfigurationVideo());
    }

    /**
     * Creates the client with the application's VoIP configurations, which the media engine
     * receives.
     */
    public Client(Context context, VoIPConfigurationAudio audioConfig, VoIPConfigurationVideo videoConfig) {
        mediaEngine = new MediaServicesInstance(context, audioConfig, videoConfig);
    }

    public MediaServicesInstance getMediaEngine() {
        return mediaEngine;
    }

    public void addListener(ClientListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ClientListener listener) {
        listeners.remove(listener);
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(LogLevel newLogLevel) {
        logLevel = newLogLevel;
    }

    // --------------------------------------------------------
    // CALLBACKS FROM NATIVE CODE
    // --------------------------------------------------------

    private void onUserCreated(User user) {
        for (ClientListener listener : listeners) {
            listener.onClientUserCreated(this, user);
        }
    }

    private void onUserRemoved(User user) {
        for (ClientListener listener : listeners) {
            listener.onClientUserRemoved(this, user);
        }
    }

    private void onShutdown() {
        for (ClientListener listener : listeners) {
            listener.onClientShutdown(this);
        }
    }
}
