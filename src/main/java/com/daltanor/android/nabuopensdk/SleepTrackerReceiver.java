package com.daltanor.android.nabuopensdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.interfaces.SleepTrackerListener;
import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Broadcast receiver that collects sleep tracker data and passes it to the listener
 * 
 */
final class SleepTrackerReceiver extends BroadcastReceiver
{
	final NabuOpenSDK					sdk;
	SleepTrackerListener				listener		= null;
	int									expectedCount	= 1;
	int									receivedCount	= 0;
	int									timeoutMs		= 10000;
	ArrayList<NabuSleepTracker>			trackers		= new ArrayList<NabuSleepTracker>();

	SleepTrackerReceiver(NabuOpenSDK sdk) {
		super();
		this.sdk = sdk;
	}

	/**
	 * Request data from other apps
	 * 
	 * @param context
	 *            Android application context
	 * @param startTime
	 *            start time of the requested data
	 * @param bandId
	 *            Band Id of the requested band
	 * @param listener
	 *            Callback receiving the collected data
	 * @param expectedCount
	 *            number of responses to wait for
	 */
	public final void requestSleepData(Context context, long startTime, String bandId, SleepTrackerListener listener, int expectedCount) {
		this.listener = listener;
		this.expectedCount = expectedCount;
		this.receivedCount = 0;
		this.trackers.clear();

		Bundle paramsBundle = new Bundle();
		paramsBundle.putString(NabuOpenSDK.CLIENT_ID, NabuOpenSDK.applicationID);
		paramsBundle.putString("scope", NabuOpenSDK.scope);
		paramsBundle.putLong("EXTRA_START_TIME", startTime);
		paramsBundle.putString("EXTRA_BAND_ID", bandId);
		Intent requestIntent = new Intent();
		requestIntent.setAction("com.tallavik.android.nabu.sleep.data.broadcast");
		requestIntent.putExtras(paramsBundle);
		context.sendBroadcast(requestIntent);
		
		// Post timeout Runnable, in place of the one an earlier request left
		sdk.mHandler.removeCallbacksAndMessages(this);
		sdk.mHandler.postAtTime(new SleepTimeoutTask(this), this, SystemClock.uptimeMillis() + this.timeoutMs);
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if(listener == null) 
			return;
		
		final Bundle bundle = intent.getExtras();
		String dataString = bundle.getString("EXTRA_NABU_SLEEP_DATA");
		if(!TextUtils.isEmpty(dataString)) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			try {
				ArrayList<NabuSleepTracker> received = mapper.readValue(dataString, 
						mapper.getTypeFactory().constructCollectionType(ArrayList.class, NabuSleepTracker.class));
				if(received != null && received.size() > 0) {
					trackers.addAll(received);
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		receivedCount++;
		if(receivedCount == expectedCount) {
			NabuSleepTracker[] safeTrackers;
			if(trackers.size() > 0)
				safeTrackers = trackers.toArray(new NabuSleepTracker[trackers.size()]);
			else
				safeTrackers = new NabuSleepTracker[0];
			listener.onReceiveData(safeTrackers);
			trackers.clear();
			listener = null;
		}
	}	
}
