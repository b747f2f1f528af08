/*
 * Makes sure an access token exists before a fitness request is put on the shared Volley queue.
 * Each fetchFitness overload checks TokenManager first. With a valid token it enqueues at once.
 * Otherwise it asks AuthRequestClient for a token with the given scopes, enqueues only from the
 * success callback, and passes any auth failure message straight to the listener. The two
 * overloads match the two FitnessRequest forms: a local time range or a single date.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.FitnessListener;

final class FitnessFetcher extends RequestBase {

	protected FitnessFetcher(Context context) {
		super(context);
	}

	SessionHolder sessionManager = SessionHolder.getInstance();

	/**
	 * Wraps the range in a FitnessRequest and adds it to the queue held by the RequestQueueHolder
	 * singleton; results reach the listener from that request, not from here.
	 */
	static void enqueueFitness(Context context, long ts_local_from, long ts_local_to, String bandId, String model,
			FitnessListener listener) {
		RequestQueueHolder.getInstance().requestQueue.add(new FitnessRequest(context, ts_local_from, ts_local_to, bandId, model, listener));
	}

	static void enqueueFitness(Context context, long date, String bandId, String model, FitnessListener listener) {
		RequestQueueHolder.getInstance().requestQueue.add(new FitnessRequest(context, date, bandId, model, listener));
	}

	//@formatter:off
	protected final void fetchFitness(final Context context, final String scopes, final long ts_local_from, final long ts_local_to, 
			final String bandId, final String model,
			final FitnessListener listener) 
	//@formatter:on
	{

		if (TokenManager.hasValidToken(context)) {
			enqueueFitness(context, ts_local_from, ts_local_to, bandId, model, listener);
		} else {
			// Without a token, the request waits for this callback, and on failure nothing is
			// queued.
			AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
				@Override
				public void onSuccess(AccessToken result) {
					enqueueFitness(context, ts_local_from, ts_local_to, bandId, model, listener);
				}

				@Override
				public void onFailed(String message) {
					listener.onReceiveFailed(message);
				}
			});
		}
	}

	//@formatter:off
	protected final void fetchFitness(final Context context, final String scopes, final long date, final String bandId, 
			final String model, final FitnessListener listener) 
	//@formatter:on
	{
		if (TokenManager.hasValidToken(context)) {
			enqueueFitness(context, date, bandId, model, listener);
		} else {
			AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
				@Override
				public void onSuccess(AccessToken result) {
					enqueueFitness(context, date, bandId, model, listener);
				}

				@Override
				public void onFailed(String message) {
					listener.onReceiveFailed(message);
				}
			});

		}
	}
}
