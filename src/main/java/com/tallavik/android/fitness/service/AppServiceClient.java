package com.tallavik.android.fitness.service;

import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.UserProfile;

/**
 * Results of AppService requests, delivered on the main thread to every registered client.
 * localTimeStamp is the local ms the result concerns (the day or range start the caller gave).
 */
public interface AppServiceClient {
    void onAuthResult(boolean result, UserProfile profile);

    void onBandListResult(boolean result, NabuBand[] bands);

    void onFitnessOverviewDataResult(boolean result, long localTimeStamp);

    void onFitnessDetailsDataResult(boolean result, long localTimeStamp);

    void onSleepHistoryResult(boolean result, long localTimeStamp);

    void onSleepTrackerResult(boolean result, long localTimeStamp);

    void onAuthCheckResult(boolean result, String message);
}
