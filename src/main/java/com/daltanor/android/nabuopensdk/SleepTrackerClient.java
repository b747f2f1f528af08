/*
 * Fetches sleep-tracker data for a time range, optionally narrowed by band id and model.
 * fetchSleepTracker checks the stored token. It either queues the request at once or first
 * requests a new token and queues the request from the refresh callback. Refresh failures go
 * straight to the listener. enqueueSleepTracker builds the query pairs in the fixed order that
 * SleepTrackerRequest relies on.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;
import android.text.TextUtils;

import com.daltanor.android.nabuopensdk.interfaces.SleepTrackerListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class SleepTrackerClient extends RequestBase {

    SleepUtil helper = new SleepUtil();

    protected SleepTrackerClient(Context context) {
        super(context);
    }

    static void enqueueSleepTracker(Context context,
                                    long startTime, long endTime, String bandId, String model,
                                    final SleepTrackerListener listener) {
        // start_time and end_time must be added first and in this order, because
        // SleepTrackerRequest reads them back at indexes 0 and 1.
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("start_time", Long.toString(startTime)));
        data.add(new BasicNameValuePair("end_time", Long.toString(endTime)));
        // An empty or null band id or model is left out of the query rather than sent blank. For
        // example, bandId "" with model "X" yields three pairs.
        if (!TextUtils.isEmpty(bandId)) {
            data.add(new BasicNameValuePair("band_id", bandId));
        }
        if (!TextUtils.isEmpty(model)) {
            data.add(new BasicNameValuePair("model", model));
        }
        RequestQueueHolder.getInstance().requestQueue.add(new SleepTrackerRequest(context, data, listener));
    }

    protected final void fetchSleepTracker(final Context context, final String scopes, final long startTime, final long endTime, final String bandId, final String model, final SleepTrackerListener listener) {
        // The token argument is not used because TokenRequest saves the token before calling
        // onSuccess.
        AuthCallback callback = new AuthCallback() {

            @Override
            public void onSuccess(AccessToken token) {
                enqueueSleepTracker(context, startTime, endTime, bandId, model, listener);
            }

            @Override
            public void onFailed(String errorMsg) {
                listener.onReceiveFailed(errorMsg);
            }
        };
        if (TokenManager.hasValidToken(context)) {
            enqueueSleepTracker(context, startTime, endTime, bandId, model, listener);
        } else {
            AuthRequestClient.requestToken(context, scopes, callback);
        }
    }
}
