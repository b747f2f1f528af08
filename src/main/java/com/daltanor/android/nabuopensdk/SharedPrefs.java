/*
 * Static helpers that read and write one preferences file, named by PREFS_NAME, opening it from
 * the given Context on every call. Writers commit before returning. Readers return fixed defaults
 * for absent keys, so callers test for "" or -1 rather than null.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;
import android.content.SharedPreferences;

final class SharedPrefs
{
    private static String PREFS_NAME;
    
    static {
        SharedPrefs.PREFS_NAME = "sdk_shared_prefs";
    }
    
    protected static void remove(final Context context, final String key) {
        // Mode 0 is Context.MODE_PRIVATE, which limits the file to this app.
        final SharedPreferences.Editor edit = context.getSharedPreferences(SharedPrefs.PREFS_NAME, 0).edit();
        edit.remove(key);
        // commit writes to disk before it returns, unlike apply, so the caller waits on that I/O.
        edit.commit();
    }
    
    protected static void putInt(final Context context, final String key, final int value) {
        final SharedPreferences.Editor edit = context.getSharedPreferences(SharedPrefs.PREFS_NAME, 0).edit();
        edit.putInt(key, value);
        edit.commit();
    }
    
    protected static void putLong(final Context context, final String key, final long value) {
        final SharedPreferences.Editor edit = context.getSharedPreferences(SharedPrefs.PREFS_NAME, 0).edit();
        edit.putLong(key, value);
        edit.commit();
    }
    
    protected static void putString(final Context context, final String key, final String value) {
        final SharedPreferences.Editor edit = context.getSharedPreferences(SharedPrefs.PREFS_NAME, 0).edit();
        edit.putString(key, value);
        edit.commit();
    }
    
    protected static String getString(final Context context, final String key) {
        // Absent keys read as "", while getInt and getLong return -1. A stored -1 therefore can't
        // be told apart from a missing value.
        return context.getSharedPreferences(SharedPrefs.PREFS_NAME, 0).getString(key, "");
    }
    
    protected static int getInt(final Context context, final String key) {
        return context.getSharedPreferences(SharedPrefs.PREFS_NAME, 0).getInt(key, -1);
    }
    
    protected static long getLong(final Context context, final String key) {
        return context.getSharedPreferences(SharedPrefs.PREFS_NAME, 0).getLong(key, -1L);
    }
}
