/*
 * Sends a JSON object as the body of an authenticated PUT to the user's own storage endpoint. It
 * only tells the listener whether the request succeeded and ignores the response body.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltanor.android.nabuopensdk.interfaces.CreateUpdateClipboardListener;

import java.util.Map;

import org.json.JSONObject;

final class CreateUpdateClipboardRequest extends BaseNabuRequest {

    public static final String CLIPBOARD_SELF_URL = RequestHelper.concat(
            "https://fitness-api.example", "/api/user_storage/self.json");

    private Map<String, String> headers = null;
    JSONObject body;

    protected CreateUpdateClipboardRequest(Context context, JSONObject body, final CreateUpdateClipboardListener listener) {
        super(context, Method.PUT, CLIPBOARD_SELF_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onReceiveData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onReceiveFailed(ErrorMessages.getErrorMessage(error));
            }
        });
        this.body = body;
        // This class extends BaseNabuRequest directly, so it builds the auth headers itself, once,
        // at construction.
        headers = RequestHelper.getInstance().buildAuthHeaders(context);
    }

    @Override
    public byte[] getBody() {
        // The JSON is turned into text each time Volley asks for the body.
        return this.body.toString().getBytes();
    }

    @Override
    public Map<String, String> getHeaders() {
        // Adds the JSON content type to the stored map; repeated calls overwrite the same key, so
        // the map does not grow.
        headers.put("Content-Type", "application/json");
        return headers;
    }

}
