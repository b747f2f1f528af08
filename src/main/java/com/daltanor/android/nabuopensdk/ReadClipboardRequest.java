/*
 * Fetches stored clipboard entries with an authenticated GET, putting the given name-value pairs
 * URL-encoded into the query string, and delivers them as a ClipboardData array. An empty JSON
 * array is delivered as an empty array without using Jackson. Any other array goes through
 * Jackson, which skips unknown fields. Each failure, whether in parsing or in the network, becomes
 * a message passed to onReceiveFailed.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.interfaces.ReadClipboardListener;
import com.daltanor.android.nabuopensdk.models.ClipboardData;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

final class ReadClipboardRequest extends AuthenticatedRequest {

    public static final String CLIPBOARD_URL = RequestHelper.concat("https://fitness-api.example", "/api/user_storage.json");

    protected ReadClipboardRequest(Context context, List<NameValuePair> params, final ReadClipboardListener listener) {
        // appendQuery adds '?' and the UTF-8 encoded pairs, so [(key, "a b")] gives
        // user_storage.json?key=a+b. A null or empty list leaves the URL without a query.
        super(context, Method.GET, RequestHelper.appendQuery(CLIPBOARD_URL, params), new Response.Listener<String>() {

                    @Override
                    public void onResponse(String jsonString) {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                        try {
                            // The body is parsed twice, first by org.json only to check its
                            // length, then by Jackson to build the objects.
                            if (new JSONArray(jsonString).length() == 0) {
                                listener.onReceiveData(new ClipboardData[0]);
                            } else {
                                ClipboardData[] clipboardData = mapper.readValue(jsonString, ClipboardData[].class);
                                listener.onReceiveData(clipboardData);
                            }
                        } catch (JsonParseException e) {
                            listener.onReceiveFailed(ErrorMessages.getErrorMessage(e));
                        } catch (JsonMappingException e) {
                            listener.onReceiveFailed(ErrorMessages.getErrorMessage(e));
                        } catch (IOException e) {
                            listener.onReceiveFailed(ErrorMessages.getErrorMessage(e));
                        } catch (Exception e) {
                            // Also catches the JSONException thrown when the body is not a JSON
                            // array.
                            listener.onReceiveFailed(ErrorMessages.getErrorMessage(e));
                        }
                    }
                }

                , new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures and error statuses arrive here rather than in
                        // onResponse.
                        listener.onReceiveFailed(ErrorMessages.getErrorMessage(error));
                    }
                });
    }
}
