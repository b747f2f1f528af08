/*
 * Receives live fitness readings, band connection state changes and error messages as they happen.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;

public interface LiveDataListener {
    void onLiveDataReceived(NabuFitness data);
    void onConnectionStateChanged(NabuBand band, int state);
    void onError(String message);
}
