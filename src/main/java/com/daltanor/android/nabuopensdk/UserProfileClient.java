/*
 * Fetches the user profile, first checking the stored token. If the token is not valid, it
 * requests a new one and queues the profile request from the refresh callback. Refresh failures
 * reach the listener's onReceiveFailed, and the profile itself is delivered by UserProfileRequest.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.UserProfileListener;

final class UserProfileClient extends RequestBase {

    ProfileHelper helper = ProfileHelper.getInstance();

    protected UserProfileClient(Context context) {
        super(context);
    }

    /**
     * Does no token check itself; fetchUserProfile calls it after a valid token is found or saved.
     */
    static void enqueueUserProfile(Context context, final UserProfileListener listener) {
        RequestQueueHolder.getInstance().requestQueue.add(new UserProfileRequest(context, listener));
    }

    protected final void fetchUserProfile(final Context context, final String scopes, final UserProfileListener listener) {
        AuthCallback callback = new AuthCallback() {

            @Override
            public void onSuccess(AccessToken token) {
                enqueueUserProfile(context, listener);
            }

            @Override
            public void onFailed(String errorMsg) {
                listener.onReceiveFailed(errorMsg);
            }
        };
        if (TokenManager.hasValidToken(context)) {
            enqueueUserProfile(context, listener);
        } else {
            AuthRequestClient.requestToken(context, scopes, callback);
        }
    }
}
