/*
 * Hears whether sending a notification succeeded, with a message either way.
 */
package com.daltanor.android.nabuopensdk.interfaces;

public interface SendNotificationListener {
    void onSuccess(String message);
    void onFailed(String message);
}
