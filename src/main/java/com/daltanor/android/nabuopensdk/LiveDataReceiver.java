/*
 * Decodes the live fitness packets that arrive with the enable action and hands each one to the
 * SDK's liveDataCallback as a NabuFitness. Band ID and model come from the broadcast's extras.
 * Every broadcast is ignored while no callback is set.
 */
package com.daltanor.android.nabuopensdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.daltanor.android.nabuopensdk.models.NabuFitnessData;

import java.nio.ByteBuffer;

final class LiveDataReceiver extends BroadcastReceiver {
	final NabuOpenSDK sdk;

	LiveDataReceiver(NabuOpenSDK sdk) {
		this.sdk = sdk;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (sdk.liveDataCallback != null) {
			Bundle extras = intent.getExtras();
			String address = extras.getString("ADDRESS");
			String bandId = extras.getString("BAND_ID");
			String model = extras.getString("MODEL");
			if (intent.getAction().equals("com.daltanor.android.nabuopensdk.fitness.enable")) {
				NabuFitness fitness = new NabuFitness();
				byte[] data = extras.getByteArray("DATA");
				// A missing packet, or one of any other length, is dropped without a callback.
				if ((data != null) && (data.length == 20)) {
					ByteBuffer buffer = ByteBuffer.wrap(data);
					// Skip the first four bytes
					buffer.get();
					buffer.get();
					buffer.get();
					buffer.get();
					// Bytes 4–5, 6–7 and 8–9 hold steps, distance and calories as pairs joined by
					// RequestHelper.combineBytes. Bytes 10 and 11 are hours and minutes read
					// unsigned, so 0xFF gives 255 rather than -1.
					int steps = RequestHelper.combineBytes(buffer.get(), buffer.get());
					int distance = RequestHelper.combineBytes(buffer.get(), buffer.get());
					int calories = RequestHelper.combineBytes(buffer.get(), buffer.get());
					int hours = RequestHelper.toUnsignedInt(buffer.get());
					int minutes = RequestHelper.toUnsignedInt(buffer.get());
					fitness.bandId = bandId;
					fitness.model = model;
					fitness.fitness = new NabuFitnessData();
					fitness.fitness.steps = steps;
					fitness.fitness.distanceWalked = distance;
					fitness.fitness.calories = calories;
					// Two digits each, so 1 hour and 5 minutes become "01:05".
					fitness.fitness.activeMinutes = String.format("%02d:%02d", hours, minutes);
					sdk.liveDataCallback.onLiveDataReceived(fitness);
					buffer.clear();
				}
			} else if (intent.getAction().equals("com.daltanor.android.nabuopensdk.fitness.disable")) {
				NabuBand band = new NabuBand();
				band.bandId = bandId;
				band.model = model;
			}
		}
	}
}
