/*
 * Builds authenticated GET requests for fitness history and turns each JSON array response into
 * NabuFitnessHistory objects for a FitnessHistoryListener. One constructor asks for a number of
 * days, the other for a start and end time, and both add band_id, model and a use_local flag to
 * the same endpoint. Every response takes one path: an empty array gives an empty result without
 * Jackson, any other body is mapped, and any parse, mapping or network error ends in
 * onReceiveFailed with a message from ErrorMessages.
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
import com.daltanor.android.nabuopensdk.interfaces.FitnessHistoryListener;
import com.daltanor.android.nabuopensdk.models.NabuFitnessHistory;

import java.io.IOException;

import org.json.JSONArray;

final class FitnessHistoryRequest extends AuthenticatedRequest {
	
	/**
	 * For example, days 7 and latest true give the parameters days=7 and use_local=true, along
	 * with the band id and model.
	 */
	protected FitnessHistoryRequest(final Context context, final int days, final String bandId, final String model, final boolean latest,
			final FitnessHistoryListener listener) {
		super(context, Method.GET, 
				RequestHelper.getInstance().buildUrlWithParams(
						"https://api.example/api/fitness_history.json", 
						new String[]{"days", "band_id", "model", "use_local"},
						new String[]{String.valueOf(days),bandId, model, latest?"true":"false"}
						),
						new Listener<String>() {
							@Override
							public void onResponse(String response) {
								ObjectMapper mapper = new ObjectMapper();
								mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
								try {
									NabuFitnessHistory[] data;
									
									// JSONArray throws if the body is not a JSON array; the catch
									// for Exception handles that and reports it as a failure.
									if(new JSONArray(response).length() == 0){
										data = new NabuFitnessHistory[0];
									}else{
										data = mapper.readValue(response, NabuFitnessHistory[].class);
									}
									
									
									listener.onReceiveData(data);
								} catch (JsonParseException e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (JsonMappingException e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (IOException e) {
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								} catch (Exception e) {
									// This also catches exceptions thrown by the listener's own
									// onReceiveData, which are then passed to onReceiveFailed.
									listener.onReceiveFailed(ErrorMessages.fromException(e));
								}
							}
						},
						new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError e) {
								// Volley calls this for transport and HTTP failures, so the
								// listener gets errors here as well as from parsing.
								listener.onReceiveFailed(ErrorMessages.fromException(e));
							}
						}
						);
	}
	
	/**
	 * Each parameter name sits at the same index as its value, and the long times are sent as
	 * decimal strings.
	 */
	protected FitnessHistoryRequest(final Context context, final long ts_local_from, final long ts_local_to, final String bandId, final String model, final boolean latest,
			final FitnessHistoryListener listener) {
		super(context, Method.GET, 
				RequestHelper.getInstance().buildUrlWithParams(
						"https://api.example/api/fitness_history.json", 
						new String[]{"start_time", "end_time", "band_id", "model", "use_local"},
						new String[]{String.valueOf(ts_local_from),String.valueOf(ts_local_to), bandId, model, latest?"true":"false"}
						),
						new Listener<String>() {
							@Override
							public void onResponse(String response) {
								ObjectMapper mapper = new ObjectMapper();
								mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
								try {
									NabuFitnessHistory[] data;
									
									if(new JSONArray(response).length() == 0){
										data = new NabuFitnessHistory[0];
									}else{
										data = mapper.readValue(response, NabuFitnessHistory[].class);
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
