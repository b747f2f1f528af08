/*
 * Stores one band's nightly sleep summary as a Cupboard row, copying deep sleep into good and
 * light sleep into bad, the columns the helper sums.
 */
package com.tallavik.android.fitness.data;

import com.daltanor.android.nabuopensdk.models.NabuSleepHistory;
import com.tallavik.android.fitness.utils.DateUtil;

public class SleepHistory {
    public Long _id;
    public long timestamp;
    /**
     * -1 means no record date or efficiency was supplied.
     */
    public long recordDate = -1;
    public float efficiency = -1;
    public int good = 0, bad = 0;
    String bandId;

    public SleepHistory(long id) {this._id = id;}
    public SleepHistory(){}
    public SleepHistory(NabuSleepHistory nabuSleepHistory) {
        this.timestamp = DateUtil.convertToLocalDate(nabuSleepHistory.startDate);
        this.recordDate = nabuSleepHistory.startDate;
        this.efficiency = nabuSleepHistory.efficiency;
        this.good = nabuSleepHistory.deepSleep;
        this.bad = nabuSleepHistory.lightSleep;
        this.bandId = nabuSleepHistory.bandId;
    }
}
