package com.daltanor.android.nabuopensdk.models;

/**
 * When a band last reset its counts; lastResetTime in seconds.
 */
public class SyncTimeModel {
    public String bandId;
    public long lastResetTime;
}
