package com.jaltatia.clientservices.call;

import java.util.List;

/**
 * A user's calls, as the engine keeps them.
 */
public interface CallService {

    void addListener(CallServiceListener listener);

    void removeListener(CallServiceListener listener);

    /**
     * @return the call in focus, or null when there is none
     */
    Call getActiveCall();

    List<Call> getCalls();

    boolean hasInitiatingCall();

    boolean hasHeldCall();
}
