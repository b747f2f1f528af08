/*
 * Told when a clipboard entry was deleted, or given the failure message.
 */
package com.daltanor.android.nabuopensdk.interfaces;

public interface DeleteClipboardListener {
    void onReceiveData();
    void onReceiveFailed(String message);
}
