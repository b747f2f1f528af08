/*
 * Collects fitness records from another app over broadcasts. requestFitness resets the state,
 * sends a request broadcast carrying client id, scope, start time and band id, and arms a timeout
 * on the SDK handler. onReceive parses each reply's JSON array into fitnessData. The batch goes to
 * the listener when expectedCount replies have arrived or when the timeout fires, whichever comes
 * first. Setting listener to null after delivery is what stops the other path from delivering the
 * same batch again.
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
import com.daltanor.android.nabuopensdk.interfaces.FitnessListener;
import com.daltanor.android.nabuopensdk.models.NabuFitness;

import java.io.IOException;
import java.util.ArrayList;

final class FitnessReceiver extends BroadcastReceiver {
    final NabuOpenSDK sdk;
    /**
     * Non-null only while a request is pending; replies that arrive while it is null are ignored.
     */
    FitnessListener listener = null;
    /**
     * Number of replies to wait for. With 0 or less, receivedCount never equals it after
     * incrementing, so only the timeout delivers.
     */
    int expectedCount = 1;
    int receivedCount = 0;
    /**
     * With 10000, results are delivered at most ten seconds after the request, holding whatever
     * has arrived by then.
     */
    int timeoutMillis = 10000;
    ArrayList<NabuFitness> fitnessData = new ArrayList<>();

    FitnessReceiver(NabuOpenSDK sdk) {
        this.sdk = sdk;
    }

    public final void requestFitness(Context context, long timeStamp, String bandID,
                                     FitnessListener listener, int expectedCount) {
        // Calling this again replaces the previous listener and clears its collected records
        // without delivering them.
        this.listener = listener;
        this.expectedCount = expectedCount;
        receivedCount = 0;
        fitnessData.clear();
        Bundle bundle = new Bundle();
        bundle.putString(NabuOpenSDK.CLIENT_ID, NabuOpenSDK.applicationID);
        bundle.putString("scope", NabuOpenSDK.scope);
        bundle.putLong("EXTRA_START_TIME", timeStamp);
        bundle.putString("EXTRA_BAND_ID", bandID);
        Intent intent = new Intent();
        intent.setAction("com.tallavik.android.nabu.fitness.data.broadcast");
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
        // Timeouts are posted with this receiver as the token, so this line cancels the previous
        // request's pending timeout before a new one is armed.
        sdk.mHandler.removeCallbacksAndMessages(this);
        // postAtTime uses the uptime clock. For example, a request sent at uptime 50000 times out
        // at 60000.
        sdk.mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (FitnessReceiver.this.listener != null) {
                    NabuFitness[] fitnessArray;
                    if (fitnessData.size() > 0) {
                        fitnessArray = fitnessData.toArray(new NabuFitness[fitnessData.size()]);
                    } else {
                        fitnessArray = new NabuFitness[0];
                    }
                    FitnessReceiver.this.listener.onReceiveData(fitnessArray);
                    fitnessData.clear();
                    FitnessReceiver.this.listener = null;
                }
            }
        }, this, SystemClock.uptimeMillis() + timeoutMillis);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (listener != null) {
            Bundle extras = intent.getExtras();
            String json = extras.getString("EXTRA_NABU_FITNESS_DATA");
            // A missing or empty payload adds nothing, but the reply is still counted below.
            if (!TextUtils.isEmpty(json)) {
                ArrayList<NabuFitness> nabuFitnesses;
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                try {
                    nabuFitnesses = mapper.readValue(json,
                            mapper.getTypeFactory().constructCollectionType(ArrayList.class, NabuFitness.class));
                    if (nabuFitnesses != null && nabuFitnesses.size() > 0) {
                        fitnessData.addAll(nabuFitnesses);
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
            // Example: with expectedCount 2, delivery happens on the second reply with both
            // replies' records combined; the timeout that is still pending then finds listener
            // null and does nothing.
            if (receivedCount == expectedCount) {
                NabuFitness[] fitnessArray;
                if (fitnessData.size() > 0) {
                    fitnessArray = fitnessData.toArray(new NabuFitness[fitnessData.size()]);
                } else {
                    fitnessArray = new NabuFitness[0];
                }
                listener.onReceiveData(fitnessArray);
                fitnessData.clear();
                listener = null;
            }
        }
    }
}
