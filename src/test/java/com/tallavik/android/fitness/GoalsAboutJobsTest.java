/*
 * Drives the running app through its drawer to the Goals and About screens, starting from the
 * dashboard of a launch that is not the first. Each test calls open to tap a drawer row and draw
 * frames until that screen is visible and the drawer is shut. It then acts through touches sent
 * straight to views, or through direct calls. Results are checked in SessionStore, on the views,
 * in the goal the utility app last received, and in the activities AppHost has opened. The host
 * comes from AppTestBase; setUp sets main once the dashboard shows, and every later step works
 * through it.
 */
package com.tallavik.android.fitness;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltanor.android.nabuopensdk.models.NabuGoal;
import com.tallavik.android.fitness.fragments.FragmentAbout;
import com.tallavik.android.fitness.fragments.FragmentDashboard;
import com.tallavik.android.fitness.fragments.FragmentGoals;
import com.tallavik.android.fitness.utils.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From a later launch: the drawer's Goals and About rows, the goals saved and written to
 * the band, About's version and pages, and Back to the dashboard.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GoalsAboutJobsTest extends AppTestBase {
    private MainActivity main;

    @Before
    public void setUp() {
        // Marking the first launch as done before launching lets the splash hand over to
        // MainActivity, which runUntil then waits up to 30 seconds for.
        SessionStore.saveFirstLaunch(host.app, false);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && shown(FragmentDashboard.class), 30000));
        // main is cached once; every later findViewById and onBackPressed goes through it, even
        // while an About page activity sits on top.
        main = (MainActivity) host.top();
    }

    private boolean shown(Class<? extends Fragment> type) {
        // Fragments are looked up with their class name as tag, so this is false both when none
        // has been added and when one is added but not visible.
        Fragment f = host.top().getFragmentManager().findFragmentByTag(type.getName());
        return f != null && f.isVisible();
    }

    /** Taps the drawer row and runs until the screen is shown and the drawer has closed. */
    private void open(int row, Class<? extends Fragment> type) {
        main.findViewById(row).performClick();
        View decor = main.getWindow().getDecorView();
        // The bitmap is the decor view's size, so each pass of the loop below can draw one whole
        // frame into it.
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer slides shut (and its scrim goes) as frames are drawn; the host draws none itself.
        assertTrue(host.runUntil(() -> {
            // closed is sampled before this pass draws its frame, and drawing that frame is what
            // moves the slide along.
            boolean closed = !drawer.isDrawerVisible(GravityCompat.START);
            decor.draw(frame);
            return shown(type) && closed;
        }, 5000));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same uptime, and the last argument is an empty meta
        // state; the event goes straight to v, not through the window.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void goalsAreSavedAndWrittenToTheBandOnLeaving() throws Exception {
        open(R.id.tvGoals, FragmentGoals.class);
        // Drag the sleep bar to a quarter of its width.
        SeekBar sleep = (SeekBar) main.findViewById(R.id.sbSleepHour);
        // Touching at mid-height keeps every event inside the bar vertically.
        float y = sleep.getHeight() / 2f;
        // Pressing 20 px from the right end and moving to a quarter of the width makes this a drag
        // that ends well left of where it began.
        touch(sleep, MotionEvent.ACTION_DOWN, sleep.getWidth() - 20, y);
        touch(sleep, MotionEvent.ACTION_MOVE, sleep.getWidth() / 4f, y);
        touch(sleep, MotionEvent.ACTION_UP, sleep.getWidth() / 4f, y);
        // Goals are progress + 1, so progress 0 means one hour; the test only needs the drag to
        // land below 8 hours.
        int hours = sleep.getProgress() + 1;
        assertTrue(hours < 8);
        // The store already holds the value and the field mirrors it, so sleep hours are saved as
        // the bar changes, not on leaving.
        assertEquals(hours, SessionStore.getSleepHour(host.app));
        assertEquals("" + hours, ((TextView) main.findViewById(R.id.etSleepHour)).getText().toString());

        // Type 70000 steps: the fifth digit would pass the top goal (59999) and is refused.
        TextView steps = (TextView) main.findViewById(R.id.etSteps);
        steps.requestFocus();
        // Starting empty lets each append pass the field's check on its own: "7000" is accepted,
        // and the fifth "0" would make 70000 and is dropped.
        steps.setText("");
        for (char c : "70000".toCharArray()) steps.append("" + c);
        assertEquals("7000", steps.getText().toString());
        // A tap outside the field commits it.
        View root = main.getWindow().getDecorView();
        // A tap at the bottom centre, 10 px above the window's edge, lands outside the steps
        // field; it goes through the decor view so the screen can clear the field's focus.
        touch(root, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() - 10);
        touch(root, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() - 10);
        assertFalse(steps.hasFocus());
        assertEquals(7000, SessionStore.getSteps(host.app));
        // With progress = goal − 1, 7000 steps gives 6999.
        assertEquals(6999, ((SeekBar) main.findViewById(R.id.sbSteps)).getProgress());
        // Nothing has reached the band yet; the goal is written only when the screen is left.
        assertNull(host.utility.lastGoal);

        main.onBackPressed();
        // 500 ms of looper time lets the write started by Back reach the utility app.
        host.run(500);
        NabuGoal g = host.utility.lastGoal;
        assertEquals(7000, g.steps);
        // Sleep is written in minutes, so 6 hours gives 360.
        assertEquals(hours * 60, g.sleep);
        assertEquals(SessionStore.getCalories(host.app), g.calories);
        // The stored distance is multiplied by 1000 when written, so 5 becomes 5000; a delta of 0
        // asks for an exact float match.
        assertEquals(SessionStore.getDistance(host.app) * 1000, g.distance, 0);
    }

    @Test
    public void anImperialGoalShowsTheMilesSaved() throws Exception {
        SessionStore.saveFitnessUnit(host.app, "imperial");
        // With imperial units the stored distance is still kilometres: 3 × 1.609344 km is 3 miles.
        SessionStore.saveDistance(host.app, (float) (3 * 1.609344));
        open(R.id.tvGoals, FragmentGoals.class);
        assertEquals("3", ((TextView) main.findViewById(R.id.etDistance)).getText().toString());
        // Three miles show as "3", and the bar's progress is 2 by the progress = value − 1 rule.
        assertEquals(2, ((SeekBar) main.findViewById(R.id.sbDistance)).getProgress());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() throws Exception {
        open(R.id.tvAbout, FragmentAbout.class);
        assertEquals(main.getString(R.string.version, "1.0"), ((TextView) main.findViewById(R.id.txtVersion)).getText().toString());
        // Each row holds the About row to tap, the string whose upper-cased text becomes the page
        // title, and the URL the web view must load.
        Object[][] pages = {
                {R.id.tvEULA, R.string.eula, "file:///android_asset/android_eula.html"},
                {R.id.tvOpenSources, R.string.open_source, "file:///android_asset/android_open_source_software_notices.html"},
                {R.id.tvPrivacy, R.string.privacy_policy, "http://www.fitnessvendor.example/privacy-policy"}};
        for (Object[] p : pages) {
            // The count is taken before the click, so the wait below ends on the activity this
            // click starts.
            int before = host.opened.size();
            main.findViewById((Integer) p[0]).performClick();
            assertTrue(host.runUntil(() -> host.opened.size() > before, 5000));
            ActivityAboutWebView web = (ActivityAboutWebView) host.top();
            String url = (String) p[2];
            assertEquals(url, shadowOf((WebView) web.findViewById(R.id.wvAbout)).getLastLoadedUrl());
            assertEquals(main.getString((Integer) p[1]).toUpperCase(), web.getTitle().toString());
            if (url.startsWith("file:///android_asset/")) host.app.getAssets().open(url.substring(22)).close();
            // Up in the action bar must finish the page; AppHost destroys a finishing activity
            // when the next one opens.
            shadowOf(web).clickMenuItem(android.R.id.home);
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void backFromGoalsOrAboutReturnsToTheDashboard() throws Exception {
        for (int row : new int[]{R.id.tvGoals, R.id.tvAbout}) {
            open(row, row == R.id.tvGoals ? FragmentGoals.class : FragmentAbout.class);
            // The Day item is absent while Goals or About shows, so its return below shows that
            // Back restored the dashboard's menu.
            assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_Day));
            main.onBackPressed();
            assertTrue(host.runUntil(() -> shown(FragmentDashboard.class), 5000));
            assertFalse(shown(FragmentGoals.class) || shown(FragmentAbout.class));
            // The action bar title goes back to the "all" string.
            assertEquals(main.getString(R.string.all), main.getSupportActionBar().getTitle());
            assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_Day) != null);
        }
    }
}
