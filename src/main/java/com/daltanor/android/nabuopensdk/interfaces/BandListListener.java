/*
 * Receives a list of bands, or the message explaining why none came.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.NabuBand;

public interface BandListListener {
    void onReceiveData(NabuBand[] data);
    void onReceiveFailed(String message);
}
