/*
 * On a fresh app, checks SessionStore's defaults: first launch, range type 1, no bands, no
 * selected band and an empty last time zone. It also checks that each goal falls inside the goal
 * screen's bar ranges. Last, it checks that resetting a saved range brings back type 1 starting
 * today.
 */
package com.tallavik.android.fitness.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    @Test
    public void defaults() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(SessionStore.isFirstLaunch(ctx));
        assertEquals(1, SessionStore.getCurrentTimeRangePref(ctx));
        assertEquals(0, SessionStore.readNabuBand(ctx).length);
        assertEquals(0, SessionStore.readConnectedNabuBand(ctx).length);
        assertNull(SessionStore.getSelectedBand(ctx));
        assertEquals("", SessionStore.getLastTimezone(ctx));
        // Goals inside the goal screen's ranges (seek bar progress + 1).
        assertTrue(SessionStore.getSteps(ctx) >= 1 && SessionStore.getSteps(ctx) <= 59999);
        assertTrue(SessionStore.getDistance(ctx) >= 1 && SessionStore.getDistance(ctx) <= 159);
        assertTrue(SessionStore.getCalories(ctx) >= 1 && SessionStore.getCalories(ctx) <= 2999);
        assertTrue(SessionStore.getSleepHour(ctx) >= 1 && SessionStore.getSleepHour(ctx) <= 8);

        // A non-default range is saved first so the reset has something to undo.
        SessionStore.saveCurrentTimeRangePref(ctx, 4, 1, 2);
        SessionStore.resetSavedTimeRange(ctx);
        assertEquals(1, SessionStore.getCurrentTimeRangePref(ctx));
        assertEquals(DateUtil.getStartOfToday(), SessionStore.getSavedStartTime(ctx));
    }
}
