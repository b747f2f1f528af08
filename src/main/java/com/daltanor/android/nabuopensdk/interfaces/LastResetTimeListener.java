/*
 * Receives each band's last count reset time, or a failure message.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.SyncTimeModel;

public interface LastResetTimeListener {
    void onReceiveData(SyncTimeModel[] data);
    void onReceiveFailed(String message);
}
