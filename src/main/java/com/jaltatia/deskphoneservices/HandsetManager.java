package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * An interface for managing handset information.
 */
public interface HandsetManager {

    /**
     * Returns the set of currently off hook handsets.
     *
     * @return the set of currently off hook handsets.
     */
    @NonNull
    Set<HandsetType> getOffHookHandsets();

    /**
     * Adds a listener for receiving handset on/off hook events.
     *
     * @param listener the listener to add
     */
    void addHandsetHookListener(@NonNull HandsetHookListener listener);

    /**
     * Removes a listener for receiving handset on/off hook events.
     *
     * @param listener the listener to remove
     */
    void removeHandsetHookListener(@NonNull HandsetHookListener listener);
}
