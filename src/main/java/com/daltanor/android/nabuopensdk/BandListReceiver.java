/*
 * Receives a broadcast whose "ADDRESSES" extra holds a JSON array, maps it to NabuBand objects
 * with Jackson and appends them to the bandList of the NabuOpenSDK given at construction. Parse
 * and mapping errors go to that SDK's bandListCallback, and nothing runs while that callback is
 * null.
 */
package com.daltanor.android.nabuopensdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.models.NabuBand;

import java.io.IOException;
import java.util.Arrays;

final class BandListReceiver extends BroadcastReceiver {
	final NabuOpenSDK sdk;
	
	BandListReceiver(final NabuOpenSDK sdk) {
		this.sdk = sdk;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (sdk.bandListCallback != null) {
			String data = intent.getExtras().getString("ADDRESSES");
			ObjectMapper mapper = new ObjectMapper();
			// Turning off FAIL_ON_UNKNOWN_PROPERTIES lets the mapping succeed when the JSON has
			// fields that NabuBand lacks.
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			try {
				NabuBand[] nabuBands = mapper.readValue(data, NabuBand[].class);
				// A null result or an empty array leaves bandList unchanged.
				if (nabuBands != null && nabuBands.length > 0) {
					sdk.bandList.addAll(Arrays.asList(nabuBands));
				}
			} catch (JsonParseException e) {
				sdk.bandListCallback.onReceiveFailed(ErrorMessages.fromException(e));
			} catch (JsonMappingException e) {
				sdk.bandListCallback.onReceiveFailed(ErrorMessages.fromException(e));
			} catch (IOException e) {
				sdk.bandListCallback.onReceiveFailed(ErrorMessages.fromException(e));
			}
		}
	}
}
