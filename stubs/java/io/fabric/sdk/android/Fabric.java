package io.fabric.sdk.android;

import android.content.Context;

/**
 * Plain stand-in for Fabric (the Crashlytics crash-reporting service), not the real SDK: starting
 * it with its kits sets nothing up and sends nothing.
 */
public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
