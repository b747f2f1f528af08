/*
 * Checks how the dashboard reacts to events after a later launch: collapsing section headers
 * across pages, live band readings feeding today's rings, the drawer's profile and band rows, a
 * revoked token found on resume, a time-zone change that refetches history, and a failed sleep
 * fetch. Every test starts from setUp, which waits until the page on screen shows today's step
 * total summed from the server's records. The helpers pages, page and text find the summary page
 * that is actually on screen inside the dashboard's child fragments, and steps formats expected
 * totals the way the rings do. alert returns the "alert" dialog only while it is showing.
 */
package com.tallavik.android.fitness;

import android.app.Fragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.tallavik.android.fitness.data.CupboardSQLiteOpenHelper;
import com.tallavik.android.fitness.data.FitnessHistory;
import com.tallavik.android.fitness.data.SleepHistory;
import com.tallavik.android.fitness.fragments.FragmentDashboard;
import com.tallavik.android.fitness.fragments.FragmentSummary;
import com.tallavik.android.fitness.utils.DateUtil;
import com.tallavik.android.fitness.utils.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.AppHost;
import stubs.SampleData;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The dashboard's events on a later launch with the sample data: section headers, live data, the
 * drawer, the token check on resume, the refetch after a time-zone change and the sleep-data alert.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardEventsTest extends AppTestBase {

    @Before
    public void setUp() {
        // A later launch: set up before, and the drawer already learned.
        SessionStore.saveFirstLaunch(host.app, false);
        // Written with commit, not apply, so the flag is on disk before the activity reads it at
        // launch.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("navigation_drawer_learned", true).commit();
        host.launch();
        // Formatted with the default locale's number format, as the ring shows it, e.g. 12345
        // becomes "12,345" in a US locale.
        String total = steps(null, DateUtil.getStartOfToday());
        // The null band sums every band, matching the default all-bands choice.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && total.equals(text(page(), R.id.tvStepProgress)), 20000));
        // Extra time lets fetches and layout that follow the first matching frame settle before
        // the test acts.
        host.run(2500);
    }

    /** The dashboard's summary pages. */
    private List<Fragment> pages() {
        Fragment d = host.top().getFragmentManager().findFragmentByTag(FragmentDashboard.class.getName());
        // An empty list, rather than null, keeps the helpers looping safely before the dashboard
        // fragment is attached.
        return d == null ? List.of() : d.getChildFragmentManager().getFragments();
    }

    /** The summary page on screen. */
    private View page() {
        View pager = host.top().findViewById(R.id.viewpager);
        for (Fragment f : pages()) {
            // Of the pages the pager keeps loaded, only the one whose left edge equals the pager's
            // scroll offset is on screen; the neighbouring pages sit one width to either side.
            if (f instanceof FragmentSummary && f.getView() != null && f.getView().getLeft() == pager.getScrollX()) return f.getView();
        }
        // Null while no page lines up, e.g. mid-scroll, so waits just keep trying.
        return null;
    }

    private static String text(View v, int id) {
        // Returns null for a missing page, so the expected.equals(...) checks fail without
        // throwing.
        return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The steps of a band (null: all) on the day from dayStart in the server's records, as a ring shows them. */
    private String steps(String bandId, long dayStart) {
        // The day runs from dayStart to one millisecond before the next day's start; index 0 of
        // totals is steps.
        return NumberFormat.getNumberInstance().format(totals(bandId, dayStart, dayStart + DAY - 1)[0]);
    }

    private AlertDialog alert() {
        DialogFragment d = (DialogFragment) main().getSupportFragmentManager().findFragmentByTag("alert");
        return d == null || d.getDialog() == null || !d.getDialog().isShowing() ? null : (AlertDialog) d.getDialog();
    }

    /** The visibilities of the steps graph on every summary page there is. */
    private Set<Integer> stepGraphs() {
        // A set folds the pages together: Set.of(GONE) means every loaded page is collapsed, and a
        // mixed state would give two values.
        Set<Integer> out = new HashSet<>();
        for (Fragment f : pages()) {
            if (f instanceof FragmentSummary && f.getView() != null) out.add(f.getView().findViewById(R.id.llStep).getVisibility());
        }
        return out;
    }

    @Test
    public void sectionHeaderCollapsesAndExpandsOnEveryPage() {
        assertEquals(Set.of(View.GONE), stepGraphs());
        // One click on the visible page's header must change the steps graph on every loaded page.
        page().findViewById(R.id.stepLayout).performClick();
        host.run(500);
        assertEquals(Set.of(View.VISIBLE), stepGraphs());
        // Jumping three pages back without animation brings up a page that was not loaded, which
        // must take on the expanded state too.
        pager().setCurrentItem(pager().getCurrentItem() - 3, false);
        host.run(500);
        assertEquals(View.VISIBLE, page().findViewById(R.id.llStep).getVisibility());
        page().findViewById(R.id.stepLayout).performClick();
        host.run(500);
        assertEquals(Set.of(View.GONE), stepGraphs());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void liveDataUpdatesTodaysRings() throws Exception {
        // A reading for b1 at the current second; the values 7000, 5000 and 300 appear below as
        // steps, distance and calories.
        NabuFitness live = SampleData.fitness("b1", "m1", System.currentTimeMillis() / 1000, 7000, 5000, 300, "01:00");
        host.utility.pushLive(live);
        // With all bands chosen the rings show the sum of each band's latest reading.
        NabuFitness other = SessionStore.getLiveDataCache(host.app, "b2");
        NumberFormat f = NumberFormat.getNumberInstance();
        String steps = f.format(7000 + other.fitness.steps);
        assertTrue(host.runUntil(() -> steps.equals(text(page(), R.id.tvStepProgress)), 3000));
        assertEquals(f.format(300 + other.fitness.calories), text(page(), R.id.tvCaloriesProgress));
        // Distance is in metres and shown in km, e.g. 5000 + 2000 gives 7.0, formatted as "7".
        assertEquals(f.format((5000 + other.fitness.distanceWalked) / 1000.0), text(page(), R.id.tvDistanceProgress));

        // After Goals and back, only today's new page is registered for live data.
        main().onNavigationDrawerItemSelected(MainActivity.GOALS_INDEX);
        host.run(500);
        main().onBackPressed();
        assertTrue(host.runUntil(() -> page() != null, 5000));
        // LocalBroadcastManager keeps its receivers in a private map from action to receiver list;
        // reading it shows how many receivers are registered for LIVE_DATA_ACTION.
        java.lang.reflect.Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertEquals(1, ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(host.app))).get(MainActivity.LIVE_DATA_ACTION).size());
    }

    @Test
    public void drawerShowsProfileAndBandsAndChoosesOne() throws Exception {
        ((DrawerLayout) main().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ImageView avatar = (ImageView) main().findViewById(R.id.imgAvatar);
        // The avatar loads asynchronously, so the test waits for a bitmap before comparing it.
        assertTrue(host.runUntil(() -> avatar.getDrawable() instanceof BitmapDrawable, 5000));
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Path.of("stubs/data/avatar.png"));
        // The first pixel of the decoded sample image has to match the shown bitmap, which ties
        // the avatar to that file.
        assertEquals(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0), ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals("annlee", text(main().getWindow().getDecorView(), R.id.tvUserName));
        ViewGroup rows = (ViewGroup) main().findViewById(R.id.llDeviceContainer);
        // The rows are "All" followed by each band's name, in this order.
        assertEquals(List.of("All", "Clip Band", "Wrist Band"), AppHost.texts(rows));

        // Index 2 is the "Wrist Band" row; the test expects the page to show b1's totals once that
        // row is chosen.
        rows.getChildAt(2).performClick();
        String b1 = steps("b1", DateUtil.getStartOfToday() - DAY);
        // One page back is yesterday, whose stored records differ from today's live-fed rings.
        pager().setCurrentItem(pager().getCurrentItem() - 1, false);
        assertTrue(host.runUntil(() -> b1.equals(text(page(), R.id.tvStepProgress)), 5000));
        host.run(1000);
        // The value must still hold after another second, so a later refresh for all bands does
        // not overwrite the chosen band.
        assertEquals(b1, text(page(), R.id.tvStepProgress));
        assertEquals("Wrist Band", main().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void invalidTokenOnResumeAlertsAndReturnsToSplash() {
        // With the tokens gone, the token check that runs on resume fails.
        host.server.revokeTokens(sample.openId);
        pauseAndResume();
        assertTrue(host.runUntil(() -> alert() != null, 5000));
        assertTrue(AppHost.texts(alert().getWindow().getDecorView()).contains(main().getString(R.string.invalid_token_msg)));
        // Kept before the click, because afterwards the top activity is the splash.
        MainActivity dashboard = main();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ActivitySplash, 5000));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void timeZoneChangeFetchesWholeHistoryAgain() {
        // Waits until no update is running, so a fetch already under way does not refill the
        // tables after they are emptied.
        assertTrue(host.runUntil(() -> !SessionStore.isUpdating(host.app), 5000));
        SQLiteDatabase db = CupboardSQLiteOpenHelper.getInstance(host.app).getWritableDatabase();
        db.execSQL("delete from FitnessHistory");
        db.execSQL("delete from SleepHistory");
        // An offset unlike the device's own makes the resume see a time-zone change.
        SessionStore.saveLastTimezone(host.app, "+13:45");
        pauseAndResume();
        // The stored offset matching the current one again shows that the refetch finished.
        assertTrue(host.runUntil(() -> DateUtil.getTimeZoneOffset().equals(SessionStore.getLastTimezone(host.app)), 5000));
        // One row a band and day the band has records on: all the sample's days are back.
        ZoneId zone = ZoneId.systemDefault();
        // Counts distinct band-and-local-date pairs: fitness by start time, sleep by end time;
        // e.g. two b1 samples on the same day count once.
        long fitnessDays = sample.user.fitness.stream().map(s -> s.bandId + Instant.ofEpochSecond(s.startTime).atZone(zone).toLocalDate()).distinct().count();
        long sleepDays = sample.user.sleep.stream().map(s -> s.bandId + Instant.ofEpochSecond(s.endTime).atZone(zone).toLocalDate()).distinct().count();
        assertEquals(fitnessDays, cupboard().withDatabase(db).query(FitnessHistory.class).list().size());
        assertEquals(sleepDays, cupboard().withDatabase(db).query(SleepHistory.class).list().size());
    }

    @Test
    public void failedSleepFetchShowsSleepDataAlert() {
        // With the server down, every later fetch fails.
        host.server.stop();
        // An earlier page fetches its day when it opens; the sleep fetch fails.
        pager().setCurrentItem(pager().getCurrentItem() - 3, false);
        assertTrue(host.runUntil(() -> alert() != null, 5000));
        List<String> shown = AppHost.texts(alert().getWindow().getDecorView());
        assertTrue(shown.contains(main().getString(R.string.unable_to_get_sleep_data)));
        // The alert must also offer Retry.
        assertTrue(shown.contains(main().getString(R.string.retry)));
    }
}
