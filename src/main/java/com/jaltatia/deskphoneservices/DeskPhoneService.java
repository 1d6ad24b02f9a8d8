package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.RegistrationError;

/**
 * The public interface for the Android DeskPhone Service. An application that wants to
 * communicate via the DeskPhone Services API must implement this interface. It defines all the
 * methods that the DeskPhone Service needs to use. Implementing this interface allows the SDK to
 * notify the endpoint manager on when required services are ready and also allows the endpoint
 * manager to manage the service application according to platform specific conditions.
 */
public interface DeskPhoneService {
    /**
     * Pause registration or configuration events.
     *
     * @throws IllegalStateException if registration or configuration message pause has already been initialized
     */
    void pauseConfigurationEvents() throws IllegalStateException;

    /**
     * Resume registration or configuration events and process the ones received.
     *
     * @throws IllegalStateException if registration or configuration message have not been paused
     */
    void resumeConfigurationEvents() throws IllegalStateException;

    /**
     * Gets {@link AudioInterface} to communicate with the audio device.
     *
     * @return {@link AudioInterface}
     */
    @NonNull
    AudioInterface getAudioInterface();

    /**
     * Gets {@link HandsetManager} to communicate with the handsets.
     *
     * @return {@link HandsetManager}
     */
    @NonNull
    HandsetManager getHandsetManager();

    /**
     * Notifies the DeskPhone Services API of changes in service state.
     *
     * @param serviceType The type of service whose state has changed
     * @param status The new status for the service
     * @param error The new error code for the service
     * @param useDialNowSettingsOverride override existing value of Dial Now Settings
     */
    void sendServiceStateChange(@NonNull DeskPhoneServiceType serviceType, @NonNull ServiceStatus status, @NonNull RegistrationError error, boolean useDialNowSettingsOverride);

    /**
     * Notifies the DeskPhone Services API of changes in service state.
     *
     * @param serviceType The type of service whose state has changed
     * @param status The new status for the service
     * @param errorString The new error string for the service
     * @param useDialNowSettingsOverride override existing value of Dial Now Settings
     */
    void sendServiceStateChange(@NonNull DeskPhoneServiceType serviceType, @NonNull ServiceStatus status, @NonNull String errorString, boolean useDialNowSettingsOverride);

    /**
     * Pass the communications {@link Client} object to the SDK service for further use.
     *
     * @param client the communications client of the DeskPhone Service application
     */
    void updateCommunicationsClient(Client client);

    /**
     * Notify the service to (re)load its configuration
     */
    void onReloadConfiguration();

    /**
     * Notify the service that the deskphone has been remotely rebooted
     */
    void onRemoteReboot();

    /**
     * Queries whether this app is the active SDK Phone App.
     * This can only guaranteed to be useful on a Deskphone.
     *
     * @return true if the App is the active SDK Phone App
     */
    boolean isActiveSdkPhoneApp();
}
