/*
 * Sends a GET for sleep-tracker data with the given query pairs appended to the endpoint. It turns
 * the JSON array reply into NabuSleepTracker objects for the listener. An empty array
 * short-circuits to an empty result. Otherwise Jackson maps the array with unknown properties
 * ignored. Every failure, whether from parsing, mapping or the network, is reported through
 * onReceiveFailed.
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
import com.daltanor.android.nabuopensdk.interfaces.SleepTrackerListener;
import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

final class SleepTrackerRequest extends AuthenticatedRequest {
    /**
     * Base endpoint; the query pairs are appended to it for each request by
     * RequestHelper.appendQuery.
     */
    public static final String sleepTrackerUrl = RequestHelper.concat(
            "https://api.wearable.example", "/api/sleep.json");

    /**
     * queryParams must hold start_time at index 0 and end_time at index 1.
     */
    protected SleepTrackerRequest(Context context, final List<NameValuePair> queryParams,
                                  final SleepTrackerListener listener) {
        super(context,
                Request.Method.GET,
                RequestHelper.appendQuery(sleepTrackerUrl, queryParams),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                        try {
                            // A body that is not a JSON array throws JSONException here. It has no
                            // dedicated catch, so it is reported by the general Exception catch.
                            JSONArray array = new JSONArray(response);
                            if (array.length() == 0) {
                                // A reply of [] yields a zero-length array, not null.
                                NabuSleepTracker[] data = new NabuSleepTracker[0];
                                listener.onReceiveData(data);
                            } else {
                                NabuSleepTracker[] data = mapper.readValue(response, NabuSleepTracker[].class);
                                // the requested start and end times must be numeric
                                Long start = Long.parseLong(queryParams.get(0).getValue());
                                // A value that is not a valid long makes Long.parseLong throw
                                // NumberFormatException. A list with fewer than two pairs throws
                                // IndexOutOfBoundsException. Either way the listener gets a
                                // failure even though the data mapped.
                                Long end = Long.parseLong(queryParams.get(1).getValue());
                                listener.onReceiveData(data);
                            }
                        } catch (JsonParseException | JsonMappingException exception) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(exception));
                        } catch (IOException exception) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(exception));
                        } catch (Exception exception) {
                            // Also catches runtime errors, such as a NumberFormatException from
                            // the time values above, and reports them as failures.
                            listener.onReceiveFailed(ErrorMessages.getMessage(exception));
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport and HTTP errors from the queue are reported here instead of
                        // onResponse.
                        listener.onReceiveFailed(ErrorMessages.getMessage(error));
                    }
                });
    }
}
