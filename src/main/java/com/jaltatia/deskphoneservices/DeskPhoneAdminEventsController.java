package com.jaltatia.deskphoneservices;

import android.content.Context;

import androidx.annotation.NonNull;

import com.jaltatia.clientservices.client.Client;

/**
 * Created with each client the service uses, beside the call actions controller, for the
 * platform's administrative events. No such event is handled yet.
 */
class DeskPhoneAdminEventsController {

    DeskPhoneAdminEventsController(@NonNull Context context, @NonNull Client client) {
    }
}
