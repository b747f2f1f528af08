/*
 * Pins the default zone to America/New_York and the locale to US so DateUtil's calendar math gives
 * fixed answers, then restores both. Helpers build local times, and the checks cover each range
 * type, the pager's page helpers and the move to and from Nabu day time.
 */
package com.tallavik.android.fitness.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class DateUtilTest {
    private TimeZone zone;
    private Locale locale;

    @Before
    public void setUp() {
        // Saved so tearDown can restore the JVM-wide defaults that other tests read.
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // A zone behind UTC with a daylight-saving change inside the week tested below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The US locale starts weeks on Sunday, which the week range below depends on.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static long at(int y, int m, int d, int h, int mi, int s, int ms) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the unset fields; months are one-based in this helper and set zero-based.
        c.clear();
        c.set(y, m - 1, d, h, mi, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    private static long endOf(int y, int m, int d) {
        return at(y, m, d, 23, 59, 59, 999);
    }

    @Test
    public void rangeBoundsForEachType() {
        long t = at(2024, 3, 13, 22, 30, 0, 0); // a Wednesday
        // For Wednesday 13 March 2024: type 1 is that day, 2 the Sunday–Saturday week 10–16, 3 the
        // month, 4 January to March, and 5 April 2023 to March 2024.
        assertEquals(at(2024, 3, 13, 0, 0, 0, 0), DateUtil.getStartTime(1, t));
        assertEquals(endOf(2024, 3, 13), DateUtil.getEndTime(1, t));
        assertEquals(at(2024, 3, 10, 0, 0, 0, 0), DateUtil.getStartTime(2, t));
        assertEquals(endOf(2024, 3, 16), DateUtil.getEndTime(2, t));
        assertEquals(at(2024, 3, 1, 0, 0, 0, 0), DateUtil.getStartTime(3, t));
        assertEquals(endOf(2024, 3, 31), DateUtil.getEndTime(3, t));
        assertEquals(at(2024, 1, 1, 0, 0, 0, 0), DateUtil.getStartTime(4, t));
        assertEquals(endOf(2024, 3, 31), DateUtil.getEndTime(4, t));
        assertEquals(at(2023, 4, 1, 0, 0, 0, 0), DateUtil.getStartTime(5, t));
        assertEquals(endOf(2024, 3, 31), DateUtil.getEndTime(5, t));

        // The pager's page helpers agree with the range of the current page and step back from it.
        assertEquals(DateUtil.getStartTime(4, t), DateUtil.get3PreviousMonthStart(DateUtil.getPastQuarterYear(t, 0)));
        // One quarter back from March ends on 31 December 2023.
        assertEquals(endOf(2023, 12, 31), DateUtil.getPastQuarterYear(t, 1));
        assertEquals(DateUtil.getStartTime(5, t), DateUtil.getPastYear(t, 0));
        assertEquals(at(2022, 4, 1, 0, 0, 0, 0), DateUtil.getPastYear(t, 1));
        assertEquals(at(2024, 1, 1, 0, 0, 0, 0), DateUtil.getPastMonthStart(DateUtil.getStartTime(3, t), 2));
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals(endOf(2024, 2, 29), DateUtil.getPastMonthEnd(DateUtil.getEndTime(3, t), 1));
        assertEquals(at(2024, 4, 1, 0, 0, 0, 0), DateUtil.getNextMonthStart(t));
    }

    @Test
    public void nabuTimeIsTheLocalDayAsUtcMidnight() {
        // 22:30 in New York on 13 March is 02:30 UTC on the 14th.
        long late = at(2024, 3, 13, 22, 30, 0, 0); // already March 14 in UTC
        long nabu = DateUtil.getStartOfDayInNabuTime(late);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, Calendar.MARCH, 13);
        assertEquals(utc.getTimeInMillis(), nabu);
        // Turning the seconds back gives local midnight of the same day.
        assertEquals(DateUtil.getStartOfDay(late), DateUtil.convertToLocalDate(nabu / 1000));
    }
}
