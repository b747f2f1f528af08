/*
 * Persists band fitness and sleep records in one SQLite database through Cupboard and answers
 * range queries over them. Callers get the shared helper from getInstance, then delete rows or run
 * aggregate queries whose cursors they must read and close; the date lookups close their cursor
 * and the helper themselves. Every query filters on the timestamp column with an inclusive BETWEEN
 * range. Table names always come from Cupboard, so they follow the entity classes registered in
 * the static block.
 */
package com.tallavik.android.fitness.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class CupboardSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Lazily created single instance shared by all callers of getInstance.
     */
    private static CupboardSQLiteOpenHelper sqlite;

    // Register the persisted classes once
    static {
        // Registration must happen before any getTable, createTables or upgradeTables call, which
        // is why it sits in a static initializer that runs when the class is first loaded.
        cupboard().register(CUserProfile.class);
        cupboard().register(FitnessHistory.class);
        cupboard().register(FitnessDetails.class);
        cupboard().register(SleepHistory.class);
        cupboard().register(SleepDetails.class);
    }
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * is opened.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "fitness.db";

    /**
     * Creates the helper on the first call and returns that same object afterwards, so a Context
     * passed on later calls is not used.
     */
    public static CupboardSQLiteOpenHelper getInstance(Context c) {
        if (sqlite == null) {
            sqlite = new CupboardSQLiteOpenHelper(c);
        }
        return sqlite;
    }

    private CupboardSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // use the instance of cupboard linked to this db to create tables
        cupboard().withDatabase(db).createTables();
    }

    /**
     * Runs whatever oldVersion and newVersion are, letting Cupboard add missing tables and columns
     * for the registered classes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // this will upgrade tables adding columns and new tables.
        // Note that existing columns will not be converted
        cupboard().withDatabase(db).upgradeTables();
    }

    /**
     * Empties all five entity tables, then runs VACUUM so SQLite shrinks the file, and closes the
     * connection.
     */
    public void deleteAllData() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from "+ cupboard().getTable(CUserProfile.class));
        db.execSQL("delete from "+ cupboard().getTable(FitnessHistory.class));
        db.execSQL("delete from "+ cupboard().getTable(FitnessDetails.class));
        db.execSQL("delete from "+ cupboard().getTable(SleepHistory.class));
        db.execSQL("delete from "+ cupboard().getTable(SleepDetails.class));
        db.execSQL("vacuum");
        db.close();
    }

    /**
     * Removes rows of the four record tables whose timestamp lies in the inclusive range, leaving
     * the profile table untouched; a range of 1000 to 2000 deletes the rows at 1000 and at 2000 as
     * well as those in between.
     */
    public void deleteDataByTime(long startTime, long endTime) {
        SQLiteDatabase db = getWritableDatabase();
        Object[] range = new Object[]{startTime, endTime};
        db.execSQL("delete from "+ cupboard().getTable(FitnessDetails.class) + " where timestamp between ? and ? ;", range);
        db.execSQL("delete from "+ cupboard().getTable(FitnessHistory.class) + " where timestamp between ? and ? ;", range);
        db.execSQL("delete from "+ cupboard().getTable(SleepDetails.class) + " where timestamp between ? and ? ;", range);
        db.execSQL("delete from "+ cupboard().getTable(SleepHistory.class) + " where timestamp between ? and ? ;", range);
    }

    /**
     * Returns one row of three totals across all bands; SQLite's total() yields 0.0 rather than
     * NULL when nothing matches, so the cursor always has a readable first row. The long bounds
     * are passed as strings because rawQuery only takes string arguments.
     */
    public Cursor getFitnessHistoryNumbers(long startTime, long endTime)
    {
        String queryToCount = "select  total(steps),total(distanceWalked),total(calories) from " + cupboard().getTable(FitnessHistory.class) + " where timestamp between ? and ? ;";
        SQLiteDatabase sqldb = getReadableDatabase();
        return sqldb.rawQuery(queryToCount, new String[]{startTime +"",endTime+""});
    }

    /**
     * Same totals as the range-only overload, limited to one band.
     */
    public Cursor getFitnessHistoryNumbers(String bandId, long startTime, long endTime) {
        String queryToCount = "select total(steps),total(distanceWalked),total(calories) from " + cupboard().getTable(FitnessHistory.class) + " where bandId==? and timestamp between ? and ? ;";
        SQLiteDatabase sqldb = getReadableDatabase();
        return sqldb.rawQuery(queryToCount, new String[]{bandId,startTime +"",endTime+""});
    }

    /**
     * Gives one row per distinct timestamp, summing the records of all bands that share it, in
     * ascending timestamp order.
     */
    public Cursor getFitnessHistory(long startTime, long endTime)
    {
        String queryToCount = "select timestamp, total(steps),total(distanceWalked),total(calories) from " + cupboard().getTable(FitnessHistory.class) + " where timestamp between ? and ? group by timestamp order by timestamp";
        SQLiteDatabase sqldb = getReadableDatabase();
        return sqldb.rawQuery(queryToCount, new String[]{startTime +"",endTime+""});
    }

    /**
     * Per-timestamp sums of the good and bad columns, ascending by timestamp.
     */
    public Cursor getSleepHistory(long startTime, long endTime) {
        String queryToCount = "select timestamp, total(good), total(bad) FROM "+cupboard().getTable(SleepHistory.class)+" where timestamp between ? and ? group by timestamp order by timestamp";
        SQLiteDatabase sqldb = getReadableDatabase();
        return sqldb.rawQuery(queryToCount, new String[]{startTime +"",endTime+""});
    }

    /**
     * Same totals, taken from the per-record detail table instead of the history table.
     */
    public Cursor getFitnessDetailsNumbers(long startTime, long endTime)
    {
        String queryToCount = "select total(steps),total(distanceWalked),total(calories) from " + cupboard().getTable(FitnessDetails.class) + " where timestamp between ? and ? ;";
        SQLiteDatabase sqldb = getReadableDatabase();
        return sqldb.rawQuery(queryToCount, new String[]{startTime +"",endTime+""});
    }

    public Cursor getFitnessDetailsNumbers(String bandId, long startTime, long endTime) {
        String queryToCount = "select total(steps),total(distanceWalked),total(calories) from " + cupboard().getTable(FitnessDetails.class) + " where bandId==? and timestamp between ? and ? ;";
        SQLiteDatabase sqldb = getReadableDatabase();
        return sqldb.rawQuery(queryToCount, new String[]{bandId,startTime +"",endTime+""});
    }

    /**
     * One row holding the summed good and bad values over the range.
     */
    public Cursor getSleepHistoryNumbers(long startTime, long endTime)
    {
        String queryToCount = "select total(good),total(bad) from " + cupboard().getTable(SleepHistory.class) + " where timestamp between ? and ? ;";
        SQLiteDatabase sqldb = getReadableDatabase();
        return sqldb.rawQuery(queryToCount, new String[]{startTime +"",endTime+""});
    }

    public Cursor getSleepHistoryNumbers(String bandId, long startTime, long endTime)
    {
        String queryToCount = "select total(good),total(bad) from " + cupboard().getTable(SleepHistory.class) + " where bandId==? and timestamp between ? and ? ;";
        SQLiteDatabase sqldb = getReadableDatabase();
        return sqldb.rawQuery(queryToCount, new String[]{bandId,startTime +"",endTime+""});
    }

    /**
     * Picks the smallest timestamp when earliest is true and the largest otherwise, and returns -1
     * if the table is empty. The helper is closed before returning, so the next query reopens the
     * database.
     */
    public long getFitnessHistoryDate(boolean earliest) {
        String query = "select timestamp from " + cupboard().getTable(FitnessHistory.class) + " ORDER BY timestamp "+ (earliest?"ASC":"DESC") +" LIMIT 1;";
        SQLiteDatabase sqldb = getReadableDatabase();
        Cursor c = sqldb.rawQuery(query, null);
        long date = -1;
        if (c.moveToFirst()) {
            date = c.getLong(0);
        }
        c.close();
        this.close();
        return date;
    }

    /**
     * Same lookup as getFitnessHistoryDate, on the sleep history table.
     */
    public long getSleepHistoryDate(boolean earliest) {
        String query = "select timestamp from " + cupboard().getTable(SleepHistory.class) + " ORDER BY timestamp "+ (earliest?"ASC":"DESC") +" LIMIT 1;";
        SQLiteDatabase sqldb = getReadableDatabase();
        Cursor c = sqldb.rawQuery(query, null);
        long date = -1;
        if (c.moveToFirst()) {
            date = c.getLong(0);
        }
        c.close();
        this.close();
        return date;
    }

    //For sleep Details
    public long getSleepDetailsDate(boolean earliest) {
        // Same lookup, on the sleep detail table.
        String query = "select timestamp from " + cupboard().getTable(SleepDetails.class) + " ORDER BY timestamp "+ (earliest?"ASC":"DESC") +" LIMIT 1;";
        SQLiteDatabase sqldb = getReadableDatabase();
        Cursor c = sqldb.rawQuery(query, null);
        long date = -1;
        if (c.moveToFirst()) {
            date = c.getLong(0);
        }
        c.close();
        this.close();
        return date;
    }
}
