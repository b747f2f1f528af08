package com.daltanor.android.nabuopensdk.models;

/**
 * A day's sleep summary; startDate in seconds, the local day written as UTC.
 */
public class NabuSleepHistory {
    public long startDate;
    public float efficiency;
    public int deepSleep;
    public int lightSleep;
    public String bandId;
}
