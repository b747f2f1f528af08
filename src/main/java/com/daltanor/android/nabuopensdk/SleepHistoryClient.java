/*
 * Fetches sleep history either for a number of days or for a start and end time. Each fetch first
 * checks the stored token. If the token is valid, the request is queued at once. Otherwise a token
 * refresh is requested, and the history request is queued from the refresh's success callback.
 * Refresh failures go straight to the listener's onReceiveFailed, and the history result itself
 * reaches the listener from SleepHistoryRequest.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.SleepHistoryListener;

final class SleepHistoryClient extends RequestBase {

    protected SleepHistoryClient(Context context) {
        super(context);
    }

    /**
     * Queues without checking the token; the fetch methods below call it once a valid token is
     * stored or a refresh has succeeded.
     */
    protected static void enqueueSleepHistoryByTime(Context context, long startTime, long endTime, String bandId,
                                                    String model, boolean useLocal, final SleepHistoryListener listener) {
        RequestQueueHolder.getInstance().requestQueue.add(new SleepHistoryRequest(context, startTime, endTime, bandId, model,
                useLocal, listener));
    }

    static void enqueueSleepHistoryByDays(Context context, int days, String bandId, String model, boolean useLocal,
                                          SleepHistoryListener listener) {
        RequestQueueHolder.getInstance().requestQueue.add(new SleepHistoryRequest(context, days, bandId, model, useLocal, listener));
    }

    protected final void fetchSleepHistoryByDays(final Context context, final String scopes, final int days, final String bandId, final String model, final boolean useLocal, final SleepHistoryListener listener) {
        // Used only on the refresh path. The token argument is not needed here because
        // TokenRequest has already saved it before calling onSuccess.
        AuthCallback callback = new AuthCallback() {

            @Override
            public void onSuccess(AccessToken token) {
                enqueueSleepHistoryByDays(context, days, bandId, model, useLocal, listener);
            }

            @Override
            public void onFailed(String errorMsg) {
                listener.onReceiveFailed(errorMsg);
            }
        };
        // A stored token for which isNotExpired returns false takes the refresh branch, so nothing
        // is queued until TokenRequest's reply is parsed and saved.
        if (TokenManager.hasValidToken(context)) {
            enqueueSleepHistoryByDays(context, days, bandId, model, useLocal, listener);
        } else {
            AuthRequestClient.requestToken(context, scopes, callback);
        }
    }

    /**
     * Same token-check flow as fetchSleepHistoryByDays, but with a start and end time passed
     * through unchanged.
     */
    public final void fetchSleepHistoryByTime(final Context context, final String scopes, final long startTime, final long endTime, final String bandId, final String model, final boolean useLocal, final SleepHistoryListener listener) {
        AuthCallback callback = new AuthCallback() {

            @Override
            public void onSuccess(AccessToken token) {
                enqueueSleepHistoryByTime(context, startTime, endTime, bandId, model, useLocal, listener);
            }

            @Override
            public void onFailed(String errorMsg) {
                listener.onReceiveFailed(errorMsg);
            }
        };
        if (TokenManager.hasValidToken(context)) {
            enqueueSleepHistoryByTime(context, startTime, endTime, bandId, model, useLocal, listener);
        } else {
            AuthRequestClient.requestToken(context, scopes, callback);
        }
    }
}
