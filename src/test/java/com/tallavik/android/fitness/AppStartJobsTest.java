/*
 * Drives the app's start-up through AppHost and checks what the user sees: first launch signs in
 * and opens ActivitySetup with the sample profile; a launch after setup goes to MainActivity; a
 * refused sign-in shows an alert whose Retry signs in again; and finishing the goals step stores
 * the goals, hands them to the band and clears the first-launch flag. The tests share the helpers
 * shown, tap and awaitSetupProfile, which always work on host.top(), the activity on top.
 */
package com.tallavik.android.fitness;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.tallavik.android.fitness.fragments.FragmentGoals;
import com.tallavik.android.fitness.utils.SessionStore;
import com.tallavik.android.fitness.view.MyDialogFrag;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Launch and sign-in, sign-in error and Retry, first-run setup; the real activities through AppHost. */
public class AppStartJobsTest extends AppTestBase {

    private boolean shown(int id) {
        View v = host.top().findViewById(id);
        // A view only counts when it exists in the top activity and isShown, so a hidden Next or
        // Back button does not satisfy a wait.
        return v != null && v.isShown();
    }

    private void awaitSetupProfile() {
        assertTrue(host.runUntil(() -> host.top() instanceof ActivitySetup && shown(R.id.btnNext), 20000));
    }

    private void tap(int id) {
        host.top().findViewById(id).performClick();
    }

    @Test
    public void firstLaunchSignsInAndOpensSetupWithProfile() {
        host.launch();
        awaitSetupProfile();
        Map<String, Object> p = sample.user.profile;
        List<String> texts = AppHost.texts(host.top().getWindow().getDecorView());
        // The expected labels are built from the sample profile's own values, so changing the
        // sample's nickname, height or weight keeps this test in step.
        for (String t : new String[]{(String) p.get("nickName"), "Height: " + p.get("height") + " cm",
                "Weight: " + p.get("weight") + " kg", "Gender: Female", "Birthdate: 5/4/90"}) {
            assertTrue(t + " in " + texts, texts.contains(t));
        }
        // One stored entry per sample band: the sign-in must save every band, not just the first.
        assertEquals(sample.band.bands.size(), SessionStore.readNabuBand(host.app).length);
    }

    @Test
    public void profileGenderIsReadInAnyCase() {
        // Replaces the sample's gender before launch, so the label must come from the profile
        // value rather than a fixed text.
        sample.user.profile.put("gender", "Male");
        host.launch();
        awaitSetupProfile();
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).contains("Gender: Male"));
    }

    @Test
    public void laterLaunchOpensDashboard() {
        // With the first-launch flag already cleared, the splash must skip setup entirely.
        SessionStore.saveFirstLaunch(host.app, false);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));
    }

    @Test
    public void signInErrorShowsAlertAndRetrySignsInAgain() {
        // The stub's refusal makes sign-in fail, which is what brings up the "alert" dialog the
        // test waits for.
        host.utility.refuse = true;
        ActivitySplash splash = host.launch();
        assertTrue(host.runUntil(() -> splash.getSupportFragmentManager().findFragmentByTag("alert") != null, 20000));
        MyDialogFrag alert = (MyDialogFrag) splash.getSupportFragmentManager().findFragmentByTag("alert");
        assertTrue(alert.getDialog().isShowing());
        assertTrue(AppHost.texts(alert.getDialog().getWindow().getDecorView()).contains(splash.getString(R.string.unable_to_connect_to_sdk)));
        // Cleared before pressing Retry so the second sign-in succeeds and setup opens.
        host.utility.refuse = false;
        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSetupProfile();
    }

    @Test
    public void setupNextShowsGoalsThenNextWritesGoalsAndOpensDashboard() {
        host.launch();
        awaitSetupProfile();
        tap(R.id.btnNext);
        assertTrue(host.runUntil(() -> shown(R.id.btnBack), 10000));
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.frag_container) instanceof FragmentGoals);
        // Turning the device keeps the goals step; a 2.5 km goal reaches the band as 2500 m.
        host.opened.get(host.opened.size() - 1).recreate();
        assertTrue(host.runUntil(() -> shown(R.id.btnBack), 10000));
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.frag_container) instanceof FragmentGoals);
        SessionStore.saveDistance(host.app, 2.5f);
        // Still the first launch while on the goals step; only the final Next clears it.
        assertTrue(SessionStore.isFirstLaunch(host.app));
        tap(R.id.btnNext);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.utility.lastGoal != null, 10000));
        assertFalse(SessionStore.isFirstLaunch(host.app));
        assertEquals(SessionStore.getSteps(host.app), host.utility.lastGoal.steps);
        assertEquals(SessionStore.getCalories(host.app), host.utility.lastGoal.calories);
        assertEquals((int) (SessionStore.getDistance(host.app) * 1000), host.utility.lastGoal.distance);
        // Hours are stored and minutes are sent, e.g. a stored 8 reaches the band as 480.
        assertEquals(SessionStore.getSleepHour(host.app) * 60, host.utility.lastGoal.sleep);
    }
}
