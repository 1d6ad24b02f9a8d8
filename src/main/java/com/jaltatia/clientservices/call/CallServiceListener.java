package com.jaltatia.clientservices.call;

/**
 * Hears the calls of a {@link CallService} come and go.
 */
public interface CallServiceListener {

    void onIncomingCallReceived(CallService callService, Call call);

    void onIncomingCallUndelivered(CallService callService, Call call);

    void onCallCreated(CallService callService, Call call);

    void onCallRemoved(CallService callService, Call call);

    void onCallServiceCapabilityChanged(CallService callService);

    /**
     * @param call the call now in focus, or null when there is none
     */
    void onActiveCallChanged(CallService callService, Call call);
}
