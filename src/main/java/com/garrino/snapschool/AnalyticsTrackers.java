/*
 * Holds one process-wide instance that lazily creates and caches a Google Analytics tracker per
 * target. Static helpers send screen-view and event hits through the APP tracker. initialize must
 * run exactly once before getInstance or any track call: calling getInstance first throws
 * IllegalStateException, and so does a second initialize. The helpers turn string resource ids
 * into names, then lock on the shared tracker so the screen name that is set and the hit that is
 * sent stay paired across threads.
 */
package com.garrino.snapschool;

import android.content.Context;
import android.support.annotation.StringRes;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to access Analytics used throughout the app.
 */
public final class AnalyticsTrackers {

    private static final boolean LOG_INSTEAD_TRACK = false;
    private static final String TAG = AnalyticsTrackers.class.getSimpleName();

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    /**
     * Synchronized together with getInstance, so a concurrent first read can't see a half-set
     * instance.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return sInstance;
    }

    private final Map<Target, Tracker> mTrackers = new HashMap<>();
    private final Context mContext;

    /**
     * Don't instantiate directly - use {@link AnalyticsTrackers#getInstance()} instead.
     */
    private AnalyticsTrackers(Context context) {
        // Keeps the application context, so the singleton never holds on to a short-lived activity
        // that was passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads asking for the same target build only one tracker. The first
     * call for APP creates it from the app_tracker XML configuration, and later calls return the
     * cached tracker.
     */
    public synchronized Tracker get(AnalyticsTrackers.Target target) {
        if (!mTrackers.containsKey(target)) {

            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
                    mTrackers.put(target, tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }
        return mTrackers.get(target);
    }

    public static void trackView(Context context, @StringRes int screenNameId) {
        String screenName = context.getString(screenNameId);
        trackView(screenName);
    }
    public static void trackView(String screenName) {
        Tracker tracker = AnalyticsTrackers.getInstance().get(Target.APP);
        // The screen name is stored on the tracker, so setting it and sending must not interleave
        // with another thread's call on the same tracker.
        synchronized (tracker) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public static void trackAction(Context context, @StringRes int screenNameId, @StringRes int action) {
        String screenName = context.getString(screenNameId);
        String actionName = context.getString(action);
        trackAction(screenName, actionName);
    }

    public static void trackAction(String screenName, String actionName) {
        Tracker tracker = AnalyticsTrackers.getInstance().get(Target.APP);
        synchronized (tracker) {
            tracker.setScreenName(screenName);
            // The event carries only an action; its screen comes from the tracker state set just
            // above.
            tracker.send(new HitBuilders.EventBuilder()
                    .setAction(actionName)
                    .build());
        }
    }
}
