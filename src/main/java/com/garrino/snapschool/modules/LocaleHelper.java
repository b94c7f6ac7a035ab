package com.garrino.snapschool.modules;

import android.text.TextUtils;

import java.util.Locale;

public final class LocaleHelper {

    /**
     * Reads a Locale.toString form back: "fr_FR" gives Locale("fr", "FR"), "fr" gives Locale("fr").
     * Null or empty gives null.
     */
    public static Locale toLocale(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] parts = value.split("_", 3);
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            default:
                return new Locale(parts[0], parts[1], parts[2]);
        }
    }
}
