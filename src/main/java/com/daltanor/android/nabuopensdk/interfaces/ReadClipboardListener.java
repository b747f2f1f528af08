/*
 * Receives clipboard entries read from the server, or a failure message.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.ClipboardData;

public interface ReadClipboardListener {
    void onReceiveData(ClipboardData[] data);
    void onReceiveFailed(String message);
}
