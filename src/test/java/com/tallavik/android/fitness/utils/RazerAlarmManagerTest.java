/*
 * Sets the daily alarm twice and checks that one alarm remains, at the later time. It then hands
 * the alarm's intent to the receiver by hand and checks that the midnight flag is set and the
 * alarm is rearmed for the end of the next day.
 */
package com.tallavik.android.fitness.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RazerAlarmManagerTest {

    @Test
    public void dailyAlarmReplacesAndRearmsForTheNextDay() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        long today = DateUtil.getEndOfToday();
        new RazerAlarmManager().setDailyAlarm(ctx, today - 1000);
        // The second call replaces the first, leaving one alarm at the end of today.
        new RazerAlarmManager().setDailyAlarm(ctx, today);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(today, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // The pending intent's saved intent targets RazerAlarmManager itself.
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RazerAlarmManager.class.getName(), fired.getComponent().getClassName());
        assertFalse(SessionStore.getIsMidnightPassed(ctx));
        new RazerAlarmManager().onReceive(ctx, fired);

        assertTrue(SessionStore.getIsMidnightPassed(ctx));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // One minute past the end of today falls in the next day, so that day's end is the new
        // trigger.
        assertEquals(DateUtil.getEndOfDay(today + 60 * 1000), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
