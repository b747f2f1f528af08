/*
 * Receives daily fitness totals for a range of days, or a failure message.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.NabuFitnessHistory;

public interface FitnessHistoryListener {
    void onReceiveData(NabuFitnessHistory[] data);
    void onReceiveFailed(String message);
}
