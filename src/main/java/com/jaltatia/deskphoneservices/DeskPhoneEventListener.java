package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;

/**
 * Implement this interface to handle events that come from the DeskPhone native library.
 */
public interface DeskPhoneEventListener {

    /**
     * Signalled when a hardware type hook-off event has been detected.
     */
    void offHook(@NonNull HandsetType handsetType);

    /**
     * Signalled when a hardware type hook-on event has been detected.
     */
    void onHook(@NonNull HandsetType handsetType);

    /**
     * Signalled after the Deskphone services have been successfully initialized.
     */
    void onInitialised();

    /**
     * Signalled when Deskphone has sent user creation parameters.
     * @param userName Username to be used for user creation
     * @param completionHandler receipt of confirmation that the Deskphone application has created the
     * configuration data successfully/otherwise.
     */
    void onLogin (String userName, @NonNull CompletionHandler completionHandler);


    /**
     * Signalled when Deskphone reports a logout.
     */
    void onLogout();

    /**
     * Signalled when a hard button is released.
     * @param hardButtonType the event type
     */
    void onKeyUp(@NonNull HardButtonType hardButtonType);

    /**
     * Signalled when a hard button is pressed.
     * @param hardButtonType the event type
     */
    void onKeyDown(@NonNull HardButtonType hardButtonType);

    /**
     * Signals that a configuration change is required on Deskphone.
     * @param parameterName name of the config parameter to be changed.
     */
    void onConfigurationChange(String parameterName, @NonNull CompletionHandler completionHandler);
}
