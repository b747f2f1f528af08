/*
 * Builds a GET for sleep history and turns the reply into an array of NabuSleepHistory for the
 * listener. The query selects either a number of days or a start and end time, and also carries
 * the band id, the model and a use_local flag. Both constructors handle the response the same way.
 * The body is first checked with org.json as an array: an empty array yields an empty result
 * without Jackson, and a non-empty one is mapped by Jackson with unknown properties ignored.
 * Parse, mapping and Volley errors reach the listener as a message through onReceiveFailed.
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
import com.daltanor.android.nabuopensdk.interfaces.SleepHistoryListener;
import com.daltanor.android.nabuopensdk.models.NabuSleepHistory;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

final class SleepHistoryRequest extends AuthenticatedRequest {
    /**
     * Shared by both constructors; only the query string differs.
     */
    protected static final String sleepHistoryUrl = RequestHelper.concat(
            "https://api.wearable.example", "/api/sleep_history.json");

    /**
     * Key and value arrays must line up index by index. For example, days 7 with latest true pairs
     * days, band_id, model and use_local with 7, bandSerialID, model and the literal true.
     */
    protected SleepHistoryRequest(Context context, int days, String bandSerialID,
                                  String model, boolean latest, final SleepHistoryListener listener) {
        super(context,
                Request.Method.GET,
                RequestHelper.getInstance().buildUrlWithParams(
                        sleepHistoryUrl,
                        new String[]{"days", "band_id", "model", "use_local"},
                        new String[]{String.valueOf(days), bandSerialID, model, latest ? "true" : "false"}
                ),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ObjectMapper mapper = new ObjectMapper();
                        // Ignoring unknown properties keeps extra fields in the reply from failing
                        // the mapping into NabuSleepHistory.
                        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                        try {
                            // Parsing with org.json first rejects a body that is not an array,
                            // such as {}, with a JSONException caught below. It also lets an empty
                            // array skip Jackson.
                            JSONArray array = new JSONArray(response);
                            if (array.length() == 0) {
                                // A reply of [] gives a zero-length array, never null.
                                NabuSleepHistory[] data = new NabuSleepHistory[0];
                                listener.onReceiveData(data);
                            } else {
                                // For example, a body with one element becomes a one-element
                                // array, and any fields that NabuSleepHistory lacks are dropped.
                                NabuSleepHistory[] data = mapper.readValue(response,
                                        NabuSleepHistory[].class);
                                listener.onReceiveData(data);
                            }
                        } catch (JSONException e) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(e));
                        } catch (JsonParseException e) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(e));
                        } catch (JsonMappingException e) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(e));
                        } catch (IOException e) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(e));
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

    /**
     * Time-range variant: start_time and end_time are sent as decimal strings of the given longs,
     * and latest is again sent as use_local.
     */
    protected SleepHistoryRequest(Context context, long startTime, long endTime, String bandSerialID,
                                  String model, boolean latest, final SleepHistoryListener listener) {
        super(context,
                Request.Method.GET,
                RequestHelper.getInstance().buildUrlWithParams(
                        sleepHistoryUrl,
                        new String[]{"start_time", "end_time", "band_id", "model", "use_local"},
                        new String[]{String.valueOf(startTime), String.valueOf(endTime), bandSerialID, model, latest ? "true" : "false"}
                ),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                        try {
                            // Handling matches the days constructor above line for line, so a
                            // change to one belongs in both.
                            JSONArray array = new JSONArray(response);
                            if (array.length() == 0) {
                                NabuSleepHistory[] data = new NabuSleepHistory[0];
                                listener.onReceiveData(data);
                            } else {
                                NabuSleepHistory[] data = mapper.readValue(response,
                                        NabuSleepHistory[].class);
                                listener.onReceiveData(data);
                            }
                        } catch (JSONException e) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(e));
                        } catch (JsonParseException e) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(e));
                        } catch (JsonMappingException e) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(e));
                        } catch (IOException e) {
                            listener.onReceiveFailed(ErrorMessages.getMessage(e));
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are turned into a message the same way as in the
                        // days constructor.
                        listener.onReceiveFailed(ErrorMessages.getMessage(error));
                    }
                });
    }

}
