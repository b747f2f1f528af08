/*
 * Receives the signed-in user's ID, or the message of a failed lookup.
 */
package com.daltanor.android.nabuopensdk.interfaces;

public interface UserIDListener {
    void onReceiveData(String userID);
    void onReceiveFailed(String message);
}
