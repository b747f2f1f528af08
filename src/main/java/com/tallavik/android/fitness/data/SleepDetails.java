/*
 * Stores one band sleep session as a Cupboard row, keeping its per-sample boolean list as a JSON
 * string. The SDK constructor converts the start and end times from seconds to milliseconds and
 * serializes the list with Gson into rawData. getData decodes that string back on first use and
 * caches the result.
 */
package com.tallavik.android.fitness.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SleepDetails {

    public long timestamp;
    /**
     * -1 marks a time that was never set.
     */
    public long startTime = -1;
    public long endTime = -1;
    /**
     * Transient, so only the JSON in rawData is stored; this list is a decoded cache.
     */
    private transient List<Boolean> data;
    private String rawData;
    public Long _id;
    public String bandId;

    public SleepDetails(long id) {this._id = id;}
    public SleepDetails(){}
    /**
     * Fills only the in-memory list; rawData stays unset.
     */
    public SleepDetails(long timestamp,long startTime, long endTime, List<Boolean> data){
        this.timestamp = timestamp;
        this.startTime = startTime;
        this.endTime = endTime;
        this.data = data;
    }

    public SleepDetails(NabuSleepTracker nabuSleepTracker) {
        //timestamps need to be standardized to java time (milliseconds)
        this.timestamp = nabuSleepTracker.startTime * 1000L;
        this.startTime = nabuSleepTracker.startTime * 1000L;
        this.endTime = nabuSleepTracker.endTime * 1000L;
        Gson gson = new Gson();
        this.rawData = gson.toJson(nabuSleepTracker.data);
        this.bandId = nabuSleepTracker.bandId;
    }
    public List<Boolean> getData()
    {
        // Decodes rawData once; if Gson throws, an empty list is cached instead, so later calls
        // return it without retrying.
        if(data==null)
        {
            try {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Boolean>>(){}.getType();
                data = gson.fromJson(rawData, listType);
            }catch(Exception e)
            {
                e.printStackTrace();
                data = new ArrayList<>();
            }
        }
        return data;
    }
    @Override
    public String toString() {
        return rawData;
    }
}
