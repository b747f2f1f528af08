/*
 * Issues an authenticated DELETE on the user's own storage endpoint. The listener gets either a
 * success signal or a Volley error message, and the response body is never read.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltanor.android.nabuopensdk.interfaces.DeleteClipboardListener;

final class DeleteClipboardRequest extends AuthenticatedRequest {

    public static final String CLIPBOARD_SELF_URL = RequestHelper.concat("https://fitness-api.example", "/api/user_storage/self.json");

    protected DeleteClipboardRequest(Context context, final DeleteClipboardListener listener) {
        // appendQuery returns the URL unchanged for a null list, so no query string is added.
        super(context, Method.DELETE, RequestHelper.appendQuery(CLIPBOARD_SELF_URL, null), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                listener.onReceiveData();
            }
        }

        , new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onReceiveFailed(ErrorMessages.getErrorMessage(error));

            }
        });
    }
}
