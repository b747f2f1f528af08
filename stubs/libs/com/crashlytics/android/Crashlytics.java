package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-reporting library, which no registry serves. Written from its
 * one caller (ActivitySplash): there is no reporting service here, so starting it does nothing.
 */
public class Crashlytics {

    public static void start(Context context) {
    }
}
