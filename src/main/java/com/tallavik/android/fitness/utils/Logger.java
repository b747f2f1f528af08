package com.tallavik.android.fitness.utils;

import android.util.Log;

/**
 * Error-level logging under the app's tag, or under a tag of the caller's.
 */
public class Logger {
    private static final String TAG = "Fitness";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
