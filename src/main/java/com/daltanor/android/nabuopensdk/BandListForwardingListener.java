/*
 * Relays each band list result and each failure message unchanged to the wrapped BandListListener,
 * holding the SDK alongside it.
 */
package com.daltanor.android.nabuopensdk;

import com.daltanor.android.nabuopensdk.interfaces.BandListListener;
import com.daltanor.android.nabuopensdk.models.NabuBand;

final class BandListForwardingListener implements BandListListener {
    final NabuOpenSDK sdk;
    final BandListListener listener;

    BandListForwardingListener(final NabuOpenSDK sdk,
                         final BandListListener listener) {
        this.sdk = sdk;
        this.listener = listener;
    }

    @Override
    public final void onReceiveData(final NabuBand[] data) {
        // The array reaches the app's listener as given, with no copy or filtering.
        this.listener.onReceiveData(data);
    }

    @Override
    public final void onReceiveFailed(final String message) {
        this.listener.onReceiveFailed(message);
    }
}
