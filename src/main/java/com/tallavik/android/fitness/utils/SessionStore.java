/*
 * Reads and writes every setting and session value through one private SharedPreferences file,
 * with a static getter and setter per key and nothing cached in memory. Each setter opens its own
 * editor and commits at once, so a value can be read back as soon as the call returns. Band
 * objects and live samples are stored as Gson JSON strings and parsed again on every read. Getters
 * fall back to fixed defaults when a key was never written; the range defaults are computed from
 * the clock at each read.
 */
package com.tallavik.android.fitness.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.google.gson.Gson;

/**
 * The app's settings and session state in one SharedPreferences file. Bands and live samples are
 * kept as JSON. Goals: steps, distance in km, calories and sleep hours.
 */
public class SessionStore {
    private static final String PREFS_NAME = "fitness_session";
    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";
    private static final String RANGE_TYPE = "RANGE_TYPE";
    private static final String RANGE_START = "RANGE_START";
    private static final String RANGE_END = "RANGE_END";
    private static final String SELECTED_BAND = "SELECTED_BAND";
    private static final String NABU_BANDS = "NABU_BANDS";
    private static final String CONNECTED_NABU_BANDS = "CONNECTED_NABU_BANDS";
    /**
     * Prefix only: a band's sample is stored under this plus its bandId, so "A1" maps to
     * "LIVE_DATA_A1" and each band keeps its own entry.
     */
    private static final String LIVE_DATA = "LIVE_DATA_";
    /**
     * One timestamp shared by all bands, so it records the last save of any band rather than of a
     * particular one.
     */
    private static final String LIVE_DATA_TIME = "LIVE_DATA_TIME";
    private static final String FITNESS_UNIT = "FITNESS_UNIT";
    private static final String GOAL_STEPS = "GOAL_STEPS";
    private static final String GOAL_DISTANCE = "GOAL_DISTANCE";
    private static final String GOAL_CALORIES = "GOAL_CALORIES";
    private static final String GOAL_SLEEP_HOUR = "GOAL_SLEEP_HOUR";
    private static final String LAST_TIMEZONE = "LAST_TIMEZONE";
    private static final String UPDATING = "UPDATING";
    private static final String NEED_UPDATE = "NEED_UPDATE";
    private static final String MIDNIGHT_PASSED = "MIDNIGHT_PASSED";

    /**
     * Looked up again on every call rather than held in a field, so callers can pass any Context.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each setter builds a new editor from here and ends with commit(), which writes
     * synchronously; its boolean result is not checked.
     */
    private static SharedPreferences.Editor edit(Context context) {
        return prefs(context).edit();
    }

    public static void saveFirstLaunch(Context context, boolean firstLaunch) {
        edit(context).putBoolean(FIRST_LAUNCH, firstLaunch).commit();
    }

    public static boolean isFirstLaunch(Context context) {
        // Reads true until saveFirstLaunch(context, false) has been called.
        return prefs(context).getBoolean(FIRST_LAUNCH, true);
    }

    public static void saveCurrentTimeRangePref(Context context, int type, long start, long end) {
        // Type, start and end go in one commit so a reader never sees a new type paired with an
        // old start or end.
        edit(context).putInt(RANGE_TYPE, type).putLong(RANGE_START, start).putLong(RANGE_END, end).commit();
    }

    /**
     * Back to the single-day range of today.
     */
    public static void resetSavedTimeRange(Context context) {
        saveCurrentTimeRangePref(context, 1, DateUtil.getStartOfToday(), DateUtil.getEndOfToday());
    }

    public static int getCurrentTimeRangePref(Context context) {
        // With nothing saved, the range is type 1 and the getters below return today's bounds as
        // of each call, so the default range moves on to the next day at midnight.
        return prefs(context).getInt(RANGE_TYPE, 1);
    }

    public static long getSavedStartTime(Context context) {
        return prefs(context).getLong(RANGE_START, DateUtil.getStartOfToday());
    }

    public static long getSavedEndTime(Context context) {
        return prefs(context).getLong(RANGE_END, DateUtil.getEndOfToday());
    }

    /**
     * null means all bands.
     */
    public static void saveSelectedBand(Context context, NabuBand band) {
        // Putting a null string removes the key, so the next getSelectedBand sees no value.
        edit(context).putString(SELECTED_BAND, band == null ? null : new Gson().toJson(band)).commit();
    }

    public static NabuBand getSelectedBand(Context context) {
        // Gson returns null for a null input, which is how "all bands" is read back.
        return new Gson().fromJson(prefs(context).getString(SELECTED_BAND, null), NabuBand.class);
    }

    private static NabuBand[] readBands(Context context, String key) {
        // A missing key, or JSON that parses to null, both come back as an empty array, so callers
        // can loop without a null check.
        NabuBand[] bands = new Gson().fromJson(prefs(context).getString(key, null), NabuBand[].class);
        return bands == null ? new NabuBand[0] : bands;
    }

    /**
     * The user's bands; an empty array when none are stored.
     */
    public static NabuBand[] readNabuBand(Context context) {
        return readBands(context, NABU_BANDS);
    }

