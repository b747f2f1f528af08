/*
 * Receives the user's profile, or the message saying why it could not be read.
 */
package com.daltanor.android.nabuopensdk.interfaces;

import com.daltanor.android.nabuopensdk.models.UserProfile;

public interface UserProfileListener {
    void onReceiveData(UserProfile data);
    void onReceiveFailed(String message);
}
