package com.jaltatia.deskphoneservices;

import android.view.KeyEvent;

import androidx.annotation.Nullable;

/**
 * The desk phone's hard buttons, by the Android keycode the platform sends for each.
 */
public enum HardButtonType {
    MUTE(KeyEvent.KEYCODE_MUTE),
    VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
    VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN),
    HEADSET(KeyEvent.KEYCODE_HEADSETHOOK);

    private final int keyCode;

    HardButtonType(int keyCode) {
        this.keyCode = keyCode;
    }

    /**
     * @return the button with this keycode, or null for any other keycode
     */
    @Nullable
    public static HardButtonType fromInt(int keyCode) {
        for (HardButtonType button : values()) {
            if (button.keyCode == keyCode) {
                return button;
            }
        }
        return null;
    }
}
