/*
 * Keeps the single process-wide service. initialize checks the platform and the arguments, then
 * creates and starts the implementation exactly once. The getters return it afterwards, and return
 * null before that.
 */
package com.jaltatia.deskphoneservices;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatia.clientservices.client.Client;

public final class DeskPhoneServiceLibrary {

    /**
     * Holds a Context-bearing instance for the life of the process. Nothing resets the field, so
     * only one initialize call can succeed.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static DeskPhoneServiceImpl deskPhoneService;

    private DeskPhoneServiceLibrary() {
    }

    @Nullable
    public static DeskPhoneService initialize(Context context, DeskPhoneEventListener deskPhoneEventListener, Client client, @Nullable FeatureControl featureControl)
            throws InvalidPlatformException, IllegalStateException {
        // The platform check comes first, so on a non-desk-phone device InvalidPlatformException
        // is thrown even when the arguments are null.
        if (!DeskPhonePlatformUtils.isDeskPhoneModel()) {
            throw new InvalidPlatformException("Not a Desk Phone platform");
        }

        if (context == null) {
            throw new NullPointerException("Attempted initializing DeskPhoneService with null Context");
        }

        if (deskPhoneEventListener == null) {
            throw new NullPointerException("Attempted initializing DeskPhoneService with null DeskPhoneEventListener");
        }

        if (client == null) {
            throw new NullPointerException("Attempted initializing DeskPhoneService with null Client");
        }

        // A second call throws instead of replacing the running instance.
        if (deskPhoneService != null) {
            throw new IllegalStateException("DeskPhoneServices has already been initialized");
        }

        deskPhoneService = new DeskPhoneServiceImpl(context, deskPhoneEventListener, featureControl);
        // Starts the service's 3-second fallback for configuration and login on the main looper.
        deskPhoneService.initialize(client);
        return deskPhoneService;
    }

    public static void setLogListener(@Nullable Client.LogListener logListener) {
        Log.setLogListener(logListener);
    }

    @NonNull
    public static String getDeskPhoneServicesVersion() {
        return "300.0.100";
    }

    @NonNull
    public static String getDetailedBuildID() {
        return "";
    }

    @Nullable
    public static DeskPhoneService getDeskPhoneService() {
        return deskPhoneService;
    }

    /**
     * Gives package code the wider internal interface of the same instance.
     */
    @Nullable
    static DeskPhoneServiceInternal getDeskPhoneServiceInternal() {
        return deskPhoneService;
    }
}
