package com.jaltatia.deskphoneservices;

/**
 * The platform's commands, as the events receiver hands them to the service.
 */
interface DeskPhoneCommandHandler {

    void onConfigurationChange();

    void onLogin();

    void onLogout();
}
