/*
 * Turns the text blocks the platform sends into the state the deskphone service needs, and
 * broadcasts failure states when required settings are missing. onNewConfiguration reads the SIP
 * server settings, the unified-services flags and the identity certificate. onNewLoginCredentials
 * reads the SIP and SSO credentials. The two entry points share state through the fields, so each
 * one checks its own new data against what the other last stored. Failures are reported through
 * DeskPhoneService.sendServiceStateChange as a FAIL status with no retry.
 */
package com.jaltatia.deskphoneservices;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

class DeskphoneConfigurationMonitor {

    private static final boolean CONFIGURATION_SOCKET_DEBUGGING = false;

    /**
     * Matched exactly and case-sensitively against the SIP username; a match skips the
     * missing-SIP-config check in onNewConfiguration and the unified-credentials check in
     * onNewLoginCredentials.
     */
    private static final String ANONYMOUS_USERID = "anonymous";

    @NonNull
    private final DeskPhoneService deskPhoneService;

    // state of SIP configuration availability
    private boolean isSIPControllerListAvailable;
    private boolean isSIPDomainAvailable;

    /**
     * Set only by readSIPCredentials: null until the first credentials message arrives, and ""
     * when that message has no non-empty SIPUSERNAME.
     */
    private String sipUsername;

    // state of SIP credentials availability
    private boolean isSIPUsernameAvailable;
    private boolean isSIPPasswordAvailable;
    private boolean isSIPHA1Available;

    /**
     * Each flag is true only when its key's value parses to exactly 1, and each configuration
     * message overwrites all of them.
     */
    private boolean acsSSO;
    private boolean acsEnabled;
    private boolean esmSSO;
    private boolean esmEnabled;
    private boolean ewsSSO;
    private boolean ewsEnabled;
    private boolean upsSSO;
    private boolean upsEnabled;
    private boolean enableSSO;

    /**
     * Written by credentials messages and read together with the SSO flags from the last
     * configuration message.
     */
    private boolean isSSOUsernameAvailable;
    private boolean isSSOPasswordAvailable;

    /**
     * Set from outside; while it is false, a new configuration never reports missing SIP settings.
     */
    private boolean isVoipRegistered;

    DeskphoneConfigurationMonitor(@NonNull DeskPhoneService deskPhoneService) {
        this.deskPhoneService = deskPhoneService;
    }

    void setVoipRegistered(boolean state) {
        isVoipRegistered = state;
    }

    /**
     * Listener for incoming deskphone services data
     *
     * @param configuration The configuration String
     */
    void onNewConfiguration(@NonNull String configuration) {
        Map<String, String> configurationMap = parseConfiguration(configuration);

        // All three readers use the same parsed map, so the check below sees SIP flags from this
        // message but a username from the last credentials message.
        readUnifiedServicesConfigurations(configurationMap);

        readSIPConfiguration(configurationMap);

        readIdentityCredential(configurationMap);

        // For example, registered as "alice" with SIPDOMAIN present but SIP_CONTROLLER_LIST empty,
        // a SIP MISSING_CONFIGURATION failure is broadcast; as "anonymous", nothing is sent.
        if (isVoipRegistered && !isAnonymousSIPUser() && isSIPConfigMissing()) {
            // registered, but the new configuration lacks SIP settings
            sendSIPConfigMissingIntent();
        }
    }

    private void readIdentityCredential(Map<String, String> configurationMap) {
        DeskPhoneIdentityCredentialHandler deskPhoneIdentityCredentialHandler =
              DeskPhoneServiceLibrary.getDeskPhoneServiceInternal().getDeskPhoneIdentityCredentialHandler();

        // containsKey accepts keys with empty values; if either key is absent, any credential set
        // earlier is cleared.
        if (configurationMap.containsKey("PKCS12_IDENTITY_CERT") && configurationMap.containsKey("PKCS12PASSWORD")) {
            deskPhoneIdentityCredentialHandler.setIdentityCredential(
                                                                     configurationMap.get("PKCS12_IDENTITY_CERT"),
                                                                     configurationMap.get("PKCS12PASSWORD")
            );
        }
        else {
            deskPhoneIdentityCredentialHandler.clearIdentityCredential();
        }
    }

