/*
 * Checks the dashboard's main jobs after a later launch with no live readings: today's page totals
 * in rings, texts and bars; the menu's time ranges and swiping to earlier periods; the calendar
 * date choice; rotation; a week with a daylight-saving change; pull-to-refresh; the five-minute
 * refresh with greyed bars before a band reset; and the day-rollover alarm. launch waits for a
 * page with a view and closes the drawer. awaitPage then computes the expected texts from the
 * sample data and compares them with the shown page and its private startTime. The helpers reach
 * private fields (progress, bars, value, color, startTime, mListener) by reflection through field.
 * Tests that change the default time zone rely on tearDown to restore the zone saved in zone.
 */
package com.tallavik.android.fitness;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.tallavik.android.fitness.data.CupboardSQLiteOpenHelper;
import com.tallavik.android.fitness.data.FitnessDetails;
import com.tallavik.android.fitness.fragments.FragmentDashboard;
import com.tallavik.android.fitness.fragments.FragmentSummary;
import com.tallavik.android.fitness.utils.DateUtil;
import com.tallavik.android.fitness.utils.SessionStore;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stubs.FitnessServer;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's jobs from a later launch with the sample data: the splash opens
 * MainActivity, whose pages show what the service stored from the server stand-in. Expected
 * totals are summed from the sample data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardJobsTest extends AppTestBase {
    /**
     * One bar covers five minutes, so a day has 24 × 12 = 288 bars.
     */
    private static final long FIVE_MIN = 5 * 60 * 1000L;
    /**
     * Saved before any test changes the default zone, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // The band sends no live reading, so today's rings show the stored records.
        sample.band.live.clear();
        SessionStore.saveFirstLaunch(host.app, false);
    }

    @After
    public void tearDown() {
        // Restores the zone so tests that change it do not affect later ones.
        TimeZone.setDefault(zone);
    }

    private void launch() {
        host.launch();
        // Waiting for the page's view, and not only the activity, ensures the helpers below can
        // read its widgets.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && page() != null && page().getView() != null, 20000));
        ((DrawerLayout) main().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
    }

    /** The page the pager shows. */
    private FragmentSummary page() {
        ViewPager p = pager();
        // Asks the adapter for the item at the current position and returns null until the pager
        // and its adapter exist.
        return p == null || p.getAdapter() == null ? null : (FragmentSummary) p.getAdapter().instantiateItem(p, p.getCurrentItem());
    }

    private String title() {
        return pager().getAdapter().getPageTitle(pager().getCurrentItem()).toString();
    }

    @SuppressWarnings("unchecked")
    private <T> T view(int id) {
        return (T) page().getView().findViewById(id);
    }

    private static Object field(Object o, String name) {
        // Walks up from the object's class, so a field declared in a superclass is found too.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // on to the superclass
            }
        }
    }

    private static long pageStart(FragmentSummary f) {
        // The page's period start, in milliseconds.
        return (Long) field(f, "startTime");
    }

    /** The totals texts of the page showing: steps, km, kcal, sleep h:min. */
    private String shown() {
        String s = "";
        // Space-joined in the order steps, km, kcal, sleep hours, then sleep minutes.
        for (int id : new int[]{R.id.tvStepProgress, R.id.tvDistanceProgress, R.id.tvCaloriesProgress, R.id.tvSleepProgressHour}) {
            s += ((TextView) view(id)).getText() + " ";
        }
        return s + ((TextView) view(R.id.tvSleepProgressMinutes)).getText();
    }

    /** Waits until the page showing starts at from and shows the totals of [from, to]. */
    private void awaitPage(long from, long to) {
        // The null band sums every band, matching the default choice.
        int[] t = totals(null, from, to);
        int sleep = 0;
        for (FitnessServer.Sleep s : sample.user.sleep) {
            // Each entry of a sleep record counts as one minute, and a record belongs to the page
            // whose range holds its end time.
            if (s.endTime * 1000 >= from && s.endTime * 1000 <= to) sleep += s.data.size();
        }
        NumberFormat f = NumberFormat.getNumberInstance();
        // Distance turns from metres to km, and sleep minutes to hours and minutes, e.g. 425 gives
        // "7 5".
        String want = f.format(t[0]) + " " + f.format(t[1] / 1000.0) + " " + f.format(t[2]) + " " + sleep / 60 + " " + sleep % 60;
        // The result of the wait is not asserted; the assertions that follow give a clearer
        // failure message.
        host.runUntil(() -> page() != null && page().getView() != null && pageStart(page()) == from && shown().equals(want), 15000);
        assertEquals(from, pageStart(page()));
        assertEquals(want, shown());
    }

    private static List<?> bars(Object graph) {
        // A graph's private list of bars; each bar has a float value and a color.
        return (List<?>) field(graph, "bars");
    }

    private static float sum(List<?> bars) {
        float s = 0;
        for (Object b : bars) s += (Float) field(b, "value");
        return s;
    }

    /** Chooses a menu item as the action bar does, from the menu the activity inflates. */
    private void select(int itemId) {
        // The activity fills a fresh menu, so the item passed in is the one it would really
        // receive.
        MenuBuilder menu = new MenuBuilder(main());
        main().onCreateOptionsMenu(menu);
        main().onOptionsItemSelected(menu.findItem(itemId));
    }

    @Test
    public void todaysPageShowsTheStoredTotalsInRingsTextsAndBars() {
        launch();
        long today = DateUtil.getStartOfToday();
        awaitPage(today, DateUtil.getEndOfToday());
        int[] t = totals(null, today, DateUtil.getEndOfToday());
        // The rings' private progress holds the raw totals, not the formatted text.
        assertEquals(t[0], field(view(R.id.stepProgress), "progress"));
        assertEquals(t[1], field(view(R.id.distanceProgress), "progress"));
        assertEquals(t[2], field(view(R.id.caloriesProgress), "progress"));
        // 288 bars, one per five minutes of the day.
        assertEquals(24 * 12, bars(view(R.id.bgStep)).size());
        // A delta of 0 means the bars must sum exactly to the total.
        assertEquals(t[0], sum(bars(view(R.id.bgStep))), 0);
        assertEquals(t[1], sum(bars(view(R.id.bgDistance))), 0);
        assertEquals(t[2], sum(bars(view(R.id.bgCalories))), 0);
        assertFalse(bars(view(R.id.bgSleep)).isEmpty());
    }

    @Test
    public void eachMenuRangeShowsItsPagesAndTotalsAndSwipingShowsTheEarlierPeriod() {
        launch();
        long now = System.currentTimeMillis();
        // Each menu item is paired by index with the range type handed to DateUtil below; Day and
        // Today share type 1.
        int[] items = {R.id.action_Week, R.id.action_OneMonth, R.id.action_ThreeMonth, R.id.action_Year, R.id.action_Day, R.id.action_Today};
        int[] types = {2, 3, 4, 5, 1, 1};
        for (int i = 0; i < items.length; i++) {
            select(items[i]);
            long start = DateUtil.getStartTime(types[i], now), end = DateUtil.getEndTime(types[i], now);
            awaitPage(start, end);
            // The newest period is the last page.
            assertEquals(pager().getAdapter().getCount() - 1, pager().getCurrentItem());
            assertEquals(DateUtil.formatDateForTimeRange(main(), start, end, types[i]), title());

            pager().setCurrentItem(pager().getCurrentItem() - 1);
            // The earlier period is found from the millisecond before this one starts and ends at
            // that millisecond.
            long before = DateUtil.getStartTime(types[i], start - 1);
            awaitPage(before, start - 1);
            assertEquals(DateUtil.formatDateForTimeRange(main(), before, start - 1, types[i]), title());
        }
    }

    @Test
    public void aDateChosenInTheCalendarIsShown() {
        launch();
        select(R.id.action_ChooseDate);
        host.run(200);
        // Caldroid adds its dialog under this tag.
        CaldroidFragment calendar = (CaldroidFragment) main().getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT");
        long day = DateUtil.getStartOfDay(System.currentTimeMillis() - 3 * DAY);
        // Noon of the chosen day keeps the date well inside that day.
        calendar.getCaldroidListener().onSelectDate(new Date(day + DAY / 2), null);
        awaitPage(day, DateUtil.getEndOfDay(day));
        // Choosing a date must dismiss the calendar.
        assertFalse(calendar.isAdded());

        // A record the server gets later shows at the next 5-minute refresh of the chosen day. The
        // pager's scroll settles as frames are drawn, and today's page (with its own refresh) goes.
        View decor = main().getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // The lambda never returns true, so this draws a frame at each step for the full 2500.
        host.runUntil(() -> {
            decor.draw(frame);
            return false;
        }, 2500);
        FitnessServer.Sample s = new FitnessServer.Sample();
        s.bandId = "b2";
        // Three hours after the chosen day starts, in seconds as the server stores them.
        s.startTime = day / 1000 + 3 * 3600;
        s.steps = 1000;
        sample.user.fitness.add(s);
        // Moves the main looper five minutes and five seconds on, just past the next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(5));
        awaitPage(day, DateUtil.getEndOfDay(day));
    }

    @Test
    public void aTurnedDeviceShowsTheDashboardAgain() {
        launch();
        // Rebuilds the last opened activity, as turning the device does.
        host.opened.get(host.opened.size() - 1).recreate();
        awaitPage(DateUtil.getStartOfToday(), DateUtil.getEndOfToday());
        // No page restored without its period is left behind in the activity.
        List<Fragment> pages = new ArrayList<>(main().getFragmentManager().getFragments());
        pages.addAll(main().getFragmentManager().findFragmentByTag(FragmentDashboard.class.getName()).getChildFragmentManager().getFragments());
        for (Fragment f : pages) {
            // A restored page whose startTime is still 0 would have no period.
            if (f instanceof FragmentSummary) assertNotEquals(0L, pageStart((FragmentSummary) f));
        }
    }

    @Test
    public void aWeekWithADaylightSavingChangeShowsEveryNightsSleep() {
        // Clocks go forward at 02:00 on the third day of last week.
        long week = DateUtil.getStartTime(2, System.currentTimeMillis()) - 3 * DAY;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(DateUtil.getStartTime(2, week));
        c.add(java.util.Calendar.DAY_OF_MONTH, 2);
        int m = c.get(java.util.Calendar.MONTH), d = c.get(java.util.Calendar.DAY_OF_MONTH);
        // A zone with the device's raw offset whose daylight time starts at 02:00 (7200000 ms) on
        // that day and ends at 02:00 on the first of the month two months later, e.g. a start in
        // November ends in January.
        TimeZone.setDefault(new java.util.SimpleTimeZone(zone.getRawOffset(), zone.getID(), m, d, 0, 7200000, (m + 2) % 12, 1, 0, 7200000));
        launch();
        select(R.id.action_Week);
        long thisWeek = DateUtil.getStartTime(2, System.currentTimeMillis());
        assertTrue(host.runUntil(() -> page() != null && pageStart(page()) == thisWeek, 10000));
        pager().setCurrentItem(pager().getCurrentItem() - 1);
        // Seven bars with sleep above zero: the 23-hour day must not lose or merge a night.
        assertTrue(host.runUntil(() -> page().getView() != null && bars(view(R.id.bgSleep)).stream().filter(b -> (Float) field(b, "value") > 0).count() == 7, 10000));
    }

    @Test
    public void pullToRefreshFetchesThePagesDayAgain() {
        launch();
        pager().setCurrentItem(pager().getCurrentItem() - 1);
        long day = DateUtil.getStartOfDay(System.currentTimeMillis() - DAY);
        awaitPage(day, DateUtil.getEndOfDay(day));
        FitnessServer.Sample s = new FitnessServer.Sample();
        s.bandId = "b2";
        s.startTime = day / 1000 + 3 * 3600;
        s.steps = 1000;
        s.distance = 700;
        s.calories = 40;
        sample.user.fitness.add(s);
        ((SwipeRefreshLayout.OnRefreshListener) field(view(R.id.swiperefresh), "mListener")).onRefresh();
        awaitPage(day, DateUtil.getEndOfDay(day));
    }

    @Test
    public void todaysPageVerifiesTheDayRefreshesEveryFiveMinutesAndGreysBarsBeforeTheLastReset() {
        long today = DateUtil.getStartOfToday(), end = DateUtil.getEndOfToday();
        // A record kept from an earlier fetch that the server no longer has: verifying the day drops it.
        FitnessDetails stale = new FitnessDetails();
        stale.bandId = "b1";
        stale.timestamp = today + 5 * 3600 * 1000L;
        stale.recordTime = stale.timestamp / 1000;
        stale.steps = 777;
        // Stored straight into the database before launch, as a row from an earlier fetch would
        // be.
        cupboard().withDatabase(CupboardSQLiteOpenHelper.getInstance(host.app).getWritableDatabase()).put(stale);
        launch();
        ViewGroup bands = (ViewGroup) main().findViewById(R.id.llDeviceContainer);
        for (int i = 0; i < bands.getChildCount(); i++) {
            // Chooses the row named after the first sample band; the waits below then expect b1's
            // totals.
            if (((TextView) bands.getChildAt(i)).getText().equals(sample.band.bands.get(0).name)) bands.getChildAt(i).performClick();
        }
        // The bars match the server's total only once the stale 777 steps are gone.
        assertTrue(host.runUntil(() -> sum(bars(view(R.id.bgStep))) == totals("b1", today, end)[0], 10000));

        // A record the server gets later shows at the page's next 5-minute refresh, greyed as it is
        // before the band's last reset (07:00); the bars after the reset stay green.
        FitnessServer.Sample s = new FitnessServer.Sample();
        s.bandId = "b1";
        s.startTime = today / 1000 + 6 * 3600;
        s.steps = 50;
        sample.user.fitness.add(s);
        host.run(1000);
        // One second later the new record is not shown yet; it waits for the timed refresh.
        assertNotEquals(totals("b1", today, end)[0], sum(bars(view(R.id.bgStep))), 0);
        // Moves the looper five minutes and 46 seconds on, past the page's next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(46));
        assertTrue(host.runUntil(() -> sum(bars(view(R.id.bgStep))) == totals("b1", today, end)[0], 10000));
        // The bar index is the record's offset from the day's start in five-minute slots, e.g.
        // 06:00 gives 72.
        int slot = (int) ((s.startTime * 1000 - today) / FIVE_MIN);
        assertEquals(main().getResources().getColor(R.color.gray), field(bars(view(R.id.bgStep)).get(slot), "color"));
        // 24 slots later is 08:00, after the 07:00 reset, so that bar stays green.
        assertEquals(main().getResources().getColor(R.color.mat_green), field(bars(view(R.id.bgStep)).get(slot + 24), "color"));
        assertEquals(View.VISIBLE, ((View) view(R.id.llStepReset)).getVisibility());
    }

    @Test
    public void theMidnightFlagMovesTheDashboardToTheNewDay() {
        // Local time is 22:xx at launch; then the zone moves three hours on, past midnight. Joda keeps
        // the zone it read first, as it would in the app's process.
        DateTimeZone.getDefault();
        // Finds the whole-hour offset, kept between -12 and 11, that makes the local hour 22, e.g.
        // at 15:xx UTC it is +7, and at 03:xx UTC it is -5.
        int off = (int) Math.floorMod(22 - System.currentTimeMillis() / 3600000 % 24 + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)));
        launch();
        long day = DateUtil.getStartOfToday();
        assertEquals(day, pageStart(page()));
        // Three hours further east, the local time is 01:xx on the next day.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off + 3)));
        long next = DateUtil.getStartOfToday();
        // That zone's midnight falls three hours before the old zone's next midnight.
        assertEquals(day + DAY - 3 * 3600 * 1000L, next);

        // The day-rollover alarm fires; back in the app, the dashboard shows the new day.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // Fires the next scheduled alarm, which the test expects to be the day-rollover one.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.run(100);
        assertTrue(SessionStore.getIsMidnightPassed(host.app));
        pauseAndResume();
        // The wait result is not asserted; the assertion that follows reports the failure.
        host.runUntil(() -> pageStart(page()) == next, 5000);
        assertEquals(next, pageStart(page()));
        assertEquals(DateUtil.formatDateForTimeRange(main(), next, next + DAY, 1), title());
        // Handling the move on resume clears the flag again.
        assertFalse(SessionStore.getIsMidnightPassed(host.app));
    }
}
