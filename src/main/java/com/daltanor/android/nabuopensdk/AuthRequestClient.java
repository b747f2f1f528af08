/*
 * Starts a token refresh by adding a TokenRequest to the shared request queue; the result arrives
 * later on the callback.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

final class AuthRequestClient extends RequestBase {

    protected AuthRequestClient(Context context) {
        super(context);
    }

    protected static void requestToken(Context context, String scopes, AuthCallback callback) {
        RequestQueueHolder.getInstance().requestQueue.add(new TokenRequest(context, scopes, callback));

    }
}
