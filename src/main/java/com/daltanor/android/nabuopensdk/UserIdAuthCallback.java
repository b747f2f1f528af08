/*
 * Adapts a token request to a UserIDListener: a fetched access token yields its openId as the user
 * ID, and a failure message passes through unchanged.
 */
package com.daltanor.android.nabuopensdk;

import com.daltanor.android.nabuopensdk.interfaces.UserIDListener;

final class UserIdAuthCallback implements AuthCallback {
    final NabuOpenSDK sdk;
    final UserIDListener listener;

    UserIdAuthCallback(final NabuOpenSDK sdk,
                         final UserIDListener listener) {
        this.sdk = sdk;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(final AccessToken token) {
        // openId keeps its empty-string default when the token answer carried none.
        this.listener.onReceiveData(token.openId);
    }

    @Override
    public final void onFailed(final String message) {
        this.listener.onReceiveFailed(message);
    }
}
