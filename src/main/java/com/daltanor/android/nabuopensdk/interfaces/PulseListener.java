/*
 * Receives pulse records, or the message saying why none came.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.PulseData;

public interface PulseListener {
    void onReceiveData(PulseData[] data);
    void onReceiveFailed(String message);
}
