/*
 * Exercises the SDK calls that go through the utility app instead of the server: sign-in,
 * connected bands, local fitness, sleep and reset records, live data and goal writing. setUp seeds
 * server user u1 and utility data for band b1, with records on both sides of T0, then resumes the
 * SDK. Listeners append to log. The main looper is idled so queued answers arrive before the
 * checks. Answers that may come in any order are compared after sorting.
 */
package com.daltanor.android.nabuopensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.daltanor.android.nabuopensdk.interfaces.BandListListener;
import com.daltanor.android.nabuopensdk.interfaces.FitnessListener;
import com.daltanor.android.nabuopensdk.interfaces.LastResetTimeListener;
import com.daltanor.android.nabuopensdk.interfaces.LiveDataListener;
import com.daltanor.android.nabuopensdk.interfaces.NabuAuthListener;
import com.daltanor.android.nabuopensdk.interfaces.SleepTrackerListener;
import com.daltanor.android.nabuopensdk.interfaces.UserProfileListener;
import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.daltanor.android.nabuopensdk.models.NabuGoal;
import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;
import com.daltanor.android.nabuopensdk.models.SyncTimeModel;
import com.daltanor.android.nabuopensdk.models.UserProfile;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.FitnessServer;
import stubs.SampleData;
import stubs.UtilityApp;

/** The SDK jobs that go through the utility app. */
@RunWith(RobolectricTestRunner.class)
public class UtilityJobsTest {
    /**
     * Reference time in seconds; seeded records lie between T0 - 7200 and T0 + 3600.
     */
    private static final long T0 = 1_700_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private AppHost host;
    private UtilityApp utility;
    private NabuOpenSDK sdk;
    /**
     * The same band object goes into the utility data and into enableFitness and disableFitness.
     */
    private final NabuBand band = band();

