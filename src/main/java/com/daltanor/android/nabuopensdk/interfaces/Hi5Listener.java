/*
 * Receives hi5 records, or the message saying why none came.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.Hi5Data;

public interface Hi5Listener {
    void onReceiveData(Hi5Data[] data);
    void onReceiveFailed(String message);
}
