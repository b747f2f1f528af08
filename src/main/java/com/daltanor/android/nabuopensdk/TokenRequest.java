/*
 * Built by AuthRequestClient.requestToken and run on the shared queue. Its response handler is
 * where a refreshed token enters storage and where the waiting fetch resumes. On success the
 * callback gets the same AccessToken object that was saved, and the fetch clients use that
 * callback to queue their data request. Parse, storage and network failures each become a message
 * on onFailed, which the clients forward to their listeners.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Exchanges the stored refresh token, for the given scopes, for a new access token and saves it
 * before notifying the callback.
 */
final class TokenRequest extends BaseAuthRequest {

    /**
     * Same token endpoint as AuthCheckRequest.
     */
    private static final String tokenUrl = RequestHelper.concat(
            "https://oauth2.wearable.example", "/token");

    protected TokenRequest(final Context context, String scopes, final AuthCallback callback) {
        super(context,
                tokenUrl,
                RequestHelper.getInstance().buildRefreshTokenParams(context, scopes),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            AccessToken token = mapper.readValue(response, AccessToken.class);
                            // Clearing before saving means a reply of literal null, which maps to
                            // a null token, leaves storage empty. saveToken then throws a
                            // NullPointerException, which is caught below.
                            TokenManager.clearToken(context);
                            TokenManager.saveToken(context, token);
                            // onSuccess runs inside the try, so an exception thrown by the
                            // callback itself is also reported through onFailed.
                            callback.onSuccess(token);
                        } catch (JsonParseException exception) {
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
                        // Network and HTTP errors from the queue are reported here.
                        callback.onFailed(ErrorMessages.getMessage(error));
                    }
                });
    }
}
