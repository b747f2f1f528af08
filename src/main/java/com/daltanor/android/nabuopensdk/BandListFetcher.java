package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.BandListListener;

final class BandListFetcher extends RequestBase {

    BandStore bandStore = new BandStore();

    protected BandListFetcher(Context context) {
        super(context);
    }

    /**
     * The request reads its token from TokenManager when it is built, not from an argument. So on
     * the requestToken path, the new token must already be stored when onSuccess runs. The queue
     * must be initialised first.
     */
    static void enqueueBandList(Context context, BandListListener listener) {
        RequestQueueHolder.getInstance().requestQueue.add(new BandDetailsRequest(context, listener));
    }

    /**
     * Fetch band details from the Nabu server, requesting a token with the given scopes first if needed.
     *
     * @param context  is the application Context
     * @param scopes   is a list of space-delimited scopes
     * @param listener fetch the result for you
     */
    protected final void fetchBandList(final Context context, String scopes, final BandListListener listener) {
        if (TokenManager.hasValidToken(context)) {
            enqueueBandList(context, listener);
        } else {
            AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
                @Override
                public void onSuccess(AccessToken accessToken) {
                    // The AccessToken argument is not used here.
                    enqueueBandList(context, listener);
                }

                @Override
                public void onFailed(String errMsg) {
                    listener.onReceiveFailed(errMsg);
                }
            });
        }
    }
}
