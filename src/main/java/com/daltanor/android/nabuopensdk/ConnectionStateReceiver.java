/*
 * Turns a connection-state broadcast into a callback. It copies the band id and model into a fresh
 * NabuBand and passes that band, with the new state, to the SDK's live-data callback.
 */
package com.daltanor.android.nabuopensdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.daltanor.android.nabuopensdk.models.NabuBand;

final class ConnectionStateReceiver extends BroadcastReceiver {
    final NabuOpenSDK sdk;

    ConnectionStateReceiver(NabuOpenSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while no live-data callback is set are dropped without being
        // read.
        if (sdk.liveDataCallback != null) {
            Bundle extras = intent.getExtras();
            String bandId = extras.getString("BAND_ID");
            String model = extras.getString("MODEL");
            int connectionState = extras.getInt("NEW_STATE");
            NabuBand nabuBand = new NabuBand();
            nabuBand.bandId = bandId;
            nabuBand.model = model;
            sdk.liveDataCallback.onConnectionStateChanged(nabuBand, connectionState);
        }
    }
}
