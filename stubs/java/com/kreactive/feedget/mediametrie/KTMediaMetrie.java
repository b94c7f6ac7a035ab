package com.kreactive.feedget.mediametrie;

import android.content.Context;

/**
 * Plain stand-in for KTMediaMetrie (audience measurement), not the real SDK: activity tracks are
 * accepted and nothing is measured or sent.
 */
public class KTMediaMetrie {

    private static KTMediaMetrie instance;

    private KTMediaMetrie() {
    }

    public static synchronized KTMediaMetrie getInstance(Context context, String appName) {
        if (instance == null) {
            instance = new KTMediaMetrie();
        }
        return instance;
    }

    public void addActivityTrack() {
        // nothing is measured by the stand-in
    }

    public void deleteActivityTrack() {
        // nothing is measured by the stand-in
    }
}
