package com.daltanor.android.nabuopensdk.models;

import java.util.List;

/**
 * A sleep record; startTime and endTime in seconds, one flag a slot in data.
 */
public class NabuSleepTracker {
    public long startTime;
    public long endTime;
    public List<Boolean> data;
    public String bandId;
}