    /**
     * Listener for incoming credentials data
     *
     * @param configData The credentials string
     */
    void onNewLoginCredentials(@NonNull String configData) {
        Log.d("Login socket data from platform");

        Map<String, String> configurationMap = parseConfiguration(configData);

        logCredentialsConfiguration(configurationMap);

        readSIPCredentials(configurationMap);

        readUnifiedCredentials(configurationMap);

        // A SIP username plus either a password or an HA1 is enough credentials; the SIP flags
        // checked here come from the last configuration message, and before any configuration
        // arrives both are false, so the failure is sent.
        if (isSIPUsernameAvailable && (isSIPPasswordAvailable || isSIPHA1Available)) {
            if (isSIPConfigMissing()) {
                sendSIPConfigMissingIntent();
            }
        }

        // Uses the SSO and service flags stored by the last configuration message.
        if( !isAnonymousSIPUser()) {
            checkForMissingUnifiedCredentials();
        }
    }

    private static boolean isSettingAvailable( @NonNull final Map<String,String> configurationMap, @NonNull final String settingKey) {
        // Treats an absent key and an empty value the same way, as unavailable.
        return !TextUtils.isEmpty(configurationMap.get(settingKey));
    }

    private static boolean isSettingEnabledIfAvailable( @NonNull final Map<String,String> configurationMap, @NonNull final String settingKey) {
        // "1" gives true, while "0", "2" or an absent key give false; a non-integer such as "yes"
        // or " 1" throws NumberFormatException, which propagates out of onNewConfiguration.
        return isSettingAvailable(configurationMap,settingKey) && Integer.parseInt(configurationMap.get(settingKey)) == 1;
    }

    private void readSIPConfiguration(Map<String, String> configurationMap) {
        isSIPControllerListAvailable = isSettingAvailable(configurationMap, "SIP_CONTROLLER_LIST");
        isSIPDomainAvailable = isSettingAvailable(configurationMap, "SIPDOMAIN");
        Log.d("readSIPConfiguration isSIPControllerListAvailable:" + isSIPControllerListAvailable + " isSIPDomainAvailable:"
              + isSIPDomainAvailable);
    }


    private void readSIPCredentials(Map<String, String> configurationMap) {
        isSIPUsernameAvailable = isSettingAvailable(configurationMap,"SIPUSERNAME");
        // Keeps the field non-null after the first credentials message, so isAnonymousSIPUser can
        // compare it directly.
        sipUsername = isSIPUsernameAvailable ? configurationMap.get("SIPUSERNAME") : "";
        isSIPPasswordAvailable = isSettingAvailable(configurationMap,"SIPPASSWORD");
        isSIPHA1Available = isSettingAvailable(configurationMap,"SIPHA1");
        Log.d("readSIPCredentials isSIPUsernameAvailable:" + isSIPUsernameAvailable + " isSIPPasswordAvailable:"
              + isSIPPasswordAvailable + " isSIPHA1Available:" + isSIPHA1Available);
    }

    private boolean isSIPConfigMissing() {
        Log.d("Checking if SIPConfigMissing");
        // Missing if either setting is absent, so a domain without a controller list still counts
        // as missing.
        return !isSIPDomainAvailable || !isSIPControllerListAvailable;
    }

    private boolean isAnonymousSIPUser() {
        Log.i("sipUsername: "+sipUsername);
        // Returns false while sipUsername is still null or empty.
        return !TextUtils.isEmpty(sipUsername) && ANONYMOUS_USERID.equals(sipUsername);
    }

    /**
     * User IDs are logged with their values, but passwords and HA1 are logged only as present, so
     * secrets stay out of the log; keys with empty values are still reported.
     */
    private static void logCredentialsConfiguration(@NonNull Map<String,String> configurationMap) {
        StringBuilder buf = new StringBuilder(1024);

        if (configurationMap.containsKey("SSOUSERID")) {
            buf.append("SSOUSERID=");
            buf.append(configurationMap.get("SSOUSERID"));
            buf.append('\n');
        }
        if (configurationMap.containsKey("SIPUSERNAME")) {
            buf.append("SIPUSERID=");
            buf.append(configurationMap.get("SIPUSERNAME"));
            buf.append('\n');
        }
        if (configurationMap.containsKey("SSOPASSWORD")) {
            buf.append("SSO password is available\n");
        }
        if (configurationMap.containsKey("SIPHA1")) {
            buf.append("SIP HA1 is available\n");
        }
        if (configurationMap.containsKey("SIPPASSWORD")) {
            buf.append("SIP password is available\n");
        }
        Log.i("Credentials data received from platform:\n" + buf);
    }

