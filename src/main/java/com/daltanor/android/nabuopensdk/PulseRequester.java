package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.PulseListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Interface to PulseApi
 * 
 */
final class PulseRequester extends RequestBase {
	RequestHolder holder = new RequestHolder();

	protected PulseRequester(Context ctx) {
		super(ctx);
	}

	/**
	 * Fetches pulses
	 * 
	 * @param ctx
	 * @param scopes
	 * @param startTime
	 * @param endTime
	 * @param responseListener
	 */
	protected final void fetchPulse(Context ctx, final String scopes, final long startTime, final long endTime,
			final PulseListener responseListener) {
		if (TokenManager.hasValidToken(ctx)) {
			PulseRequester.enqueuePulseRequest(ctx, startTime, endTime, responseListener);
		} else {
			AuthCallback authCallback = new PulseAuthCallback(this, ctx,
					startTime, endTime, responseListener);
			AuthRequestClient.requestToken(ctx, scopes, authCallback);
		}
	}

	/**
	 * Enqueues a pulse request with the time range as query strings
	 * 
	 * @param ctx
	 * @param start
	 * @param end
	 * @param responseListener
	 */
	static void enqueuePulseRequest(Context ctx, long start, long end,
			PulseListener responseListener) {
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		queryParams.add(new BasicNameValuePair("start_time", Long.toString(start / 1000L)));
		queryParams.add(new BasicNameValuePair("end_time", Long.toString(end / 1000L)));

		RequestQueueHolder.getInstance().requestQueue.add(new PulseRequest(ctx, queryParams, responseListener));
	}
}
