/*
 * Receives daily sleep summaries, or the message of a failed fetch.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.NabuSleepHistory;

public interface SleepHistoryListener {
    void onReceiveData(NabuSleepHistory[] data);
    void onReceiveFailed(String message);
}
