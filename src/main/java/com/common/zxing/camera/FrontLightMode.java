package com.common.zxing.camera;

import android.content.SharedPreferences;

/**
 * When the scanner lights the scene with the torch: always, by the ambient light, or never.
 */
public enum FrontLightMode {
    ON,
    AUTO,
    OFF;

    public static final String KEY_FRONT_LIGHT_MODE = "preferences_front_light_mode";

    /** The mode stored under KEY_FRONT_LIGHT_MODE; OFF when none is stored or it is unknown. */
    public static FrontLightMode readPref(SharedPreferences sharedPrefs) {
        try {
            return valueOf(sharedPrefs.getString(KEY_FRONT_LIGHT_MODE, OFF.name()));
        } catch (IllegalArgumentException e) {
            return OFF;
        }
    }
}
