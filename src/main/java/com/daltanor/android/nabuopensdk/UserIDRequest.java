/*
 * Looks up token info for an access token by sending a GET with the token appended to the query.
 * The JSON reply is mapped to an AccessToken and handed to the AuthCallback. A parsed token, an
 * unparsable body, a null mapping and a transport error each end in a single callback call.
 * Failures are turned into text by ErrorMessages.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.exception.InvalidTokenException;

import java.io.IOException;

public class UserIDRequest extends BaseNabuRequest {
    /**
     * The full request URL is this constant followed directly by the access token.
     */
    protected static final String URL = RequestHelper.concat(
            "https://oauth2.service.example", "/tokeninfo?access_token=");

    public UserIDRequest(final Context context, String accessToken, final AuthCallback callback) {
        super(context, Request.Method.GET, URL.concat(accessToken),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ObjectMapper mapper = new ObjectMapper();
                        // Unknown fields in the reply are ignored, so only the fields AccessToken
                        // declares are filled.
                        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                        AccessToken token;
                        try {
                            token = mapper.readValue(response, AccessToken.class);
                            // readValue returns null when the body is the JSON literal null, and
                            // that case is reported as an invalid token.
                            if (token != null) {
                                callback.onSuccess(token);
                            } else {
                                callback.onFailed(ErrorMessages.fromException(new InvalidTokenException()));
                            }
                        } catch (JsonParseException e) {
                            callback.onFailed(ErrorMessages.fromException(e));
                        } catch (JsonMappingException e) {
                            callback.onFailed(ErrorMessages.fromException(e));
                        } catch (IOException e) {
                            callback.onFailed(ErrorMessages.fromException(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors from Volley are turned into text by
                        // ErrorMessages.fromVolleyError.
                        callback.onFailed(ErrorMessages.fromVolleyError(error));
                    }
                });
    }
}
