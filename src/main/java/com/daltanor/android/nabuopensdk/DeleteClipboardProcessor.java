/*
 * Deletes the caller's clipboard on the server. deleteMyClipboard queues the delete right away
 * when TokenManager already reports a valid token. Otherwise it fetches a token first and queues
 * the delete from the success callback.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.DeleteClipboardListener;

public class DeleteClipboardProcessor extends RequestBase {
    protected DeleteClipboardProcessor(Context context) {
        super(context);
    }

    final void deleteRequest(final Context context, final DeleteClipboardListener listener) {
        RequestQueueHolder.getInstance().requestQueue.add(new DeleteClipboardRequest(context, listener));
    }

    protected void deleteMyClipboard(final Context context, String scopes,
                                     final DeleteClipboardListener listener) {
        if (TokenManager.hasValidToken(context)) {
            deleteRequest(context, listener);
        } else {
            // If the token fetch fails, the message goes to the listener and no delete is
            // attempted.
            AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
                @Override
                public void onSuccess(AccessToken token) {
                    deleteRequest(context, listener);
                }

                @Override
                public void onFailed(String message) {
                    listener.onReceiveFailed(message);
                }
            });
        }
    }
}
