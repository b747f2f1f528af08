/*
 * Turns the pulse response body into a PulseData array for the listener, or into an error message
 * when parsing throws.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.interfaces.PulseListener;
import com.daltanor.android.nabuopensdk.models.PulseData;

import java.io.IOException;

import org.json.JSONArray;

final class PulseResponseListener implements Response.Listener<String> {
	final PulseListener		listener;
	final Context	context;

	PulseResponseListener(PulseListener listener, Context ctx) {
		this.listener = listener;
		this.context = ctx;
	}

	@Override
	public final void onResponse(final String response) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		// A body that is not a JSON array, such as an object, makes JSONArray throw. That
		// exception reaches the last catch and is reported as an error message.
		try {
			// See if it is an empty array
			JSONArray jArray = new JSONArray(response);
			// An empty array "[]" is answered with a zero-length array and returns early, so "no
			// data" arrives as an empty array rather than an error.
			if(jArray.length() == 0) {
				PulseData[] safeArray = new PulseData[0];
				listener.onReceiveData(safeArray);
				return;
			}
			
			// Fields that PulseData lacks are skipped in each element, because unknown properties
			// were disabled above.
			PulseData[] safeArray = mapper.readValue(response, PulseData[].class);
			this.listener.onReceiveData(safeArray);
			
		} catch(JsonParseException e) {
			listener.onReceiveFailed(ErrorMessages.getMessage(e));
		} catch(JsonMappingException e) {
			listener.onReceiveFailed(ErrorMessages.getMessage(e));
		} catch(IOException e) {
			listener.onReceiveFailed(ErrorMessages.getMessage(e));
		} catch(Exception e) {
			listener.onReceiveFailed(ErrorMessages.getMessage(e));
		}
	}
}
