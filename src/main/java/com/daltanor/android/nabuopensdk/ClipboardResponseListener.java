/*
 * Parses the user-storage response body as one ClipboardData object and hands it to the listener
 * in a one-element array. Any exception thrown while parsing is delivered instead, as an error
 * message from ErrorMessages.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.interfaces.ReadClipboardListener;
import com.daltanor.android.nabuopensdk.models.ClipboardData;

import java.io.IOException;

final class ClipboardResponseListener implements Response.Listener<String> {
	final ReadClipboardListener	listener;
	final Context					context;

	ClipboardResponseListener(ReadClipboardListener listener, Context ctx) {
		this.listener = listener;
		this.context = ctx;
	}

	@Override
	public final void onResponse(final String response) {
		ObjectMapper mapper = new ObjectMapper();
		// Fields in the response JSON that ClipboardData lacks are skipped instead of failing the
		// parse.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		try {
			ClipboardData data = mapper.readValue(response, ClipboardData.class);
			// The listener takes an array, so a successful parse is always delivered as an array
			// of length one.
			ClipboardData[] array = {data};
			listener.onReceiveData(array);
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
