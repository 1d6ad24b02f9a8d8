package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;

/**
 * An interface for receiving handset on/off hook events.
 */
public interface HandsetHookListener {

    /**
     * Called when the Service Layer receives an indication
     * that the specified handset is off hook.
     *
     * @param handsetType the type of the handset that is off hook
     */
    void onHandsetOffHook(@NonNull HandsetType handsetType);

    /**
     * Called when the Service Layer receives an indication
     * that the specified handset is on hook.
     *
     * @param handsetType the type of the handset that is on hook
     */
    void onHandsetOnHook(@NonNull HandsetType handsetType);
}