    private void readUnifiedCredentials(@NonNull Map<String,String> configurationMap) {
        isSSOUsernameAvailable = isSettingAvailable(configurationMap,"SSOUSERID");
        isSSOPasswordAvailable = isSettingAvailable(configurationMap,"SSOPASSWORD");
    }

    private void readUnifiedServicesConfigurations(@NonNull Map<String,String> configurationMap) {
        enableSSO = isSettingEnabledIfAvailable(configurationMap,"SSOENABLED");
        esmSSO = isSettingEnabledIfAvailable(configurationMap,"ESMSSO");
        acsSSO = isSettingEnabledIfAvailable(configurationMap,"ACSSSO");
        ewsSSO = isSettingEnabledIfAvailable(configurationMap,"EWSSSO");
        upsSSO = isSettingEnabledIfAvailable(configurationMap,"UNIFIED_PORTAL_SSO");

        acsEnabled = isSettingEnabledIfAvailable(configurationMap,"ACSENABLED");
        esmEnabled = isSettingEnabledIfAvailable(configurationMap,"ESMENABLED");
        ewsEnabled = isSettingEnabledIfAvailable(configurationMap,"EWSENABLED");
        upsEnabled = isSettingEnabledIfAvailable(configurationMap,"UNIFIEDPORTALENABLED");
    }

    boolean isESMEnabled() {
        return esmSSO && esmEnabled;
    }

    boolean isACSEnabled() {
        return acsSSO && acsEnabled;
    }

    private void checkForMissingUnifiedCredentials() {
        // For example, SSOENABLED=1, ESMENABLED=1, ESMSSO=1 and no SSOPASSWORD log " ESM" and send
        // one UL MISSING_CREDENTIALS failure; if no service has both flags set, nothing is sent.
        if (enableSSO && (!isSSOUsernameAvailable || !isSSOPasswordAvailable)) {
            // Determine which services are using SSO and enabled
            boolean serviceUsingSSO = false;
            StringBuilder buf = new StringBuilder(32);

            if (this.esmEnabled && this.esmSSO) {
                serviceUsingSSO = true;
                buf.append(" ESM");
            }
            if (this.acsEnabled && this.acsSSO) {
                serviceUsingSSO = true;
                buf.append(" ACS");
            }
            if (this.ewsEnabled && this.ewsSSO) {
                serviceUsingSSO = true;
                buf.append(" EWS");
            }
            if (this.upsEnabled && this.upsSSO) {
                serviceUsingSSO = true;
                buf.append(" UPS");
            }
            if (serviceUsingSSO) {
                Log.w("Notifying platform of missing Unified credentials for" + buf);
                notifyPlatformMissingUnifiedCredentials();
            }
        }
    }

    private void notifyPlatformMissingUnifiedCredentials() {
        // Unified credentials are reported under the UL service type, not once for each service.
        sendMissingCredentialsIntent(DeskPhoneServiceType.UL);
    }

    private void sendMissingCredentialsIntent(DeskPhoneServiceType serviceType) {
        Log.i("Sending Missing credentials intent for: " + serviceType);
        deskPhoneService.sendServiceStateChange(serviceType, ServiceStatus.FAIL, "MISSING_CREDENTIALS", false);
    }

    private void sendSIPConfigMissingIntent() {
        Log.i("Sending Service state change intent. Missing SIP config");
        sendMissingConfigIntent(DeskPhoneServiceType.SIP);
    }

    /**
     * Send an 'missing configuration' service state change intent
     *
     * @param service The service
     */
    private void sendMissingConfigIntent(@NonNull DeskPhoneServiceType service) {
        deskPhoneService.sendServiceStateChange(service, ServiceStatus.FAIL, "MISSING_CONFIGURATION", false);
    }

    @NonNull
    private static Map<String, String> parseConfiguration(@NonNull String configurationString) {
        DeskPhoneSettingsFileParser settingsFileParser = new DeskPhoneSettingsFileParser();

        try {
            settingsFileParser.parseStream(new ByteArrayInputStream(configurationString.getBytes("UTF-8")));
        } catch (IOException e) {
            Log.w("Error parsing configuration: " + e.getMessage());
        }

        return settingsFileParser.getSettingsMap();
    }
}