    public static void saveNabuBand(Context context, NabuBand[] bands) {
        edit(context).putString(NABU_BANDS, new Gson().toJson(bands)).commit();
    }

    /**
     * The bands connected to the utility app at the last look; an empty array when none are stored.
     */
    public static NabuBand[] readConnectedNabuBand(Context context) {
        return readBands(context, CONNECTED_NABU_BANDS);
    }

    public static void saveConnectedNabuBand(Context context, NabuBand[] bands) {
        edit(context).putString(CONNECTED_NABU_BANDS, new Gson().toJson(bands)).commit();
    }

    /**
     * Keeps the latest live sample of its band and the time of this save.
     */
    public static void saveLiveDataCache(Context context, NabuFitness fitness) {
        // Both the per-band sample and the shared save time go in the same commit.
        edit(context).putString(LIVE_DATA + fitness.bandId, new Gson().toJson(fitness))
                .putLong(LIVE_DATA_TIME, System.currentTimeMillis()).commit();
    }

    public static NabuFitness getLiveDataCache(Context context, String bandId) {
        // Returns null when this band has no saved sample.
        return new Gson().fromJson(prefs(context).getString(LIVE_DATA + bandId, null), NabuFitness.class);
    }

    /**
     * Time (ms) of the last live sample saved, 0 when none was.
     */
    public static long getLiveDataCacheTime(Context context) {
        return prefs(context).getLong(LIVE_DATA_TIME, 0);
    }

    public static void removeLiveDataCache(Context context, String bandId) {
        // Only the band's sample is removed; LIVE_DATA_TIME keeps the time of the last save.
        edit(context).remove(LIVE_DATA + bandId).commit();
    }

    /**
     * "metric", or another unit read as imperial.
     */
    public static void saveFitnessUnit(Context context, String unit) {
        edit(context).putString(FITNESS_UNIT, unit).commit();
    }

    public static String getFitnessUnit(Context context) {
        // Any stored value other than "metric" is treated as imperial, as noted on
        // saveFitnessUnit.
        return prefs(context).getString(FITNESS_UNIT, "metric");
    }

    public static void saveSteps(Context context, int steps) {
        edit(context).putInt(GOAL_STEPS, steps).commit();
    }

    public static int getSteps(Context context) {
        // Goal defaults used until the user sets one: 10000 steps here, then 8 km, 2000 calories
        // and 8 hours of sleep below.
        return prefs(context).getInt(GOAL_STEPS, 10000);
    }

    public static void saveDistance(Context context, float km) {
        edit(context).putFloat(GOAL_DISTANCE, km).commit();
    }

    public static float getDistance(Context context) {
        // Stored as a float, so fractional goals such as 7.5 km keep their fraction.
        return prefs(context).getFloat(GOAL_DISTANCE, 8);
    }

    public static void saveCalories(Context context, int calories) {
        edit(context).putInt(GOAL_CALORIES, calories).commit();
    }

    public static int getCalories(Context context) {
        return prefs(context).getInt(GOAL_CALORIES, 2000);
    }

    public static void saveSleepHour(Context context, int hours) {
        edit(context).putInt(GOAL_SLEEP_HOUR, hours).commit();
    }

    public static int getSleepHour(Context context) {
        return prefs(context).getInt(GOAL_SLEEP_HOUR, 8);
    }

    /**
     * The UTC offset (DateUtil.getTimeZoneOffset) of the last full history fetch; empty before
     * the first.
     */
    public static void saveLastTimezone(Context context, String offset) {
        edit(context).putString(LAST_TIMEZONE, offset).commit();
    }

    public static String getLastTimezone(Context context) {
        return prefs(context).getString(LAST_TIMEZONE, "");
    }

    /**
     * Set while a full history fetch runs.
     */
    public static void setUpdating(Context context, boolean updating) {
        edit(context).putBoolean(UPDATING, updating).commit();
    }

    public static boolean isUpdating(Context context) {
        // False when never set, so a fresh install does not report a fetch in progress.
        return prefs(context).getBoolean(UPDATING, false);
    }

    /**
     * Set until a full history fetch has finished.
     */
    public static void setNeedUpdate(Context context, boolean needUpdate) {
        edit(context).putBoolean(NEED_UPDATE, needUpdate).commit();
    }

    public static boolean getNeedUpdate(Context context) {
        // False when never set, so no full fetch is requested until a caller sets this.
        return prefs(context).getBoolean(NEED_UPDATE, false);
    }

    /**
     * Set by the daily alarm at the end of the day; the dashboard clears it once it has moved on.
     */
    public static void setIsMidnightPassed(Context context, boolean passed) {
        edit(context).putBoolean(MIDNIGHT_PASSED, passed).commit();
    }

    public static boolean getIsMidnightPassed(Context context) {
        // False when never set; the value stays true after the alarm sets it until
        // setIsMidnightPassed(context, false) clears it.
        return prefs(context).getBoolean(MIDNIGHT_PASSED, false);
    }
}
