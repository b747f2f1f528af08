/*
 * Defines the authenticated GET of pulse data. It appends the given query pairs to the fixed URL;
 * PulseRequester supplies start_time and end_time. The result goes to the listener through the
 * pulse response and error listeners.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Request;
import com.daltanor.android.nabuopensdk.interfaces.PulseListener;

import java.util.List;

import org.apache.http.NameValuePair;

final class PulseRequest extends AuthenticatedRequest {
	public static final String	PULSE_URL	= RequestHelper.concat("https://fitness-cloud.example", "/api/pulse.json");

	protected PulseRequest(Context ctx, List<NameValuePair> queryParams, PulseListener listener) {
		super(ctx, Request.Method.GET, RequestHelper.appendQuery(PULSE_URL, queryParams), new PulseResponseListener(listener,
				ctx), new PulseErrorListener(listener, ctx));
	}

}