    @Before
    public void setUp() throws Exception {
        FitnessServer.Data d = new FitnessServer.Data();
        FitnessServer.User u = new FitnessServer.User();
        u.openId = "u1";
        u.profile.put("firstname", "Ann");
        d.users.add(u);
        // This local shadows the field, hence this.band on the next line.
        UtilityApp.Data band = new UtilityApp.Data();
        band.bands.add(this.band);
        band.fitness.add(SampleData.fitness("b1", "m1", T0 - 300, 10, 0, 0, null));
        band.fitness.add(SampleData.fitness("b1", "m1", T0, 20, 0, 0, null));
        band.sleep.add(sleep(T0 - 7200, T0 - 3600));
        band.sleep.add(sleep(T0, T0 + 3600));
        band.lastResets.add(reset(T0 - 10));
        band.lastResets.add(reset(T0 + 10));
        band.live.add(SampleData.fitness("b1", "m1", T0, 1234, 900, 56, "01:05"));
        host = new AppHost(d, "u1", band);
        utility = host.utility;
        sdk = NabuOpenSDK.getInstance(app);
        sdk.onResume(app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void utilitySignIn_refusedThenAcceptedAndTokensServeRest() {
        // The utility first refuses the sign-in, so the listener logs a text beginning with
        // "failed".
        utility.refuse = true;
        signIn();
        // substring(0, 6) is the "failed" prefix added by the auth listener.
        assertEquals("failed", log.get(0).substring(0, 6));
        utility.refuse = false;
        signIn();
        assertEquals("Authentication Success", log.get(1));
        sdk.getUserProfile(app, new UserProfileListener() {
            public void onReceiveData(UserProfile p) { log.add(p.firstname); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        // The profile is fetched from the server after the utility sign-in; this waits up to 5 s
        // for a third log entry.
        assertTrue(host.runUntil(() -> log.size() > 2, 5000));
        assertEquals("Ann", log.get(2));
    }

    @Test
    public void connectedBandsAndLocalRecordsComeFromTheUtility() {
        signIn();
        sdk.getConnectedBandList(app, new BandListListener() {
            public void onReceiveData(NabuBand[] b) { log.add(b.length + " " + b[0].bandId); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        // From T0, only the record at T0 (20 steps) is kept; the one at T0 - 300 is earlier.
        sdk.getLocalFitnessData(app, T0, new FitnessListener() {
            public void onReceiveData(NabuFitness[] f) { log.add(f.length + " " + f[0].fitness.steps); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        // Only the night starting at T0 is within T0..T0 + 86400.
        sdk.getLocalSleepTrackerData(app, T0, T0 + 86400, new SleepTrackerListener() {
            public void onReceiveData(NabuSleepTracker[] s) { log.add(s.length + " " + s[0].startTime); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        // Only the reset at T0 + 10 is at or after T0.
        sdk.getLastResetTimeData(app, T0, "", new LastResetTimeListener() {
            public void onReceiveData(SyncTimeModel[] r) { log.add(r.length + " " + r[0].lastResetTime); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        // Idles 300 ms of looper time so delayed answers are delivered as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The four answers have no set order, so both lists are sorted before comparing.
        assertEquals(sorted(List.of("Authentication Success", "1 b1", "1 20", "1 " + T0, "1 " + (T0 + 10))), sorted(log));
    }

    @Test
    public void aRepeatedRequestWaitsForItsOwnAnswers() throws Exception {
        signIn();
        PackageInfo lite = new PackageInfo();
        lite.packageName = "com.tallavik.android.nabuutilitylite";
        // Installing this second package raises the number of answers each request waits for.
        shadowOf(app.getPackageManager()).installPackage(lite);
        // Each request now waits for two answers and the utility gives one; the second request
        // comes 6 s after the first, before the first one's 10 s time-out.
        for (int i = 0; i < 2; i++) {
            // Each round sends all three requests with new listeners.
            sdk.getLocalFitnessData(app, T0, new FitnessListener() {
                public void onReceiveData(NabuFitness[] f) { log.add("fitness " + f.length); }
                public void onReceiveFailed(String m) { log.add(m); }
            });
            sdk.getLocalSleepTrackerData(app, T0, T0 + 86400, new SleepTrackerListener() {
                public void onReceiveData(NabuSleepTracker[] s) { log.add("sleep " + s.length); }
                public void onReceiveFailed(String m) { log.add(m); }
            });
            sdk.getLastResetTimeData(app, T0, "", new LastResetTimeListener() {
                public void onReceiveData(SyncTimeModel[] r) { log.add("resets " + r.length); }
                public void onReceiveFailed(String m) { log.add(m); }
            });
            // Idles 6 s per round, 12 s in all, before the broadcasts below are sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        ObjectMapper json = new ObjectMapper();
        // Broadcasts every seeded utility record, unfiltered and JSON-encoded with Jackson, as the
        // second answer.
        app.sendBroadcast(new Intent("com.tallavik.android.nabuopensdk.fitness.data.broadcast")
                .putExtra("EXTRA_NABU_FITNESS_DATA", json.writeValueAsString(utility.data.fitness)));
        app.sendBroadcast(new Intent("com.tallavik.android.nabuopensdk.sleep.data.broadcast")
                .putExtra("EXTRA_NABU_SLEEP_DATA", json.writeValueAsString(utility.data.sleep)));
        app.sendBroadcast(new Intent("com.tallavik.android.nabuopensdk.last.reset.time.data.broadcast")
                .putExtra("EXTRA_NABU_LAST_RESET_TIME", json.writeValueAsString(utility.data.lastResets)));
        idle();
        // Each kind is logged once with 3 records: 1 from the utility's own filtered answer plus
        // the 2 broadcast. The earlier round adds no entries.
        assertEquals(sorted(List.of("Authentication Success", "fitness 3", "sleep 3", "resets 3")), sorted(log));
    }

    @Test
    public void liveDataWhileEnabledAndGoalWrittenToBand() {
        signIn();
        LiveDataListener live = new LiveDataListener() {
            public void onLiveDataReceived(NabuFitness f) {
                log.add(f.bandId + " " + f.fitness.steps + " " + f.fitness.distanceWalked + " "
                        + f.fitness.calories + " " + f.fitness.activeMinutes);
            }
            public void onConnectionStateChanged(NabuBand b, int state) { log.add(b.bandId + " state " + state); }
            public void onError(String m) { log.add(m); }
        };
        // Enabling first logs the band's state, 2 here, then the utility's seeded live sample.
        sdk.enableFitness(app, band, live);
        idle();
        // A pushed sample reaches the listener while live data is enabled.
        utility.pushLive(SampleData.fitness("b1", "m1", T0, 1300, 950, 60, "01:10"));
        idle();
        sdk.disableFitness(app, band, live);
        idle();
        // This push comes after disableFitness and must not be logged.
        utility.pushLive(SampleData.fitness("b1", "m1", T0, 1400, 990, 64, "01:15"));
        idle();
        // Compared in order: sign-in, state, then the two live samples.
        assertEquals(List.of("Authentication Success", "b1 state 2", "b1 1234 900 56 01:05",
                "b1 1300 950 60 01:10"), log);

        NabuGoal goal = new NabuGoal();
        goal.steps = 8000;
        goal.distance = 5000;
        // The goal reaches the utility, which keeps the last one written.
        sdk.writeGoalSettings(app, goal);
        idle();
        assertEquals(8000, utility.lastGoal.steps);
        assertEquals(5000, utility.lastGoal.distance);
    }

    @Test
    public void utilityOnlyCallsWithoutUtilityApp() {
        signIn();
        // With the utility package removed, each utility-only call fails with the same message.
        shadowOf(app.getPackageManager()).removePackage(UtilityApp.PACKAGE);
        sdk.getConnectedBandList(app, new BandListListener() {
            public void onReceiveData(NabuBand[] b) { log.add("bands"); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        sdk.getLocalFitnessData(app, T0, new FitnessListener() {
            public void onReceiveData(NabuFitness[] f) { log.add("fitness"); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        sdk.getLocalSleepTrackerData(app, T0, T0, new SleepTrackerListener() {
            public void onReceiveData(NabuSleepTracker[] s) { log.add("sleep"); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        sdk.getLastResetTimeData(app, T0, "", new LastResetTimeListener() {
            public void onReceiveData(SyncTimeModel[] r) { log.add("resets"); }
            public void onReceiveFailed(String m) { log.add(m); }
        });
        String none = "No Utility App Exist.";
        // Four failures, one per call, in call order.
        assertEquals(List.of("Authentication Success", none, none, none, none), log);
    }

    private void signIn() {
        sdk.initiate(app, "app-1", new String[]{"fitness"}, new NabuAuthListener() {
            public void onAuthSuccess(String m) { log.add(m); }
            public void onAuthFailed(String m) { log.add("failed " + m); }
        });
        // Idling lets the utility's answer to initiate reach the listener.
        idle();
    }

    private static List<String> sorted(List<String> l) {
        List<String> s = new ArrayList<>(l);
        // A null comparator sorts by natural string order.
        s.sort(null);
        return s;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static NabuBand band() {
        NabuBand b = new NabuBand();
        b.bandId = "b1";
        b.model = "m1";
        return b;
    }

    private static NabuSleepTracker sleep(long start, long end) {
        NabuSleepTracker s = new NabuSleepTracker();
        s.bandId = "b1";
        s.startTime = start;
        s.endTime = end;
        return s;
    }

    private static SyncTimeModel reset(long at) {
        SyncTimeModel r = new SyncTimeModel();
        r.bandId = "b1";
        r.lastResetTime = at;
        return r;
    }
}
