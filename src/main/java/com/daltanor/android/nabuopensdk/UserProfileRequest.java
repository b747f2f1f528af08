/*
 * Sends a GET for the user profile and turns the JSON object reply into a UserProfile for the
 * listener. The body is first parsed with org.json as an object. An empty object yields a default
 * UserProfile without Jackson, and any other object is mapped by Jackson with unknown properties
 * ignored. Any failure, including a body that is not a JSON object, reaches the listener as a
 * message through onReceiveFailed.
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
import com.daltanor.android.nabuopensdk.interfaces.UserProfileListener;
import com.daltanor.android.nabuopensdk.models.UserProfile;

import java.io.IOException;

import org.json.JSONObject;

final class UserProfileRequest extends AuthenticatedRequest {
    protected static final String userProfileUrl = RequestHelper.concat(
            "https://api.wearable.example", "/api/user_profile.json");

    protected UserProfileRequest(Context context, final UserProfileListener listener) {
        super(context,
                Request.Method.GET,
                userProfileUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ObjectMapper mapper = new ObjectMapper();
                        // Unknown fields are skipped, so extra fields in the reply do not fail the
                        // mapping.
                        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                        try {
                            // A body that is not a JSON object, such as an array, throws
                            // JSONException here. It is reported by the general Exception catch.
                            JSONObject object = new JSONObject(response);
                            if (object.length() == 0) {
                                // For example, a reply of {} gives a UserProfile from the
                                // no-argument constructor rather than null.
                                UserProfile data = new UserProfile();
                                listener.onReceiveData(data);
                            } else {
                                UserProfile data = mapper.readValue(response, UserProfile.class);
                                listener.onReceiveData(data);
                            }
                        } catch (JsonParseException exception) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(exception));
                        } catch (JsonMappingException exception) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(exception));
                        } catch (IOException exception) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(exception));
                        } catch (Exception exception) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(exception));
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors from the queue are reported here instead of
                        // onResponse.
                        listener.onReceiveFailed(ErrorMessages.getMessage(error));
                    }
                });
    }
}
