package com.garrino.snapschool;

import android.app.Application;

import com.bumptech.glide.request.target.ViewTarget;
import com.crashlytics.android.Crashlytics;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.RxBus;
import com.kreactive.feedget.mediametrie.KTMediaMetrie;

import io.fabric.sdk.android.Fabric;

public class SnapschoolApplication extends Application {
    /**
     * Glide stores its request on image views under this id, which leaves the views' plain setTag
     * free.
     */
    private static final int GLIDE_TAG_ID = 908171148;
    private static SnapschoolApplication instance;
    /**
     * Null until onCreate has run.
     */
    public static SnapschoolApplication getInstance() {
        return instance;
    }

    private KTMediaMetrie mediaMetrieTracker;

    @Override
    public void onCreate() {
        // Preferences, crash reporting, the bus and the trackers are all set up here, before any
        // activity starts. AnalyticsTrackers.initialize throws if it runs twice.
        super.onCreate();

        // Assign this instance to the static variable instance
        instance = this;

        // Init preferences
        PreferenceHelper.init(this);

        // Init Crashlytics (crash track)
        Fabric.with(this, new Crashlytics());

        // Init Rx bus
        RxBus.enable();

        // Init  Google Analytics Tracker
        AnalyticsTrackers.initialize(this);

        // Init MediaMetrie Tracker
        mediaMetrieTracker = KTMediaMetrie.getInstance(getApplicationContext(), getString(R.string.mediaMetrieAppName));

        // Use a dedicated tag id for Glide image view targets
        ViewTarget.setTagId(GLIDE_TAG_ID);
    }

    public void addActivityTrack() {
        // Skipped while the tracker is unset, for example before onCreate.
        if(mediaMetrieTracker != null) {
            mediaMetrieTracker.addActivityTrack();
        }
    }

    public void removeActivityTrack() {
        if(mediaMetrieTracker != null) {
            mediaMetrieTracker.deleteActivityTrack();
        }
    }
}
