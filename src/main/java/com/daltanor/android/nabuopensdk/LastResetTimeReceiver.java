/*
 * Gathers last-reset-time records from another app over broadcasts. requestLastResetTime stores
 * the listener and expected reply count, clears earlier results and sends a request broadcast with
 * client id, scope, start time and band id. It then schedules a timeout on the SDK handler. Each
 * onReceive call parses one reply's JSON list into lastResetTimes. Whichever comes first, the
 * reply count reaching expectedCount or the timeout, hands the gathered array to the listener.
 * Nulling the listener afterwards makes the other path a no-op.
 */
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
import com.daltanor.android.nabuopensdk.interfaces.LastResetTimeListener;
import com.daltanor.android.nabuopensdk.models.SyncTimeModel;

import java.io.IOException;
import java.util.ArrayList;

final class LastResetTimeReceiver extends BroadcastReceiver {
    final NabuOpenSDK sdk;
    /**
     * Doubles as the pending flag: null means no request is waiting, and replies arriving then are
     * discarded.
     */
    LastResetTimeListener listener = null;
    /**
     * Replies needed for early delivery. With a value of 0 or below, the incremented count never
     * equals it, so results arrive only when the timeout fires.
     */
    int expectedCount = 1;
    int receivedCount = 0;
    /**
     * Upper bound on the wait: 10000 ms after the request, whatever has been collected is
     * delivered.
     */
    int timeoutMillis = 10000;
    ArrayList<SyncTimeModel> lastResetTimes = new ArrayList<>();

    LastResetTimeReceiver(NabuOpenSDK sdk) {
        this.sdk = sdk;
    }

    public final void requestLastResetTime(Context context, long timeStamp, String bandID,
                                           LastResetTimeListener listener, int expectedCount) {
        // A second call overwrites the earlier listener and discards its partial results, which
        // are never delivered.
        this.listener = listener;
        this.expectedCount = expectedCount;
        receivedCount = 0;
        lastResetTimes.clear();
        Bundle bundle = new Bundle();
        bundle.putString(NabuOpenSDK.CLIENT_ID, NabuOpenSDK.applicationID);
        bundle.putString("scope", NabuOpenSDK.scope);
        bundle.putLong("EXTRA_START_TIME", timeStamp);
        bundle.putString("EXTRA_BAND_ID", bandID);
        Intent intent = new Intent();
        intent.setAction("com.tallavik.android.nabu.last.reset.time.broadcast");
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
        // The timeout Runnable uses this receiver as its token, so any earlier request's timeout
        // is removed before the new one is scheduled.
        sdk.mHandler.removeCallbacksAndMessages(this);
        // The deadline is on the uptime clock; a request made at uptime 20000 times out at 30000.
        sdk.mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (LastResetTimeReceiver.this.listener != null) {
                    SyncTimeModel[] lastResetTimeArray;
                    if (lastResetTimes.size() > 0) {
                        // An empty list yields a zero-length array, so the listener never receives
                        // null.
                        lastResetTimeArray = lastResetTimes.toArray(new SyncTimeModel[lastResetTimes.size()]);
                    } else {
                        lastResetTimeArray = new SyncTimeModel[0];
                    }
                    LastResetTimeReceiver.this.listener.onReceiveData(lastResetTimeArray);
                    lastResetTimes.clear();
                    LastResetTimeReceiver.this.listener = null;
                }
            }
        }, this, SystemClock.uptimeMillis() + timeoutMillis);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (listener != null) {
            Bundle extras = intent.getExtras();
            String json = extras.getString("EXTRA_NABU_LAST_RESET_TIME");
            // A reply with no JSON adds no records but still counts as a reply.
            if (!TextUtils.isEmpty(json)) {
                ArrayList<SyncTimeModel> syncTimeModels;
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                try {
                    syncTimeModels = mapper.readValue(json,
                            mapper.getTypeFactory().constructCollectionType(ArrayList.class, SyncTimeModel.class));
                    if (syncTimeModels != null && syncTimeModels.size() > 0) {
                        lastResetTimes.addAll(syncTimeModels);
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
            // Example: with expectedCount 3, the third reply delivers the merged records of all
            // three; the timeout that fires later sees a null listener and returns.
            if (receivedCount == expectedCount) {
                SyncTimeModel[] lastResetTimeArray;
                if (lastResetTimes.size() > 0) {
                    lastResetTimeArray = lastResetTimes.toArray(new SyncTimeModel[lastResetTimes.size()]);
                } else {
                    lastResetTimeArray = new SyncTimeModel[0];
                }
                listener.onReceiveData(lastResetTimeArray);
                lastResetTimes.clear();
                listener = null;
            }
        }
    }
}
