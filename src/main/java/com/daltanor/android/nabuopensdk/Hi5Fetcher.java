/*
 * Queues a handshake request for a time window once a valid access token is available. When no
 * token is held, it requests one with the given scopes, and any auth failure is passed to the
 * listener.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.Hi5Listener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class Hi5Fetcher extends RequestBase {
	protected Hi5Fetcher(Context context) {
		super(context);
	}

	HandshakeStore store = new HandshakeStore();

	static void enqueueHi5Request(Context context, long start, long end, Hi5Listener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Integer division by 1000 truncates, so a start of 1999 is sent as 1 and 2000 as 2.
		params.add(new BasicNameValuePair("start_time", Long.toString(start / 1000)));
		params.add(new BasicNameValuePair("end_time", Long.toString(end / 1000)));

		RequestQueueHolder.getInstance().requestQueue.add(new Hi5HandshakeRequest(context, params, listener));
	}

	//@formatter:off
	protected final void fetchHi5(final Context context, final String scopes, final long start, final long end,
			final Hi5Listener listener) 
	//@formatter:on
	{
		if (TokenManager.hasValidToken(context)) {
			enqueueHi5Request(context, start, end, listener);
		} else {
			// Without a token, nothing is queued until this callback reports success; a failure
			// only reaches the listener.
			AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
				@Override
				public void onSuccess(AccessToken result) {
					// The request is queued only after the token request succeeds.
					enqueueHi5Request(context, start, end, listener);
				}

				@Override
				public void onFailed(String message) {
					listener.onReceiveFailed(message);
				}
			});
		}
	}
}
