/*
 * Runnable that hands the SDK's collected connected-band list to bandListCallback as an array,
 * then empties that list.
 */
package com.daltanor.android.nabuopensdk;

import com.daltanor.android.nabuopensdk.models.NabuBand;

import java.util.ArrayList;

final class ConnectedBandListTask implements Runnable {
    final NabuOpenSDK sdk;

    ConnectedBandListTask(final NabuOpenSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void run() {
        // An absent list is reported as an empty array rather than null.
        if (sdk.bandList == null) {
            sdk.bandList = new ArrayList<>();
        }
        sdk.bandListCallback.onReceiveData(sdk.bandList.toArray(new NabuBand[sdk.bandList.size()]));
        // Clearing after the report means the next run starts from an empty list.
        sdk.bandList.clear();
    }
}
