package com.tallavik.android.fitness.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers in local milliseconds unless noted. Range types: 1 day, 2 week (from the locale's
 * first day of the week), 3 month, 4 three months and 5 twelve months, the last two ending with the
 * month of the given time. Ends are inclusive (23:59:59.999).
 * "Nabu time" writes a local calendar day as that day's UTC midnight.
 */
public class DateUtil {

    public static long getStartOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long getEndOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    public static long getStartOfToday() {
        return getStartOfDay(System.currentTimeMillis());
    }

    public static long getEndOfToday() {
        return getEndOfDay(System.currentTimeMillis());
    }

    /**
     * Start of the month monthsBack months before the month of time, or, with end, the end of
     * that month.
     */
    private static long monthBound(long time, int monthsBack, boolean end) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getStartOfDay(time));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        if (end) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            return getEndOfDay(c.getTimeInMillis());
        }
        return c.getTimeInMillis();
    }

    public static long getStartTime(int type, long time) {
        switch (type) {
            case 2:
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(getStartOfDay(time));
                c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
                return c.getTimeInMillis();
            case 3:
                return monthBound(time, 0, false);
            case 4:
                return monthBound(time, 2, false);
            case 5:
                return monthBound(time, 11, false);
            default:
                return getStartOfDay(time);
        }
    }

    public static long getEndTime(int type, long time) {
        if (type == 2) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(getStartTime(2, time));
            c.add(Calendar.DAY_OF_MONTH, 6);
            return getEndOfDay(c.getTimeInMillis());
        }
        return type >= 3 && type <= 5 ? monthBound(time, 0, true) : getEndOfDay(time);
    }

    public static long getPastMonthStart(long startTime, int monthsBack) {
        return monthBound(startTime, monthsBack, false);
    }

    public static long getPastMonthEnd(long endTime, int monthsBack) {
        return monthBound(endTime, monthsBack, true);
    }

    /**
     * End of the three-month block that is blocksBack blocks before the one ending with now's
     * month.
     */
    public static long getPastQuarterYear(long now, int blocksBack) {
        return monthBound(now, 3 * blocksBack, true);
    }

    /**
     * Start of the three-month block that ends with the month of endTime.
     */
    public static long get3PreviousMonthStart(long endTime) {
        return monthBound(endTime, 2, false);
    }

    /**
     * Start of the twelve months that end with now's month, yearsBack years earlier.
     */
    public static long getPastYear(long now, int yearsBack) {
        return monthBound(now, 11 + 12 * yearsBack, false);
    }

    public static long getNextMonthStart(long time) {
        return monthBound(time, -1, false);
    }

    /**
     * Tab title for a page of the given range type.
     */
    public static String formatDateForTimeRange(Context context, long start, long end, int type) {
        switch (type) {
            case 1:
                return DateUtils.formatDateTime(context, start, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
            case 2:
                return DateUtils.formatDateRange(context, start, end, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_MONTH);
            case 3:
                return DateUtils.formatDateTime(context, start, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
            default:
                return DateUtils.formatDateRange(context, start, end, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
        }
    }

    /**
     * The current offset from UTC, such as "+0800".
     */
    public static String getTimeZoneOffset() {
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }

    /**
     * Local midnight (ms) of the day that startDate (Nabu time, seconds) names.
     */
    public static long convertToLocalDate(long startDate) {
        return sameDay(startDate * 1000L, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
    }

    /**
     * The local day of time written in Nabu time, in ms; the inverse of convertToLocalDate.
     */
    public static long getStartOfDayInNabuTime(long time) {
        return sameDay(time, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    /**
     * Midnight in zone to of the calendar day that time falls on in zone from.
     */
    private static long sameDay(long time, TimeZone from, TimeZone to) {
        Calendar in = Calendar.getInstance(from);
        in.setTimeInMillis(time);
        Calendar out = Calendar.getInstance(to);
        out.clear();
        out.set(in.get(Calendar.YEAR), in.get(Calendar.MONTH), in.get(Calendar.DAY_OF_MONTH));
        return out.getTimeInMillis();
    }

    /**
     * The next five-minute mark of the clock after now, in ms.
     */
    public static long getComing5minuteMark() {
        long fiveMinutes = 5 * 60 * 1000;
        return (System.currentTimeMillis() / fiveMinutes + 1) * fiveMinutes;
    }
}
