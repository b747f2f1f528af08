/*
 * Resumes a pulse fetch once the token request ends, keeping the time range and listener from the
 * original call. Success enqueues the pulse request, and failure passes the error text to
 * onReceiveFailed.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.PulseListener;

final class PulseAuthCallback implements AuthCallback {
	final PulseRequester					requester;
	final Context					context;
	/**
	 * Times are kept as given; PulseRequester divides them by 1000 when it builds the query.
	 */
	final long						startTime;
	final long						endTime;
	final PulseListener		listener;

	PulseAuthCallback(PulseRequester requester, Context context, long start, long end, final PulseListener listener) {
		this.requester = requester;
		this.context = context;
		this.startTime = start;
		this.endTime = end;
		this.listener = listener;
	}

	@Override
	public final void onSuccess(AccessToken token) {
		PulseRequester.enqueuePulseRequest(this.context, this.startTime,
				this.endTime, this.listener);
	}

	@Override
	public final void onFailed(String error) {
		this.listener.onReceiveFailed(error);
	}
}
