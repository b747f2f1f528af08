/*
 * Queues an AuthCheckRequest for the given scopes on the shared request queue, and the callback
 * hears the outcome when that request completes.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

final class AuthCheckProcessor extends RequestBase {
    protected AuthCheckProcessor(Context context) {
        super(context);
    }

    protected static void checkAuth(Context context, String scopes, final AuthCheckCallback callback) {
        RequestQueueHolder.getInstance().requestQueue.add(new AuthCheckRequest(context, scopes, callback));
    }
}
