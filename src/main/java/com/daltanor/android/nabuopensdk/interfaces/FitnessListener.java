/*
 * Receives a band's fitness records for a time range, or a failure message.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.NabuFitness;

public interface FitnessListener {
    void onReceiveData(NabuFitness[] data);
    void onReceiveFailed(String message);
}
