package com.tallavik.android.fitness.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.daltanor.android.nabuopensdk.AuthCheckCallback;
import com.daltanor.android.nabuopensdk.NabuOpenSDK;
import com.daltanor.android.nabuopensdk.interfaces.BandListListener;
import com.daltanor.android.nabuopensdk.interfaces.FitnessHistoryListener;
import com.daltanor.android.nabuopensdk.interfaces.FitnessListener;
import com.daltanor.android.nabuopensdk.interfaces.NabuAuthListener;
import com.daltanor.android.nabuopensdk.interfaces.SleepHistoryListener;
import com.daltanor.android.nabuopensdk.interfaces.SleepTrackerListener;
import com.daltanor.android.nabuopensdk.interfaces.UserProfileListener;
import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.daltanor.android.nabuopensdk.models.NabuFitnessHistory;
import com.daltanor.android.nabuopensdk.models.NabuSleepHistory;
import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;
import com.daltanor.android.nabuopensdk.models.UserProfile;
import com.tallavik.android.fitness.data.CUserProfile;
import com.tallavik.android.fitness.data.CupboardSQLiteOpenHelper;
import com.tallavik.android.fitness.data.FitnessDetails;
import com.tallavik.android.fitness.data.FitnessHistory;
import com.tallavik.android.fitness.data.SleepDetails;
import com.tallavik.android.fitness.data.SleepHistory;
import com.tallavik.android.fitness.utils.DateUtil;
import com.tallavik.android.fitness.utils.SessionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * The app's bound service: signs in through the SDK, fetches the user's data and keeps it in the
 * local database the dashboard reads. Every result goes to the registered clients on the main
 * thread. SDK times are epoch seconds; history days arrive in Nabu time. A history fetch is
 * reported with the start of the range the dashboard shows (SessionStore), the page that reloads.
 */
public class AppService extends Service {
    private static final String APPLICATION_ID = "com.tallavik.android.fitness";
    private static final String[] SCOPES = {"fitness"};
    private static final long DAY_MS = 24 * 60 * 60 * 1000;
    private static final int AUTH = 0, BANDS = 1, OVERVIEW = 2, DETAILS = 3, SLEEP_HISTORY = 4,
            SLEEP_TRACKER = 5, AUTH_CHECK = 6;

    private final IBinder binder = new LocalBinder();
    private final List<AppServiceClient> clients = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Full history fetches still running, and whether one of them failed.
    private int fromStartPending;
    private boolean fromStartFailed;

    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerClient(AppServiceClient client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
    }

    public void deRegisterClient(AppServiceClient client) {
        clients.remove(client);
    }

