package com.daltanor.android.nabuopensdk.models;

/**
 * Goals written to the band; distance in metres, sleep in minutes.
 */
public class NabuGoal {
    public int steps;
    public int calories;
    public int distance;
    public int sleep;
}
