package com.jaltatia.deskphoneservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * {@link BroadcastReceiver} to receive DeskPhone intents, handled on the DeskPhone platform only.
 *<p>
 * Handled Intents:
 *</p><p>
 * {@code com.jaltatia.endpoint.action.CONFIG_CHANGED},    onConfigurationChange
 *</p><p>
 * {@code com.jaltatia.endpoint.action.LOGIN_SIGNAL},      onLogin
 *</p><p>
 * {@code com.jaltatia.endpoint.action.LOGOUT_SIGNAL},     onLogout
 *</p><p>
 * {@code com.jaltatia.endpoint.action.RESTART}            onConfigurationChange followed by onLogin
 *</p><p>
 * {@code android.intent.action.MEDIA_BUTTON}           hard button and on/off hook events
 *</p>
 */
public class DeskPhoneEventsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Keycode for the cordless handset hook being on or off hook
     */
    private static final int KEYCODE_CORDLESS_HANDSET_HOOK = 1000;

    /**
     * Keycode for the wired handset hook being on or off hook
     */
    private static final int KEYCODE_WIRED_HANDSET_HOOK = 1001;

    /**
     * Keycode for the wired headset hook being on or off hook
     */
    private static final int KEYCODE_WIRED_HEADSET_HOOK = 1002;

    /**
     * Keycode for the usb headset hook being on or off hook
     */
    private static final int KEYCODE_WIRED_USB_HEADSET_HOOK = 1003;

    /**
     * Set up the filter for receiving the media button Intents and register the
     * DeskPhoneEventsBroadcastReceiver with the OS
     *
     * @param context  the context used to register the BroadcastReceiver
     */
    public static void registerIntentFilters(@NonNull final Context context) {
        // Only the media button action is added to this filter; the other actions handled in
        // onReceive are not part of it.
        final IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        // A new receiver instance is registered on every call and no reference is kept, so calling
        // this twice delivers each media button event twice.
        context.registerReceiver(new DeskPhoneEventsBroadcastReceiver(), filter);
    }

    // BroadcastReceiver override
    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();

        if (extras == null) {
            Log.i("Broadcast Intent received " + action);
        } else {
            // unparcels the extras so that their contents are logged
            extras.getString(null);
            Log.i("Broadcast Intent received " + action + " with " + extras);
        }

        // On devices that are not a known Vantage model, every intent is only logged and nothing
        // is dispatched.
        if (DeskPhonePlatformUtils.isDeskPhoneModel()) {
            final DeskPhoneServiceInternal deskPhoneService = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
            if (deskPhoneService != null) {
                final int actionAsType;
                // Maps the action string to a local code; unknown actions become -1 and fall
                // through the second switch untouched. The codes mean nothing outside this method,
                // but both switches must be kept in step.
                switch (action) {
                    case "com.jaltatia.endpoint.action.CONFIG_CHANGED":
                        actionAsType = 0;
                        break;
                    case "com.jaltatia.endpoint.action.LOGIN_SIGNAL":
                        actionAsType = 1;
                        break;
                    case "com.jaltatia.endpoint.action.LOGOUT_SIGNAL":
                        actionAsType = 2;
                        break;
                    case Intent.ACTION_MEDIA_BUTTON:
                        actionAsType = 3;
                        break;
                    case "com.jaltatia.endpoint.action.RESTART":
                        actionAsType = 4;
                        break;
                    default:
                        actionAsType = -1;
                }
                switch (actionAsType) {
                    case 0:
                        processConfigChangeIntent(deskPhoneService);
                        break;
                    case 1:
                        processLoginIntent(deskPhoneService);
                        break;
                    case 2:
                        processLogoutIntent(deskPhoneService);
                        break;
                    case 3:
                        // The extras read above are passed as they are and may be null; the
                        // handler checks for that.
                        processMediaButtonIntent(deskPhoneService, extras);
                        break;
                    case 4:
                        processRestartIntent(deskPhoneService);
                        break;
                    default:
                        break;
                }
            } else {
                Log.w("Intent received with no deskphone service object");
            }
        } else {
            Log.e("Deskphone intent received in non-deskphone environment…");
        }
    }

    /**
     * Handles {@code com.jaltatia.endpoint.action.RESTART} Intent
     * @param deskPhoneService the app's to be notified of the Intent being received
     */
    private static void processRestartIntent(@NonNull DeskPhoneServiceInternal deskPhoneService) {
        Log.i("Processing restart intent.");
        DeskPhoneCommandHandler commandHandler = deskPhoneService.getDeskPhoneCommandHandler();

        // The order follows the documented RESTART behaviour: the configuration change is
        // signalled before login.
        commandHandler.onConfigurationChange();
        commandHandler.onLogin();
    }

    /**
     * Handles {@code com.jaltatia.endpoint.action.CONFIG_CHANGED} Intent
     * @param deskPhoneService the app's to be notified of the Intent being received
     */
    private static void processConfigChangeIntent(@NonNull DeskPhoneServiceInternal deskPhoneService) {
        DeskPhoneCommandHandler commandHandler = deskPhoneService.getDeskPhoneCommandHandler();
        commandHandler.onConfigurationChange();
    }

    /**
     * Handles {@code com.jaltatia.endpoint.action.LOGIN_SIGNAL} Intent
     * @param deskPhoneService the app's to be notified of the Intent being received
     */
    private static void processLoginIntent(@NonNull final DeskPhoneServiceInternal deskPhoneService) {
        DeskPhoneCommandHandler commandHandler = deskPhoneService.getDeskPhoneCommandHandler();
        commandHandler.onLogin();
    }

    /**
     * Handles {@code com.jaltatia.endpoint.action.LOGOUT_SIGNAL} Intent
     * @param deskPhoneService the app's to be notified of the Intent being received
     */
    private void processLogoutIntent(@NonNull final DeskPhoneServiceInternal deskPhoneService) {
        DeskPhoneCommandHandler commandHandler = deskPhoneService.getDeskPhoneCommandHandler();
        commandHandler.onLogout();
    }

    /**
     * Handles {@link Intent#ACTION_MEDIA_BUTTON} Intent
     * @param deskPhoneService the app's to be notified of the Intent being received
     * @param localExtras the contents of the Intent
     */
    private static void processMediaButtonIntent(@NonNull final DeskPhoneServiceInternal deskPhoneService, @Nullable final Bundle localExtras) {
        if (localExtras == null) {
            Log.w("Intent had null extras");
            return;
        }

        final KeyEvent keyEvent = localExtras.getParcelable(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) {
            Log.w("Intent missing KeyEvent");
            return;
        }
        final int keyCode = keyEvent.getKeyCode();

        // Hard buttons are checked before handset hooks, so a keycode that HardButtonType.fromInt
        // recognises never reaches the hook mapping. Unknown keycodes come back as null.
        final HardButtonType hardButtonType = HardButtonType.fromInt(keyCode);
        if (hardButtonType != null) {
            // HardButton details
            final int buttonState = keyEvent.getAction();
            deskPhoneService.handleHardButtonEvent(hardButtonType, buttonState);
            return;
        }

        final HandsetType handsetType = getHandsetTypeFromKeyCode(keyCode);
        if (handsetType == null) {
            Log.w("Unexpected KeyEvent keycode " + keyCode);
            return;
        }

        // Handset details
        final int handsetAction = keyEvent.getAction();
        // A key down means the handset went on hook, and a key up means it went off hook. Any
        // other action, such as ACTION_MULTIPLE, is logged and dropped.
        switch (handsetAction) {
            case KeyEvent.ACTION_DOWN:
                deskPhoneService.handleOnHookEvent(handsetType);
                break;
            case KeyEvent.ACTION_UP:
                deskPhoneService.handleOffHookEvent(handsetType);
                break;
            default:
                Log.w("Unexpected KeyEvent action " + handsetAction);
        }
    }

    /**
     * normalizes the onHookOffHookEvent keycodes to HandsetType
     * @param keyCode the keycode received on the Intent
     * @return either the corresponding HandsetType, or null if invalid
     */
    @Nullable
    private static HandsetType getHandsetTypeFromKeyCode(final int keyCode) {
        // Only the four hook keycodes from 1000 to 1003 map to a handset; any other value,
        // including standard Android keycodes, gives null.
        switch (keyCode) {
            case KEYCODE_CORDLESS_HANDSET_HOOK:
                return HandsetType.CORDLESS_HANDSET;

            case KEYCODE_WIRED_HANDSET_HOOK:
                return HandsetType.WIRED_HANDSET;

            case KEYCODE_WIRED_HEADSET_HOOK:
                return HandsetType.WIRED_HEADSET;

            case KEYCODE_WIRED_USB_HEADSET_HOOK:
                return HandsetType.WIRED_USB_HEADSET;

            default:
                return null;
        }
    }
}