    private void notifyClients(final int what, final boolean result, final long time, final Object data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppServiceClient c : clients) {
                    switch (what) {
                        case AUTH: c.onAuthResult(result, (UserProfile) data); break;
                        case BANDS: c.onBandListResult(result, (NabuBand[]) data); break;
                        case OVERVIEW: c.onFitnessOverviewDataResult(result, time); break;
                        case DETAILS: c.onFitnessDetailsDataResult(result, time); break;
                        case SLEEP_HISTORY: c.onSleepHistoryResult(result, time); break;
                        case SLEEP_TRACKER: c.onSleepTrackerResult(result, time); break;
                        case AUTH_CHECK: c.onAuthCheckResult(result, (String) data); break;
                    }
                }
            }
        });
    }

    private NabuOpenSDK sdk() {
        return NabuOpenSDK.getInstance(this);
    }

    private CupboardSQLiteOpenHelper sqlite() {
        return CupboardSQLiteOpenHelper.getInstance(this);
    }

    /**
     * Signs in, then stores the user's profile and bands before reporting onAuthResult(true). Any
     * failure on the way is reported as onAuthCheckResult(false, message).
     */
    public void initiateNabu() {
        sdk().initiate(this, APPLICATION_ID, SCOPES, new NabuAuthListener() {
            @Override
            public void onAuthSuccess(String message) {
                sdk().getUserProfile(AppService.this, new UserProfileListener() {
                    @Override
                    public void onReceiveData(UserProfile profile) {
                        cupboard().withDatabase(sqlite().getWritableDatabase()).put(new CUserProfile(profile));
                        fetchBands(profile);
                    }

                    @Override
                    public void onReceiveFailed(String message) {
                        notifyClients(AUTH_CHECK, false, 0, message);
                    }
                });
            }

            @Override
            public void onAuthFailed(String message) {
                notifyClients(AUTH_CHECK, false, 0, message);
            }
        });
    }

    private void fetchBands(final UserProfile profile) {
        sdk().getBandList(this, new BandListListener() {
            @Override
            public void onReceiveData(NabuBand[] bands) {
                SessionStore.saveNabuBand(AppService.this, bands);
                notifyClients(AUTH, true, 0, profile);
            }

            @Override
            public void onReceiveFailed(String message) {
                notifyClients(AUTH_CHECK, false, 0, message);
            }
        });
    }

    public void checkTokenExpiry() {
        sdk().checkAppAuthorized(this, new AuthCheckCallback() {
            @Override
            public void onSuccess(boolean authorized) {
                notifyClients(AUTH_CHECK, authorized, 0, null);
            }

            @Override
            public void onFailed(String message) {
                notifyClients(AUTH_CHECK, false, 0, message);
            }
        });
    }

    /**
     * Signs out: the SDK's stored tokens, the local database and the time zone of the last full
     * fetch go, so the next sign-in fetches everything again.
     */
    public void deInitNabuSDK() {
        sdk().onDestroy(this);
        // The SDK keeps its tokens in this preferences file and offers no public call to drop them.
        getSharedPreferences("sdk_shared_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        sqlite().deleteAllData();
        SessionStore.saveLastTimezone(this, "");
    }

    /**
     * Days to ask the history for: from the day of fromLocalMs through today, or, when it is
     * negative, from the start of the dashboard's previous twelve-month page.
     */
    private static int historyDays(long fromLocalMs) {
        long now = System.currentTimeMillis();
        long from = fromLocalMs < 0 ? DateUtil.getPastYear(now, 1) : DateUtil.getStartOfDay(fromLocalMs);
        return (int) Math.round((DateUtil.getStartOfDay(now) - from) / (double) DAY_MS) + 1;
    }

    private void fromStartDone(boolean ok) {
        fromStartFailed |= !ok;
        if (--fromStartPending == 0) {
            SessionStore.setUpdating(this, false);
            if (!fromStartFailed) {
                SessionStore.setNeedUpdate(this, false);
                SessionStore.saveLastTimezone(this, DateUtil.getTimeZoneOffset());
            }
            fromStartFailed = false;
        }
    }

    /**
     * A history fetch is over: counted for the full fetch it belongs to, then reported with the
     * start of the range the dashboard shows.
     */
    private void historyDone(int what, boolean fromStart, boolean ok) {
        if (fromStart) {
            fromStartDone(ok);
        }
        notifyClients(what, ok, SessionStore.getSavedStartTime(this), null);
    }

    public void getFitnessHistoryFromStart() {
        fromStartPending++;
        fetchFitnessHistory(historyDays(-1), true);
    }

    public void getSleepHistoryFromStart() {
        fromStartPending++;
        fetchSleepHistory(historyDays(-1), true);
    }

    /**
     * Sleep history from the latest stored day (fetched again, it may have grown) through today.
     */
    public void getSleepHistory() {
        fetchSleepHistory(historyDays(sqlite().getSleepHistoryDate(false)), false);
    }

    private void fetchFitnessHistory(int days, final boolean fromStart) {
        sdk().getFitnessHistoryData(this, days, false, new FitnessHistoryListener() {
            @Override
            public void onReceiveData(NabuFitnessHistory[] data) {
                storeFitnessHistory(data);
                historyDone(OVERVIEW, fromStart, true);
            }

            @Override
            public void onReceiveFailed(String message) {
                historyDone(OVERVIEW, fromStart, false);
            }
        });
    }

    private void fetchSleepHistory(int days, final boolean fromStart) {
        sdk().getSleepHistoryData(this, days, false, new SleepHistoryListener() {
            @Override
            public void onReceiveData(NabuSleepHistory[] data) {
                storeSleepHistory(data);
                historyDone(SLEEP_HISTORY, fromStart, true);
            }

            @Override
            public void onReceiveFailed(String message) {
                historyDone(SLEEP_HISTORY, fromStart, false);
            }
        });
    }

    private void storeFitnessHistory(NabuFitnessHistory[] data) {
        List<FitnessHistory> rows = new ArrayList<>();
        for (NabuFitnessHistory h : data) {
            rows.add(new FitnessHistory(h));
        }
        replaceRows(FitnessHistory.class, "recordDate", rows);
    }

    private void storeSleepHistory(NabuSleepHistory[] data) {
        List<SleepHistory> rows = new ArrayList<>();
        for (NabuSleepHistory h : data) {
            rows.add(new SleepHistory(h));
        }
        replaceRows(SleepHistory.class, "recordDate", rows);
    }

    /**
     * Stores rows, each replacing the stored rows of its band with the same key column. History
     * rows are keyed by their Nabu-time day, so a refetch after a time-zone change replaces the
     * rows whose local timestamp has moved.
     */
    private <T> void replaceRows(Class<T> table, String key, List<T> rows) {
        SQLiteDatabase db = sqlite().getWritableDatabase();
        db.beginTransaction();
        try {
            for (T row : rows) {
                android.content.ContentValues v = cupboard().withEntity(table).toContentValues(row);
                cupboard().withDatabase(db).delete(table, key + " = ? and bandId = ?", v.getAsString(key), v.getAsString("bandId"));
                cupboard().withDatabase(db).put(row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The 5-minute fitness records of the day of timeStamp (local ms). With replaceDay the day's
     * stored records are dropped first, so records the server no longer has go too. Reported as
     * onFitnessDetailsDataResult(ok, timeStamp).
     */
    public void getFitnessData(final long timeStamp, final boolean replaceDay) {
        final long start = DateUtil.getStartOfDay(timeStamp), end = DateUtil.getEndOfDay(timeStamp);
        sdk().getFitnessData(this, start / 1000, end / 1000, new FitnessListener() {
            @Override
            public void onReceiveData(NabuFitness[] data) {
                if (replaceDay) {
                    cupboard().withDatabase(sqlite().getWritableDatabase()).delete(FitnessDetails.class,
                            "timestamp between ? and ?", String.valueOf(start), String.valueOf(end));
                }
                List<FitnessDetails> rows = new ArrayList<>();
                for (NabuFitness f : data) {
                    rows.add(new FitnessDetails(f));
                }
                replaceRows(FitnessDetails.class, "timestamp", rows);
                notifyClients(DETAILS, true, timeStamp, null);
            }

            @Override
            public void onReceiveFailed(String message) {
                notifyClients(DETAILS, false, timeStamp, null);
            }
        });
    }

    /**
     * The sleep sessions that touch the day of timeStamp (local ms); replaceDay as in
     * getFitnessData, for the sessions ending that day. Reported as onSleepTrackerResult(ok,
     * timeStamp).
     */
    public void getSleepData(final long timeStamp, final boolean replaceDay) {
        final long start = DateUtil.getStartOfDay(timeStamp), end = DateUtil.getEndOfDay(timeStamp);
        sdk().getSleepTrackerData(this, start / 1000, end / 1000, new SleepTrackerListener() {
            @Override
            public void onReceiveData(NabuSleepTracker[] data) {
                if (replaceDay) {
                    cupboard().withDatabase(sqlite().getWritableDatabase()).delete(SleepDetails.class,
                            "endTime between ? and ?", String.valueOf(start), String.valueOf(end));
                }
                List<SleepDetails> rows = new ArrayList<>();
                for (NabuSleepTracker s : data) {
                    rows.add(new SleepDetails(s));
                }
                replaceRows(SleepDetails.class, "timestamp", rows);
                notifyClients(SLEEP_TRACKER, true, timeStamp, null);
            }

            @Override
            public void onReceiveFailed(String message) {
                notifyClients(SLEEP_TRACKER, false, timeStamp, null);
            }
        });
    }

    /**
     * The bands the utility app has connected now, stored for SessionStore.readConnectedNabuBand.
     */
    public void getConnectedBandList() {
        sdk().getConnectedBandList(this, new BandListListener() {
            @Override
            public void onReceiveData(NabuBand[] bands) {
                SessionStore.saveConnectedNabuBand(AppService.this, bands);
                notifyClients(BANDS, true, 0, bands);
            }

            @Override
            public void onReceiveFailed(String message) {
                notifyClients(BANDS, false, 0, null);
            }
        });
    }

    /**
     * Refreshes the history of one day, given in Nabu-time seconds [startSec, endSec), and fetches
     * the day's records again when the stored ones do not add up to it. Reported with the local
     * midnight of the day: onFitnessDetailsDataResult after a refetch, else
     * onFitnessOverviewDataResult.
     */
    public void verifyFitnessData(long startSec, long endSec) {
        final long day = DateUtil.convertToLocalDate(startSec), dayEnd = DateUtil.convertToLocalDate(endSec) - 1;
        sdk().getFitnessHistoryData(this, day / 1000, dayEnd / 1000, false, new FitnessHistoryListener() {
            @Override
            public void onReceiveData(NabuFitnessHistory[] data) {
                storeFitnessHistory(data);
                long steps = 0;
                for (NabuFitnessHistory h : data) {
                    steps += h.fitness.steps;
                }
                Cursor c = sqlite().getFitnessDetailsNumbers(day, dayEnd);
                c.moveToFirst();
                long stored = c.getLong(0);
                c.close();
                if (stored != steps) {
                    getFitnessData(day, true);
                } else {
                    notifyClients(OVERVIEW, true, day, null);
                }
            }

            @Override
            public void onReceiveFailed(String message) {
                notifyClients(OVERVIEW, false, day, null);
            }
        });
    }

    /**
     * As verifyFitnessData for sleep: the day's sessions are fetched again when their minutes do
     * not add up to the day's history. Reported as onSleepTrackerResult after a refetch, else
     * onSleepHistoryResult.
     */
    public void verifySleepData(long startSec, long endSec) {
        final long day = DateUtil.convertToLocalDate(startSec), dayEnd = DateUtil.convertToLocalDate(endSec) - 1;
        sdk().getSleepHistoryData(this, day / 1000, dayEnd / 1000, false, new SleepHistoryListener() {
            @Override
            public void onReceiveData(NabuSleepHistory[] data) {
                storeSleepHistory(data);
                long minutes = 0;
                for (NabuSleepHistory h : data) {
                    minutes += h.deepSleep + h.lightSleep;
                }
                List<SleepDetails> stored = cupboard().withDatabase(sqlite().getReadableDatabase()).query(SleepDetails.class)
                        .withSelection("endTime between ? and ?", String.valueOf(day), String.valueOf(dayEnd)).list();
                for (SleepDetails s : stored) {
                    minutes -= s.getData().size();
                }
                if (minutes != 0) {
                    getSleepData(day, true);
                } else {
                    notifyClients(SLEEP_HISTORY, true, day, null);
                }
            }

            @Override
            public void onReceiveFailed(String message) {
                notifyClients(SLEEP_HISTORY, false, day, null);
            }
        });
    }
}
