package com.daltanor.android.nabuopensdk.models;

/**
 * Fitness counts; distanceWalked in metres, activeMinutes as "hh:mm".
 */
public class NabuFitnessData {
    public int steps;
    public int calories;
    public int distanceWalked;
    public String activeMinutes;
}
