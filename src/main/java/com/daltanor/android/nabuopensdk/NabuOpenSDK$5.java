package com.daltanor.android.nabuopensdk;

import com.daltanor.android.nabuopensdk.interfaces.BandListListener;
import com.daltanor.android.nabuopensdk.models.NabuBand;

final class NabuOpenSDK$5 implements BandListListener {
    final NabuOpenSDK sdk;
    final BandListListener listener;

    NabuOpenSDK$5(final NabuOpenSDK sdk,
                         final BandListListener listener) {
        this.sdk = sdk;
        this.listener = listener;
    }

    @Override
    public final void onReceiveData(final NabuBand[] data) {
        this.listener.onReceiveData(data);
    }

    @Override
    public final void onReceiveFailed(final String message) {
        this.listener.onReceiveFailed(message);
    }
}
