/*
 * Builds authenticated GET requests against the fitness endpoint and delivers the parsed
 * NabuFitness array, or an error message, to a FitnessListener. One constructor selects records by
 * start_time and end_time, the other by a single date, and both also send band_id and model. Each
 * response is first checked as a JSON array: an empty one yields a zero-length result, anything
 * else is mapped by Jackson, and every exception on that path or from Volley ends in
 * onReceiveFailed.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.interfaces.FitnessListener;
import com.daltanor.android.nabuopensdk.models.NabuFitness;

import java.io.IOException;

import org.json.JSONArray;

final class FitnessRequest extends AuthenticatedRequest {
	/**
	 * Built once when the class loads by joining the base address and the path, and shared by both
	 * constructors.
	 */
	protected static final String fitnessUrl = RequestHelper.concat("https://api.example", "/api/fitness.json");
	
	/**
	 * ts_local_from and ts_local_to are sent unchanged as decimal strings, so 100 and 200 become
	 * start_time=100 and end_time=200.
	 */
	protected FitnessRequest(final Context context, final long ts_local_from, final long ts_local_to, final String bandId, final String model,
			final FitnessListener listener) {
		super(context, Method.GET, 
				RequestHelper.getInstance().buildUrlWithParams(
						fitnessUrl, 
						new String[]{"start_time", "end_time", "band_id", "model"},
						new String[]{String.valueOf(ts_local_from),String.valueOf(ts_local_to), bandId, model}
						),
						new Listener<String>() {
							@Override
							public void onResponse(String response) {
								ObjectMapper mapper = new ObjectMapper();
								// Turning off FAIL_ON_UNKNOWN_PROPERTIES lets responses carry
								// fields that NabuFitness lacks without failing the whole mapping.
								mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
								try {
									NabuFitness[] data;
									
									// An empty array skips Jackson and hands the listener a
									// zero-length array rather than null.
									if(new JSONArray(response).length() == 0){
										data = new NabuFitness[0];
									}else{
										data = mapper.readValue(response, NabuFitness[].class);
									}
							
									listener.onReceiveData(data);
								} catch (JsonParseException e) {
									// JsonParseException and JsonMappingException are subclasses
									// of IOException, so they must be caught before it.
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (JsonMappingException e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (IOException e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (Exception e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								}
							}
						},
						new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError e) {
								listener.onReceiveFailed(ErrorMessages.fromException(e));
							}
						}
				);
	}

	/**
	 * Sends one date value instead of a range, with the same band_id and model parameters.
	 */
	protected FitnessRequest(final Context context, final long date, final String bandId, final String model, final FitnessListener listener) {
		super(context, Method.GET, 
				RequestHelper.getInstance().buildUrlWithParams(
						fitnessUrl, 
						new String[]{"date", "band_id", "model"},
						new String[]{String.valueOf(date), bandId, model}
						),
						new Listener<String>() {
							@Override
							public void onResponse(String response) {
								ObjectMapper mapper = new ObjectMapper();
								mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
								try {
									NabuFitness[] data;
									
									if(new JSONArray(response).length() == 0){
										data = new NabuFitness[0];
									}else{
										data = mapper.readValue(response, NabuFitness[].class);
									}
									
									listener.onReceiveData(data);
								} catch (JsonParseException e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (JsonMappingException e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (IOException e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (Exception e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								}
							}
						},
						new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError e) {
								listener.onReceiveFailed(ErrorMessages.fromException(e));
							}
						}
				);
	}
	
}
