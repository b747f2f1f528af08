package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * A form POST of params (to the token endpoint). No Authorization header is sent.
 */
class BaseAuthRequest extends BaseNabuRequest {

    private final HashMap<String, String> params;

    protected BaseAuthRequest(Context context, String url, HashMap<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(context, Method.POST, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
