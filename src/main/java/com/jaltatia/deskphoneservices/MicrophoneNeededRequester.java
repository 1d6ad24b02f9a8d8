/*
 * Broadcasts whether the microphone is needed, based on whether the current user's call service
 * has an active call. The constructor registers this object as a client listener. When a user is
 * created, it attaches a call listener to that user's call service, and it detaches that listener
 * on user removal or client shutdown. Each active-call change sends one of two fixed broadcast
 * actions.
 */
package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.content.Intent;

import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.CallServiceListener;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.user.User;

class MicrophoneNeededRequester implements ClientListener {

    public static final String TAG = "MicrophoneNeededRequester";

    /**
     * The two intents are built once and the same instances are reused for every broadcast.
     */
    private static final Intent MICROPHONE_NEEDED_INTENT = new Intent("com.jaltatia.android.deskphoneservices.action.MICROPHONE_NEEDED");
    private static final Intent MICROPHONE_NOT_NEEDED_INTENT = new Intent("com.jaltatia.android.deskphoneservices.action.MICROPHONE_NOT_NEEDED");

    /**
     * Holds the call service of the most recently created user, and is null when no listener is
     * attached.
     */
    private CallService callService;
    private final CallServiceListener callListener;

    public MicrophoneNeededRequester(final Context context, Client client) {
        callListener = new CallServiceListener() {

            @Override
            public void onIncomingCallReceived(CallService service, Call call) {
            }

            @Override
            public void onIncomingCallUndelivered(CallService service, Call call) {
            }

            @Override
            public void onCallCreated(CallService service, Call call) {
            }

            @Override
            public void onCallRemoved(CallService service, Call call) {
            }

            @Override
            public void onActiveCallChanged(CallService service, Call call) {
                final boolean microphoneNeeded;

                // Any non-null active call counts as needing the microphone; null means no call is
                // active.
                if (call != null) {
                    microphoneNeeded = true;
                }
                else {
                    microphoneNeeded = false;
                }

                Log.d("onActiveCallChanged: microphone needed=" +  microphoneNeeded);

                final Intent microphoneNeededIntent = microphoneNeeded
                    ? MICROPHONE_NEEDED_INTENT
                    : MICROPHONE_NOT_NEEDED_INTENT;

                context.sendBroadcast(microphoneNeededIntent);
            }

            @Override
            public void onCallServiceCapabilityChanged(CallService service) {
            }
        };

        // Registering here means a user created before construction is not seen by
        // onClientUserCreated.
        client.addListener(this);
    }

    @Override
    public void onClientShutdown(Client client) {
        if (callService != null) {
            callService.removeListener(callListener);
            // Clearing the field makes a later shutdown or user removal a no-op instead of a
            // second removal.
            callService = null;
        }
    }

    @Override
    public void onClientUserCreated(Client client, User user) {
        // The field is overwritten even when the new user has no call service.
        callService = user.getCallService();
        // A user may have no call service.
        if (callService != null) {
            callService.addListener(callListener);
        }
    }

    @Override
    public void onClientUserRemoved(Client client, User user) {
        if (callService != null) {
            callService.removeListener(callListener);
            callService = null;
        }
    }

    @Override
    public void onIdentityCertificateEnrollmentFailed(Client client, int errorCode,
                                                      String errorType, String message) {
    }
}
