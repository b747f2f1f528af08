package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * The SDK's Volley request: the answer's body goes to the listener as a String. Subclasses add
 * headers, body or form params. The URL passes through RequestHelper.resolveUrl when the request is
 * built, so the host setting applies to every request.
 */
class BaseNabuRequest extends StringRequest {

    protected BaseNabuRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, RequestHelper.resolveUrl(url), listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // JSON is UTF-8 unless the Content-Type says otherwise (StringRequest would assume ISO-8859-1).
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }
}
