package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;

import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketAction;

/**
 * Receives data read from the platform socket together with the action it arrived with.
 */
public interface PlatformSocketDataListener {

    /**
     * Notifies about available new data on platform socket.
     */
    void onPlatformSocketDataAvailable(@NonNull DeskPhoneSocketAction action, @NonNull String data);

}
