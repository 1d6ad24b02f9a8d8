/*
 * Adds to the public DeskPhoneService the hooks used inside the package: the command handler, the
 * hard-button and hook events, and the identity credential handler.
 */
package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;

interface DeskPhoneServiceInternal extends DeskPhoneService {

    @NonNull
    DeskPhoneCommandHandler getDeskPhoneCommandHandler();

    void handleHardButtonEvent(HardButtonType button, int status);

    void handleOffHookEvent(@NonNull HandsetType handsetType);

    void handleOnHookEvent(@NonNull HandsetType handsetType);

    @NonNull
    DeskPhoneIdentityCredentialHandler getDeskPhoneIdentityCredentialHandler();
}
