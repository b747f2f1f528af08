/*
 * Stores one band's fitness summary as a Cupboard row, filled from an SDK history entry. timestamp
 * is the entry's startDate passed through DateUtil.convertToLocalDate and is the column the
 * database helper filters and groups by, while recordDate keeps startDate unchanged. Equality
 * compares only timestamp and bandId, ignoring the step, calorie and distance counts.
 */
package com.tallavik.android.fitness.data;

import com.daltanor.android.nabuopensdk.models.NabuFitnessHistory;
import com.tallavik.android.fitness.utils.DateUtil;

public class FitnessHistory {
    public Long _id;
    public long timestamp, recordDate;
    public int steps, calories, distanceWalked;
    public String bandId;

    public FitnessHistory(long id) {this._id = id;}
    public FitnessHistory(){}
    public FitnessHistory(NabuFitnessHistory nabuFitnessHistory) {
        this.timestamp = DateUtil.convertToLocalDate(nabuFitnessHistory.startDate);
        this.steps = nabuFitnessHistory.fitness.steps;
        this.calories = nabuFitnessHistory.fitness.calories;
        this.distanceWalked = nabuFitnessHistory.fitness.distanceWalked;
        this.recordDate = nabuFitnessHistory.startDate;
        this.bandId = nabuFitnessHistory.bandId;
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Formats the record as steps, calories, distance and bandId, separated by a comma and a
        // space.
        sb.append(steps).append(", ");
        sb.append(calories).append(", ");
        sb.append(distanceWalked).append(", ");
        sb.append(bandId);
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FitnessHistory) {
            return (this.timestamp == ((FitnessHistory) obj).timestamp &&
                    this.bandId.equals(((FitnessHistory) obj).bandId));
        }
        return false;
    }
}
