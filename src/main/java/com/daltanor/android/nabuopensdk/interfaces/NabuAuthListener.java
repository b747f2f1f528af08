/*
 * Hears whether authorization succeeded, with a message either way.
 */
package com.daltanor.android.nabuopensdk.interfaces;

public interface NabuAuthListener {
    void onAuthSuccess(String message);
    void onAuthFailed(String message);
}
