package com.daltanor.android.nabuopensdk.models;

/**
 * A day's fitness totals; startDate in seconds, the local day written as UTC.
 */
public class NabuFitnessHistory {
    public long startDate;
    public NabuFitnessData fitness;
    public String bandId;
}
