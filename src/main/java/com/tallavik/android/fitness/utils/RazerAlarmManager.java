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
    private static final String EXTRA_AT = "AT";

    /**
     * Arms the alarm for atMs. There is only one: a new call replaces the pending one.
     */
    public void setDailyAlarm(Context context, long atMs) {
        Intent intent = new Intent(context, RazerAlarmManager.class).putExtra(EXTRA_AT, atMs);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, atMs, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SessionStore.setIsMidnightPassed(context, true);
        // A minute after the time it was set for (or after now, when it came late) is the next day.
        long at = Math.max(intent.getLongExtra(EXTRA_AT, 0), System.currentTimeMillis());
        setDailyAlarm(context, DateUtil.getEndOfDay(at + 60 * 1000));
    }
}
