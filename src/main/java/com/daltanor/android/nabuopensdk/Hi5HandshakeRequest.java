/*
 * Sends an authenticated GET to the handshake endpoint with query pairs prepared by the caller,
 * and reports the parsed Hi5Data array or an error message to a Hi5Listener. Unlike the fitness
 * requests, the URL is built with RequestHelper.appendQuery from NameValuePair objects.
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
import com.daltanor.android.nabuopensdk.interfaces.Hi5Listener;
import com.daltanor.android.nabuopensdk.models.Hi5Data;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

final class Hi5HandshakeRequest extends AuthenticatedRequest {
    /**
     * Public and static, and built once at class load from the base address and the handshake
     * path.
     */
    public static final String handshakeUrl = RequestHelper.concat("https://api.example", "/api/handshake.json");
	protected Hi5HandshakeRequest(final Context context, final List<NameValuePair> pairs, final Hi5Listener listener) {
					super(context, Method.GET, 
						RequestHelper.appendQuery(
						handshakeUrl, 
						pairs
						),
						new Listener<String>() {
							@Override
							public void onResponse(String response) {
								ObjectMapper mapper = new ObjectMapper();
								mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
								try {
									Hi5Data[] data;
									
									// An empty JSON array yields a zero-length Hi5Data array. A
									// body that is not an array throws here and is reported by the
									// catch for Exception.
									if(new JSONArray(response).length() == 0){
										data = new Hi5Data[0];
									}else{
										data = mapper.readValue(response, Hi5Data[].class);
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
								// Volley errors use the same ErrorMessages conversion as parse
								// errors, so the listener sees one kind of message.
								listener.onReceiveFailed(ErrorMessages.fromException(e));
							}
						}
);
	}

	
	
}
