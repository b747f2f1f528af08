/*
 * Checks AppService through its AppServiceClient callbacks: each callback adds a short string to
 * calls, and await runs the main looper until that string appears, then removes it. Because
 * entries are removed, the same result can be awaited again in a later round. setUp gives
 * FitnessServer one user with one band, three fitness samples and two sleep sessions, and hands
 * AppHost the same band for the utility app. It then binds the service through
 * AppServiceConnection and registers the client. Tests check what the service stored in the
 * Cupboard database and SessionStore.
 */
package com.tallavik.android.fitness.service;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.daltanor.android.nabuopensdk.NabuOpenSDK;
import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.UserProfile;
import com.tallavik.android.fitness.data.CUserProfile;
import com.tallavik.android.fitness.data.CupboardSQLiteOpenHelper;
import com.tallavik.android.fitness.data.FitnessDetails;
import com.tallavik.android.fitness.data.FitnessHistory;
import com.tallavik.android.fitness.data.SleepDetails;
import com.tallavik.android.fitness.data.SleepHistory;
import com.tallavik.android.fitness.utils.DateUtil;
import com.tallavik.android.fitness.utils.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.AppHost;
import stubs.FitnessServer;
import stubs.UtilityApp;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service against the server and utility-app stand-ins, bound the way the host binds it.
 * The user has one band with fitness samples and a sleep session today and two days ago.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Both values are local midnights in milliseconds; twoDaysAgo is the start of the day two days
     * back.
     */
    private final long today = DateUtil.getStartOfToday();
    private final long twoDaysAgo = DateUtil.getStartOfDay(System.currentTimeMillis() - 2 * DAY);
    private AppHost host;
    private Application app;
    private AppService service;

    /**
     * Each callback records its name, the success flag and the timestamp or nickname, which is the
     * exact string tests await; onAuthResult reads p.nickName, so it needs a profile.
     */
    private final AppServiceClient client = new AppServiceClient() {
        public void onAuthResult(boolean r, UserProfile p) { calls.add("auth " + r + " " + p.nickName); }
        public void onBandListResult(boolean r, NabuBand[] b) { calls.add("bands " + r); }
        public void onFitnessOverviewDataResult(boolean r, long t) { calls.add("overview " + r + " " + t); }
        public void onFitnessDetailsDataResult(boolean r, long t) { calls.add("details " + r + " " + t); }
        public void onSleepHistoryResult(boolean r, long t) { calls.add("sleepHistory " + r + " " + t); }
        public void onSleepTrackerResult(boolean r, long t) { calls.add("tracker " + r + " " + t); }
        public void onAuthCheckResult(boolean r, String m) { calls.add("check " + r); }
    };

    @Before
    public void setUp() throws Exception {
        FitnessServer.User u = new FitnessServer.User();
        u.openId = "u1";
        u.profile.put("razerID", "r1");
        u.profile.put("nickName", "Ann");
        FitnessServer.Band b = new FitnessServer.Band();
        b.bandId = "b1";
        b.model = "m1";
        u.bands.add(b);
        // Start times are seconds since the epoch: 01:00 and 01:05 today, and 01:00 two days ago,
        // all on band b1.
        for (long t : new long[]{today / 1000 + 3600, today / 1000 + 3900, twoDaysAgo / 1000 + 3600}) {
            FitnessServer.Sample s = new FitnessServer.Sample();
            s.bandId = "b1";
            s.startTime = t;
            s.steps = 100;
            u.fitness.add(s);
        }
        // Each sleep session starts one minute after local midnight, lasts 180 s and holds three
        // entries.
        for (long t : new long[]{today / 1000 + 60, twoDaysAgo / 1000 + 60}) {
            FitnessServer.Sleep s = new FitnessServer.Sleep();
            s.bandId = "b1";
            s.startTime = t;
            s.endTime = t + 180;
            s.data.addAll(List.of(true, false, false));
            u.sleep.add(s);
        }
        FitnessServer.Data data = new FitnessServer.Data();
        data.users.add(u);
        NabuBand band = new NabuBand();
        band.bandId = "b1";
        band.model = "m1";
        UtilityApp.Data bandData = new UtilityApp.Data();
        bandData.bands.add(band);
        host = new AppHost(data, "u1", bandData);
        app = host.app;

        final AppServiceConnection conn = new AppServiceConnection();
        // The runnable runs only once the connection is made; service stays null until then.
        conn.bindToService(app, new Runnable() {
            public void run() {
                service = conn.getService();
                service.registerClient(client);
            }
        });
        // Idling the main looper delivers the bind, so service is set and the client registered
        // before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Runs the main looper until the call has been reported. */
    private void await(String call) {
        // runUntil's result is ignored; the remove below fails with the whole call list if the
        // string never came.
        host.runUntil(() -> calls.contains(call), 5000);
        // Removing the entry means a second await of the same string needs a second callback.
        assertTrue(call + " in " + calls, calls.remove(call));
    }

    private void signIn() {
        service.initiateNabu();
        // Success must carry the nickname from the server's profile.
        await("auth true Ann");
    }

    private SQLiteDatabase db() {
        return CupboardSQLiteOpenHelper.getInstance(app).getReadableDatabase();
    }

    private int count(Class<?> table, String where, long from, long to) {
        // between is inclusive at both ends, so passing from == to matches one exact timestamp.
        return cupboard().withDatabase(db()).query(table).withSelection(where + " between ? and ?", "" + from, "" + to).list().size();
    }

    @Test
    public void refusedSignInReportsAuthCheckFailure() throws Exception {
        // The utility app refuses sign-in; only a failed auth check may follow, with no auth
        // callback at all.
        host.utility.refuse = true;
        service.initiateNabu();
        await("check false");
        assertFalse(calls.toString(), calls.toString().contains("auth"));
    }

    @Test
    public void signInStoresProfileAndBandsThenTokenCheckAndSignOut() throws Exception {
        signIn();
        assertEquals("Ann", cupboard().withDatabase(db()).query(CUserProfile.class).get().nickName);
        assertEquals("b1", SessionStore.readNabuBand(app)[0].bandId);
        // A valid token passes the check; after deInitNabuSDK the profile table is empty and the
        // same check fails.
        service.checkTokenExpiry();
        await("check true");
        service.deInitNabuSDK();
        assertEquals(0, cupboard().withDatabase(db()).query(CUserProfile.class).list().size());
        service.checkTokenExpiry();
        await("check false");
    }

    @Test
    public void historyFillsWithoutDuplicating() throws Exception {
        signIn();
        // Both flags are raised first so the test can see the history fetch clear them.
        SessionStore.setUpdating(app, true);
        SessionStore.setNeedUpdate(app, true);
        // Every history callback is expected to report this saved start time.
        long shown = SessionStore.getSavedStartTime(app);
        // Two rounds of the same fetch; the counts below show the second round adds no rows.
        for (int run = 0; run < 2; run++) {
            service.getFitnessHistoryFromStart();
            service.getSleepHistoryFromStart();
            await("overview true " + shown);
            await("sleepHistory true " + shown);
        }
        service.getSleepHistory();
        await("sleepHistory true " + shown);
        // One history row per day with samples: today's two samples share a row, and two days ago
        // has the other.
        assertEquals(2, cupboard().withDatabase(db()).query(FitnessHistory.class).list().size());
        assertEquals(2, cupboard().withDatabase(db()).query(SleepHistory.class).list().size());
        // Exactly one sleep history row sits at today's midnight.
        assertEquals(1, count(SleepHistory.class, "timestamp", today, today));
        assertFalse(SessionStore.isUpdating(app) || SessionStore.getNeedUpdate(app));
        assertEquals(DateUtil.getTimeZoneOffset(), SessionStore.getLastTimezone(app));
    }

    @Test
    public void dayDetailsAndConnectedBands() throws Exception {
        signIn();
        // Five hours past today's midnight; the details and tracker callbacks report the same
        // timestamp they were given.
        long ts = today + 5 * 60 * 60 * 1000;
        service.getFitnessData(ts, false);
        await("details true " + ts);
        service.getSleepData(ts, false);
        await("tracker true " + ts);
        // Only today's two samples are stored as details; nothing from two days ago comes with
        // today's request.
        assertEquals(2, count(FitnessDetails.class, "timestamp", today, today + DAY - 1));
        assertEquals(0, count(FitnessDetails.class, "timestamp", twoDaysAgo, twoDaysAgo + DAY - 1));
        assertEquals(1, count(SleepDetails.class, "endTime", today, today + DAY - 1));

        NabuOpenSDK.getInstance(app).onResume(app);
        service.getConnectedBandList();
        await("bands true");
        assertEquals("b1", SessionStore.readConnectedNabuBand(app)[0].bandId);
    }

    @Test
    public void verifyFetchesWhatTheDayMisses() throws Exception {
        signIn();
        // Nabu time puts the local date at UTC midnight and is turned into seconds here; the
        // window is one day of seconds.
        long nabuDay = DateUtil.getStartOfDayInNabuTime(twoDaysAgo) / 1000;
        service.verifyFitnessData(nabuDay, nabuDay + 24 * 60 * 60);
        // The first verify finds no details for that day, fetches them and reports the local day
        // start.
        await("details true " + twoDaysAgo);
        assertEquals(1, count(FitnessDetails.class, "timestamp", twoDaysAgo, twoDaysAgo + DAY - 1));
        // It also leaves one history row at that day's midnight.
        assertEquals(1, count(FitnessHistory.class, "timestamp", twoDaysAgo, twoDaysAgo));
        service.verifyFitnessData(nabuDay, nabuDay + 24 * 60 * 60);
        // A second verify over the same day reports an overview instead.
        await("overview true " + twoDaysAgo);

        // Sleep follows the same order: tracker first, then sleep history.
        service.verifySleepData(nabuDay, nabuDay + 24 * 60 * 60);
        await("tracker true " + twoDaysAgo);
        assertEquals(1, count(SleepDetails.class, "endTime", twoDaysAgo, twoDaysAgo + DAY - 1));
        service.verifySleepData(nabuDay, nabuDay + 24 * 60 * 60);
        await("sleepHistory true " + twoDaysAgo);
    }
}
