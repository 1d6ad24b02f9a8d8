package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class contains utilities to enhance one's development experience using phone vendor
 * endpoints on AVP.
 */
public final class DeskPhonePlatformUtils {
    /**
     * Manufacturer name reported by Jaltatia devices
     */
    private static final String JALTATIA_IDENTIFIER = "Jaltatia";

    /**
     * Jaltatia Vantage identifier.
     */
    private static final Set<String> VANTAGE_IDENTIFIERS;

    /**
     * Initializes the Jaltatia Vantage identifiers
     */
    static {
        final Set<String> tempVantageIdentifiers = new HashSet<>(4);
        // K155, K165 and K175
        tempVantageIdentifiers.add("Jaltatia Vantage");
        tempVantageIdentifiers.add("Vantage");
        tempVantageIdentifiers.add("K175");
        tempVantageIdentifiers.add("K165");
        tempVantageIdentifiers.add("K155");

        // The set is read-only once the class has been initialised.
        VANTAGE_IDENTIFIERS = Collections.unmodifiableSet(tempVantageIdentifiers);
    }

    /**
     * Default MAC address value that should be returned when the MAC address can not be determined.
     */
    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * Determines whether the device is an Jaltatia Vantage deskphone.
     *
     * @return true if the manufacturer is Jaltatia and the product or device name is a known
     * Vantage identifier
     */
    public static boolean isDeskPhoneModel() {
        // The matches are exact and case-sensitive. The manufacturer must equal "Jaltatia", and
        // either PRODUCT or DEVICE may carry the Vantage identifier.
        return Build.MANUFACTURER.equals(JALTATIA_IDENTIFIER)
                && (VANTAGE_IDENTIFIERS.contains(Build.PRODUCT)
                || VANTAGE_IDENTIFIERS.contains(Build.DEVICE));
    }

    /**
     * This utility class is never instantiated.
     */
    private DeskPhonePlatformUtils() { /* intentional no-op */ }

    /**
     * Queries whether the application is the currently active SDK Phone App.
     *
     * @return returns true only if a DeskPhone service is present and reports this app as the
     * active SDK Phone App
     */
     public static boolean isActiveSDKPhoneApp() {
        final DeskPhoneServiceInternal deskPhoneService
                = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();

        // Gives false instead of failing while no DeskPhone service object is available.
        return deskPhoneService != null
                && deskPhoneService.isActiveSdkPhoneApp();
    }

    /**
     * Finds out if the application is running on a deskphone <em>and</em> is the active SDK Phone
     * App. This method is shorthand for combining the utility methods in {@link DeskPhonePlatformUtils}
     *
     * @return true iff the app is presumed to be running on a deskphone <em>and</em> is the active
     *         SDK Phone App
     */
    public static boolean isActiveSDKPhoneAppOnDeskPhone() {
        // Short-circuits, so the service is never queried on devices that are not deskphones.
        return DeskPhonePlatformUtils.isDeskPhoneModel()
                && DeskPhonePlatformUtils.isActiveSDKPhoneApp();
    }

    /**
     * Determine if any camera is available, as reported by the package manager.
     *
     * @param context application context
     *
     * @return true if a camera is available; false otherwise
     */
    public static boolean isCameraAvailable(@NonNull final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        return isCameraAvailable(packageManager);
    }

    /**
     * Determine if any camera is available, as reported by the package manager.
     *
     * @param packageManager the current package manager
     *
     * @return true if a camera is available; false otherwise
     */
    public static boolean isCameraAvailable(@NonNull final PackageManager packageManager) {
        // FEATURE_CAMERA_ANY counts front, back and external cameras alike.
        final boolean isAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        Log.d("Is any camera available : " + isAvailable);
        return isAvailable;
    }

    /**
     * Polls the device for the MAC address of the Ethernet
     *
     * @return the device's ethernet MAC address; the dummy MAC address is reported if it can not be read
     */
    @NonNull
    public static String getDeviceMacAddress() {
        String macAddress = DEFAULT_MAC_ADDRESS;
        try {
            // Only the eth0 interface is read. Any read failure returns the default address.
            macAddress = PlatformUtil.slurpFile(new File("/sys/class/net/eth0/address"));
        } catch (final IOException e) {
            return DEFAULT_MAC_ADDRESS;
        }
        if (macAddress != null) {
            // The sysfs file ends with a newline, so "aa:bb:cc:dd:ee:ff\n" becomes
            // "aa:bb:cc:dd:ee:ff".
            macAddress = macAddress.trim();
        } else {
            macAddress = DEFAULT_MAC_ADDRESS;
        }
        return macAddress;
    }
}
