/*
 * Receives sleep records for a time range, or a failure message.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;

public interface SleepTrackerListener {
    void onReceiveData(NabuSleepTracker[] data);
    void onReceiveFailed(String message);
}
