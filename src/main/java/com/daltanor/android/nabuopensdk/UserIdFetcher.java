/*
 * Enqueues a UserIDRequest carrying an access token. If no valid token is stored, it first obtains
 * one through AuthRequestClient. Success and failure are both reported through the caller's
 * AuthCallback.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

final class UserIdFetcher extends RequestBase {
    protected UserIdFetcher(Context context) {
        super(context);
    }

    /**
     * The token goes into the URL as it is. The queue must already be set up by initRequestQueue.
     */
    static void enqueueUserIdRequest(Context context, String accessToken, AuthCallback callback) {
        RequestQueueHolder.getInstance().requestQueue.add(new UserIDRequest(context, accessToken, callback));
    }

    protected final void fetchUserId(final Context context, String scopes, final AuthCallback callback) {
        if (TokenManager.hasValidToken(context)) {
            // Reads the stored token right after the validity check confirms one is present.
            enqueueUserIdRequest(context, TokenManager.loadToken(context).accessToken, callback);
        } else {
            AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
                @Override
                public void onSuccess(AccessToken token) {
                    // Uses the token passed to this callback rather than reading it again from the
                    // store.
                    enqueueUserIdRequest(context, token.accessToken, callback);
                }

                @Override
                public void onFailed(String errMsg) {
                    // If the token request fails, no user request is sent and the error message
                    // reaches the caller unchanged.
                    callback.onFailed(errMsg);
                }
            });
        }
    }
}
