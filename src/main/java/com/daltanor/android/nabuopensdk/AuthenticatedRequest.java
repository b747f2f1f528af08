/*
 * Base for requests that send auth headers. The header map is built once, when the request is
 * constructed, and each getHeaders call returns that same map.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

class AuthenticatedRequest extends BaseNabuRequest {

    private Map<String, String> headers;

    protected AuthenticatedRequest(final Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
        // The token is read here, so a token that changes after construction is not sent by this
        // request.
        headers = RequestHelper.getInstance().buildAuthHeaders(context);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
