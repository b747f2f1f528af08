package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.FitnessHistoryListener;

final class FitnessHistoryFetcher extends RequestBase {

    SessionHolder holder = SessionHolder.getInstance();

    protected FitnessHistoryFetcher(Context context) {
        super(context);
    }

    /**
     * This overload takes a number of days; the other takes a start and end pair. Both need the
     * request queue to be initialised first.
     */
    static void enqueueFitnessHistory(Context context, int days, String bandId, String model, boolean latest, FitnessHistoryListener listener) {
        RequestQueueHolder.getInstance().requestQueue.add(new FitnessHistoryRequest(context, days, bandId, model, latest, listener));
    }

    static void enqueueFitnessHistory(Context context, long startTime, long endTime, String bandId, String model, boolean latest, FitnessHistoryListener listener) {
        RequestQueueHolder.getInstance().requestQueue.add(new FitnessHistoryRequest(context, startTime, endTime, bandId, model, latest, listener));
    }

    /**
     * Fetch fitness history from the server.
     *
     * @param context is the application Context
     * @param scopes  is a list of space-delimited scopes
     */
    protected final void fetchFitnessHistory(final Context context, String scopes, final int days, final String bandId, final String model, final boolean latest, final FitnessHistoryListener listener) {

        if (TokenManager.hasValidToken(context)) {
            enqueueFitnessHistory(context, days, bandId, model, latest, listener);
        } else {
            AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
                @Override
                public void onSuccess(AccessToken accessToken) {
                    // The new AccessToken is not passed on, so the request must find the token in
                    // TokenManager.
                    enqueueFitnessHistory(context, days, bandId, model, latest, listener);
                }

                @Override
                public void onFailed(String errMsg) {
                    listener.onReceiveFailed(errMsg);
                }
            });
        }
    }

    /**
     * Fetch fitness history from the server.
     *
     * @param context is the application Context.
     * @param scopes  is a list of space-delimited scopes.
     */
    public final void fetchFitnessHistory(final Context context, String scopes, final long start, final long end, final String bandId, final String model, final boolean latest, final FitnessHistoryListener listener) {

        if (TokenManager.hasValidToken(context)) {
            enqueueFitnessHistory(context, start, end, bandId, model, latest, listener);
        } else {
            AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
                @Override
                public void onSuccess(AccessToken accessToken) {
                    // The callback's token is ignored here as well.
                    enqueueFitnessHistory(context, start, end, bandId, model, latest, listener);
                }

                @Override
                public void onFailed(String errMsg) {
                    listener.onReceiveFailed(errMsg);
                }
            });
        }
    }
}
