package com.daltanor.android.nabuopensdk.models;

/**
 * A fitness record of a band; startTime in seconds.
 */
public class NabuFitness {
    public String bandId;
    public String model;
    public long startTime;
    public NabuFitnessData fitness;
}
