/*
 * Sends analytics events for a fragment: innerScreenTracking records a screen view only when the
 * subclass opts in through needScreenTrackingId, and innerActionTracking records an action tagged
 * with the screen id. Both do nothing while the fragment has no context.
 */
package com.garrino.snapschool.ui.common;

import android.support.v4.app.Fragment;

import com.garrino.snapschool.AnalyticsTrackers;

/**
 * Base fragment with analytics tracking
 */
public abstract class BaseFragment extends Fragment {

    protected int getScreenNameIdAnalytics() {
        return 0;
    }

    protected abstract boolean needScreenTrackingId();

    protected void innerScreenTracking() {
        if (needScreenTrackingId() && getContext() != null) {
            AnalyticsTrackers.trackView(
                    getContext(),
                    getScreenNameIdAnalytics()
            );
        }
    }

    protected void innerActionTracking(int idActionName) {
        if (getContext() != null) {
            AnalyticsTrackers.trackAction(
                    getContext(),
                    getScreenNameIdAnalytics(),
                    idActionName
            );
        }
    }

}
