/*
 * Builds short device descriptions from Build, the default Locale and the resource configuration.
 * Each is a static read with no state. For example, the OS line reads "Android <release> (API
 * <level>)".
 */
package com.garrino.snapschool.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Device facts written into the support mails.
 */
public class DeviceInfoHelper {

    public static String getDeviceType() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }
}
