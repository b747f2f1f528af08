package com.tallavik.android.fitness.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The day-rollover alarm and its receiver (declared in the manifest). When it fires, the midnight
 * flag that the dashboard reads is set and the alarm is armed again for the end of the next day.
 */
public class RazerAlarmManager extends BroadcastReceiver {

    /**
     * Arms the alarm for atMs. There is only one: a new call replaces the pending one.
     */
    public void setDailyAlarm(Context context, long atMs) {
        Intent intent = new Intent(context, RazerAlarmManager.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, atMs, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SessionStore.setIsMidnightPassed(context, true);
        // A minute on is already the next day, whether the alarm came on time or late.
        setDailyAlarm(context, DateUtil.getEndOfDay(System.currentTimeMillis() + 60 * 1000));
    }
}
