/*
 * Posts the refresh-token parameters for the given scopes to the token endpoint. On a reply that
 * maps to an AccessToken, it replaces the stored token and then reports success to the callback as
 * a plain true. Network and HTTP failures arrive through the error listener. Parse and storage
 * failures arrive through the catch chain, and each one becomes an onFailed message.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class AuthCheckRequest extends BaseAuthRequest {

    /**
     * Built once per class as a constant; it is the same token endpoint that TokenRequest posts
     * to.
     */
    private static final String tokenUrl = RequestHelper.concat(
            "https://oauth2.wearable.example", "/token");

    HashMap<String, String> headers = new HashMap<String, String>();

    protected AuthCheckRequest(final Context context, String scopes, final AuthCheckCallback callback) {
        super(context,
                tokenUrl,
                RequestHelper.getInstance().buildRefreshTokenParams(context, scopes),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            AccessToken token = mapper.readValue(response, AccessToken.class);
                            // Clearing runs before saving. A reply of literal null maps to a null
                            // token, so storage is already empty when saveToken reads a field of
                            // that token and throws the NullPointerException caught below.
                            TokenManager.clearToken(context);
                            TokenManager.saveToken(context, token);
                            // Success carries only true; the new token is read back later through
                            // TokenManager.
                            callback.onSuccess(true);
                        } catch (JsonParseException exception) {
                            // Every exception type, down to the general Exception catch, is turned
                            // into a message for onFailed.
                            callback.onFailed(ErrorMessages.getMessage(exception));
                        } catch (JsonMappingException exception) {
                            callback.onFailed(ErrorMessages.getMessage(exception));
                        } catch (IOException exception) {
                            callback.onFailed(ErrorMessages.getMessage(exception));
                        } catch (NullPointerException exception) {
                            callback.onFailed(ErrorMessages.getMessage(exception));
                        } catch (Exception exception) {
                            callback.onFailed(ErrorMessages.getMessage(exception));
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport and HTTP errors from the queue land here instead of
                        // onResponse.
                        callback.onFailed(ErrorMessages.getMessage(error));
                    }
                });
    }

    /**
     * The body is form-encoded, so the headers are rebuilt by RequestHelper's form builder on each
     * call.
     */
    @Override
    public final Map<String, String> getHeaders(){
        return RequestHelper.getInstance().buildFormHeaders();
    }
}
