package com.garrino.snapschool;

import android.Manifest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.FilterManager;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application for tests: Robolectric keeps static state between the tests of one run, so
 * the singletons that SnapschoolApplication.onCreate may set only once are reset before it runs.
 */
public class TestApplication extends SnapschoolApplication {

    @Override
    public void onCreate() {
        try {
            setStatic(AnalyticsTrackers.class, "sInstance", null);
            setStatic(ViewTarget.class, "tagId", null);
            setStatic(ViewTarget.class, "isTagUsedAtLeastOnce", false);
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Robolectric binds any service with a null binder; Facebook's attribution lookup fails on it.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
        try {
            // Built once when its class loads, on the first test's Application.
            Constructor<FilterManager> filterManager = FilterManager.class.getDeclaredConstructor();
            filterManager.setAccessible(true);
            setStatic(FilterManager.class, "ourInstance", filterManager.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        GoogleAnalytics.getInstance(this).setDryRun(true);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
