package com.crashlytics.android;

/**
 * Plain stand-in for Crashlytics (crash reporting), not the real SDK: the kit handed to
 * Fabric.with. It reports nothing anywhere.
 */
public class Crashlytics {
}
