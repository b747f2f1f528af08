package com.tallavik.android.fitness;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.FitnessServer;
import stubs.SampleData;

/** Shared setup of the app's job tests: the sample data, the host running the app on it, and the dashboard's parts they read. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final long DAY = 24 * 60 * 60 * 1000L;
    SampleData sample;
    AppHost host;

    @Before
    public void startHost() throws Exception {
        sample = SampleData.load();
        host = new AppHost(sample);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    MainActivity main() {
        return (MainActivity) host.top();
    }

    ViewPager pager() {
        return (ViewPager) main().findViewById(R.id.viewpager);
    }

    /** The activity on top is paused and resumed, as leaving the app and coming back does. */
    void pauseAndResume() {
        host.opened.get(host.opened.size() - 1).pause().resume();
    }

    /** Steps, distance, calories of the server's samples of band (null = all) in [from, to] ms. */
    int[] totals(String band, long from, long to) {
        int[] t = new int[3];
        for (FitnessServer.Sample s : sample.samples(band, from / 1000, to / 1000 + 1)) {
            t[0] += s.steps;
            t[1] += s.distance;
            t[2] += s.calories;
        }
        return t;
    }
}
