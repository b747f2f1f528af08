/*
 * Holds one band fitness record as a Cupboard row, built from an SDK fitness sample. The
 * constructor turns the sample's start time in seconds into milliseconds for timestamp, while
 * recordTime keeps the raw seconds. Two records count as equal when they share timestamp and
 * bandId, whatever their counts.
 */
package com.tallavik.android.fitness.data;

import com.daltanor.android.nabuopensdk.models.NabuFitness;

public class FitnessDetails {
    public Long _id;
    public long timestamp;
    public int steps, calories, distanceWalked;
    public String bandId;
    public long recordTime;

    public FitnessDetails(long id) {this._id = id;}
    public FitnessDetails(){}

    public FitnessDetails(NabuFitness nabuFitness) {
        //timestamps need to be standardized to java time (milliseconds)
        this.timestamp = nabuFitness.startTime * 1000L;
        this.steps = nabuFitness.fitness.steps;
        this.calories = nabuFitness.fitness.calories;
        this.distanceWalked = nabuFitness.fitness.distanceWalked;
        this.recordTime = nabuFitness.startTime;
        this.bandId = nabuFitness.bandId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(steps);
        sb.append(',').append(distanceWalked);
        sb.append(',').append(calories).append(',').append(bandId);
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FitnessDetails) {
            return (this.timestamp == ((FitnessDetails) obj).timestamp &&
                    this.bandId.equals(((FitnessDetails) obj).bandId));
        }
        return false;
    }
}
