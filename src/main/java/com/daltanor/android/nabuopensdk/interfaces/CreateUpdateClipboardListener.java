/*
 * Told when a clipboard entry was written, or given the failure message.
 */
package com.daltanor.android.nabuopensdk.interfaces;

public interface CreateUpdateClipboardListener {
    void onReceiveData();
    void onReceiveFailed(String message);
}
