/*
 * Tracks which handsets are off hook and forwards hook changes to registered listeners.
 * handsetOffHook and handsetOnHook update the set first and then notify each listener, so a
 * listener that calls getOffHookHandsets sees the new state. Repeated events are still delivered
 * to listeners even when the set does not change.
 */
package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class HandsetManagerImpl implements HandsetManager {

    @NonNull
    private final Collection<HandsetHookListener> handsetHookListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final Set<HandsetType> offHookHandsets = EnumSet.noneOf(HandsetType.class);


    @VisibleForTesting
    void markHandsetOffHook(@NonNull HandsetType handsetType) {
        // Changes the state without notifying listeners.
        offHookHandsets.add(handsetType);
    }

    // ------------------------------------------------------------------------
    //
    //  HandsetManager methods
    //
    // ------------------------------------------------------------------------

    @Override
    @NonNull
    public Set<HandsetType> getOffHookHandsets() {
        // Returns a read-only view backed by the live set, so later hook changes show through it.
        return Collections.unmodifiableSet(offHookHandsets);
    }

    @Override
    public void addHandsetHookListener(@NonNull HandsetHookListener listener) {
        handsetHookListeners.add(listener);
    }

    @Override
    public void removeHandsetHookListener(@NonNull  HandsetHookListener listener) {
        handsetHookListeners.remove(listener);
    }

    // ------------------------------------------------------------------------
    //
    //  Methods for interaction with the Service Layer.
    //
    // ------------------------------------------------------------------------

    void handsetOffHook(@NonNull HandsetType handsetType) {
        offHookHandsets.add(handsetType);

        for (HandsetHookListener listener : handsetHookListeners) {
            listener.onHandsetOffHook(handsetType);
        }
    }

    void handsetOnHook(@NonNull HandsetType handsetType) {
        offHookHandsets.remove(handsetType);

        for (HandsetHookListener listener : handsetHookListeners) {
            listener.onHandsetOnHook(handsetType);
        }
    }
}
