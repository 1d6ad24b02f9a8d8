package com.jaltatia.deskphoneservices;

import android.content.Context;

import androidx.annotation.NonNull;

import com.jaltatia.clientservices.client.Client;

/**
 * Hands the identity certificate that the platform configures (PKCS12_IDENTITY_CERT with its
 * PKCS12PASSWORD) to the client's engine, which presents it when a server asks for one, and takes
 * it back when the configuration no longer carries it.
 */
class DeskPhoneIdentityCredentialHandler {

    @NonNull
    private final Client client;

    DeskPhoneIdentityCredentialHandler(@NonNull Context context, @NonNull Client client) {
        this.client = client;
    }

    void setIdentityCredential(String certificate, String password) {
        Log.i("Setting the identity credential from the platform configuration");
        nativeSetIdentityCredential(client, certificate, password);
    }

    void clearIdentityCredential() {
        Log.i("Clearing the identity credential");
        nativeClearIdentityCredential(client);
    }

    private native void nativeSetIdentityCredential(Client client, String certificate, String password);

    private native void nativeClearIdentityCredential(Client client);
}
