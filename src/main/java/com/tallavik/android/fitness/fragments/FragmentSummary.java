/*
 * Shows a fitness and sleep summary for one time range, as progress rings measured against goals
 * plus bar graphs whose layout depends on mode: five-minute slots for a day, and per-day or
 * per-month bars for longer ranges. The bound app service is asked to fetch fitness and sleep for
 * the range, and a DATA_UPDATED_ACTION broadcast carrying the same start time then runs
 * UpdateDataTask. That task reads totals and graph rows from the local database in the background
 * and passes them to the ring setters and graph builders on the UI thread. For today's range,
 * cached and broadcast live band data also drive the fitness rings, and a self-rescheduling
 * runnable fetches again every five minutes. Which sections are expanded lives in the shared
 * GraphState singleton, and a local TOGGLEVIEW broadcast makes each registered instance re-apply
 * it.
 */
package com.tallavik.android.fitness.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.echo.holographlibrary.SleepBar;
import com.echo.holographlibrary.SleepBarGraph;
import com.daltanor.android.nabuopensdk.NabuOpenSDK;
import com.daltanor.android.nabuopensdk.interfaces.LastResetTimeListener;
import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.daltanor.android.nabuopensdk.models.SyncTimeModel;
import com.tallavik.android.fitness.MainActivity;
import com.tallavik.android.fitness.R;
import com.tallavik.android.fitness.data.CupboardSQLiteOpenHelper;
import com.tallavik.android.fitness.data.FitnessDetails;
import com.tallavik.android.fitness.data.FitnessHistory;
import com.tallavik.android.fitness.data.SleepDetails;
import com.tallavik.android.fitness.data.SleepHistory;
import com.tallavik.android.fitness.service.AppServiceConnection;
import com.tallavik.android.fitness.utils.DateUtil;
import com.tallavik.android.fitness.utils.GraphState;
import com.tallavik.android.fitness.utils.Logger;
import com.tallavik.android.fitness.utils.SessionStore;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Lifecycle order matters. onCreateView binds the views and the service connection,
 * onActivityCreated needs startTime, endTime and mode already set and starts the first fetch, and
 * onStart registers the data and toggle receivers and schedules today's auto refresh. onStop and
 * onDestroyView undo those registrations.
 */
public class FragmentSummary extends Fragment implements View.OnClickListener
{
    TextView tvPercent, tvTotalTimeSlept, tvDeepSleep, tvLightSleep;
    SleepBarGraph bgSleep;
    BarGraph bgStep, bgCalories, bgDistance;
    LinearLayout llSleep, llCalories, llDistance, llStep,
            llStepReset, llDistanceReset, llCaloriesReset;

    TextView tvDistancePercent, tvCaloriesPercent, tvStepPercent, lightSleepIndicator, deepSleepIndicator;

    ProgressBar pgBar;

    /**
     * Millisecond bounds of the shown range, set by newInstance. startTime is compared with
     * DateUtil.getStartOfToday() in many places to switch on today-only behaviour, and
     * updateGoalValues treats endTime as the last included millisecond.
     */
    long startTime, endTime;
    public static final String START = "START";
    public static final String END = "END";
    /**
     * Local broadcast action sent by toggle_contents and handled by toggleReceiver, so that each
     * instance registered in onStart re-applies the shared GraphState visibility.
     */
    private final String TOGGLEVIEW = "TOGGLEVIEW";
    ScrollView scrollView;

    /**
     * Filled asynchronously by the SDK callback in getFitnessData and read by updateDailyGraph.
     * While it is still null, no slot is marked as before or at a reset.
     */
    SyncTimeModel[] lastResetTimes;

    public static final String MODE = "MODE";
    /**
     * Chooses the graph layout in onPostExecute: 1 daily, 2 weekly, 3 monthly, 4 three months, 5
     * yearly. Any other value leaves the graphs untouched. Mode 1 also switches UpdateDataTask to
     * detail tables and enables live data for today.
     */
    int mode;

    /**
     * The selected band, or null to combine all bands. It is read from SessionStore in
     * onActivityCreated and reassigned by UpdateDataTask in the background and by the
     * DEVICE_CHANGE handler, and every query and live-data branch is split on it.
     */
    NabuBand nabuBand;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * 5 * 60 * 1000 = 300000 ms, the gap between the runs of refreshTodayDetailData after the
     * first one.
     */
    private int REFRESH_INTERVAL_TIME = 5 * 60 * 1000;

    /**
     * Created in onCreate so that onActivityCreated can post validatorRunnable on it and onStop
     * can remove that same pending post.
     */
    Handler verifyHandler;
    /**
     * Builds a new DataValidator on every run, because an AsyncTask instance can be executed only
     * once.
     */
    Runnable validatorRunnable = new Runnable() {
        @Override
        public void run() {
            validator = new DataValidator();
            validator.execute();
        }
    };
    DataValidator validator;

    public FragmentSummary()
    {
    }

    /**
     * Sets the range and mode straight into fields instead of a Bundle. These must be in place
     * before onActivityCreated, which starts the fetches and picks the layout from them. Both
     * bounds are logged as dates.
     */
    public static FragmentSummary newInstance(long startTime, long endTime, int mode)
    {
        Logger.e("Start ", new Date(startTime).toString());
        Logger.e("end   ", new Date(endTime).toString());
        FragmentSummary fragmentSummary = new FragmentSummary();
        fragmentSummary.startTime = startTime;
        fragmentSummary.endTime = endTime;
        fragmentSummary.mode = mode;
        return fragmentSummary;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Each attach sets the activity title to the dashboard string in upper case for the
        // default locale.
        activity.setTitle(getString(R.string.dashboard).toUpperCase(Locale.getDefault()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A Handler made here binds to the thread running onCreate, the main thread, so
        // validatorRunnable and its AsyncTask start from there.
        verifyHandler = new Handler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Each section has two click targets, its icon and its whole layout, and both go to
        // onClick, which treats them the same.
        final View view = inflater.inflate(R.layout.frag_summary, container, false);
        view.findViewById(R.id.imgSteps).setOnClickListener(this);
        view.findViewById(R.id.imgDistance).setOnClickListener(this);
        view.findViewById(R.id.imgCalories).setOnClickListener(this);
        view.findViewById(R.id.imgSleep).setOnClickListener(this);

        view.findViewById(R.id.stepLayout).setOnClickListener(this);
        view.findViewById(R.id.distanceLayout).setOnClickListener(this);
        view.findViewById(R.id.caloriesLayout).setOnClickListener(this);
        view.findViewById(R.id.sleepLayout).setOnClickListener(this);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        sbSteps = (CircularSeekBar) view.findViewById(R.id.stepProgress);
        sbDistance = (CircularSeekBar) view.findViewById(R.id.distanceProgress);
        sbCalories = (CircularSeekBar) view.findViewById(R.id.caloriesProgress);
        sbSleepHour = (CircularSeekBar) view.findViewById(R.id.sleepProgress);

        tvSteps = (TextView) view.findViewById(R.id.tvStepProgress);
        tvDistance = (TextView) view.findViewById(R.id.tvDistanceProgress);
        tvCalories = (TextView) view.findViewById(R.id.tvCaloriesProgress);
        tvSleepHour = (TextView) view.findViewById(R.id.tvSleepProgressHour);
        tvSleepMinutes = (TextView) view.findViewById(R.id.tvSleepProgressMinutes);
        tvDistanceUnit = (TextView) view.findViewById(R.id.tvDistanceUnit);

        tvStepsGoal = (TextView) view.findViewById(R.id.tvStepGoal);
        tvDistanceGoal = (TextView) view.findViewById(R.id.tvDistanceGoal);
        tvCaloriesGoal = (TextView) view.findViewById(R.id.tvCaloriesGoal);
        tvSleepGoal = (TextView) view.findViewById(R.id.tvSleepGoal);

        bgStep = (BarGraph) view.findViewById(R.id.bgStep);
        bgSleep = (SleepBarGraph) view.findViewById(R.id.bgSleep);
        bgCalories = (BarGraph) view.findViewById(R.id.bgCalories);
        bgDistance = (BarGraph) view.findViewById(R.id.bgDistance);
        tvLightSleep = (TextView) view.findViewById(R.id.tvLightSleep);
        tvDeepSleep = (TextView) view.findViewById(R.id.tvDeepSleep);

        tvTotalTimeSlept = (TextView) view.findViewById(R.id.tvTotalTimeSlept);
        tvPercent = (TextView) view.findViewById(R.id.tvPercent);

        llSleep = (LinearLayout) view.findViewById(R.id.llSleep);
        llDistance = (LinearLayout) view.findViewById(R.id.llDistance);
        llCalories = (LinearLayout) view.findViewById(R.id.llCalories);
        llStep = (LinearLayout) view.findViewById(R.id.llStep);
        tvCaloriesPercent = (TextView) view.findViewById(R.id.tvCaloriesPercent);
        tvDistancePercent = (TextView) view.findViewById(R.id.tvDistancePercent);
        tvStepPercent = (TextView) view.findViewById(R.id.tvStepPercent);

        // The host must be MainActivity or this cast throws. Every service request below goes
        // through this connection's bindToService.
        srvConn = ((MainActivity) getActivity()).getServiceConn();

        llDistanceReset = (LinearLayout) view.findViewById(R.id.llDistanceReset);
        llCaloriesReset = (LinearLayout) view.findViewById(R.id.llCaloriesReset);
        llStepReset = (LinearLayout) view.findViewById(R.id.llStepReset);

        lightSleepIndicator = (TextView) view.findViewById(R.id.lightSleepIndicator);
        deepSleepIndicator = (TextView) view.findViewById(R.id.deepSleepIndicator);
        return view;
    }

    /**
     * The rings and labels filled by updateGoalValues and the set*View methods. Each ring's max is
     * the goal, and the setters clamp their progress to it.
     */
    private CircularSeekBar sbSteps, sbDistance, sbCalories, sbSleepHour;
    private TextView tvSteps, tvDistance, tvDistanceUnit, tvCalories, tvSleepHour, tvSleepMinutes;
    private TextView tvStepsGoal, tvDistanceGoal, tvCaloriesGoal, tvSleepGoal;
    /**
     * Assigned in onActivityCreated from the helper's getInstance, and read by UpdateDataTask for
     * every query.
     */
    CupboardSQLiteOpenHelper sqlite;
    AppServiceConnection srvConn;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        // Setup order: load the helper and band, request fitness now and sleep 100 ms later with
        // the spinner on, set goals, attach pull-to-refresh, show cached live values, and then
        // start the live receiver and validator when their mode allows.
        mSwipeRefresh.setColorSchemeResources(R.color.mat_green);
        sqlite = CupboardSQLiteOpenHelper.getInstance(getActivity());
        nabuBand = SessionStore.getSelectedBand(getActivity());
        // For today's range this also starts the last-reset-time request that fills lastResetTimes
        // for the daily graph.
        getFitnessData(startTime);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSleepData(startTime);
                mSwipeRefresh.setRefreshing(true);
            }
        }, 100);

        // Must run before populateUI and any progress update, since the set*View methods clamp
        // progress to each ring's max and compute percentages from it.
        updateGoalValues();

        // A pull also asks the service for the connected band list before fetching again. The
        // spinner is turned off only by UpdateDataTask.onPostExecute.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                getConnectBand();
                getFitnessData(startTime);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSleepData(startTime);
                    }
                }, 100);
            }
        });

        populateUI();
        long today = DateUtil.getStartOfToday();
        // Live band broadcasts matter only on today's daily page. This registration is undone in
        // onDestroyView, not onStop.
        if (today == startTime && mode == 1) {
            IntentFilter filter = new IntentFilter(MainActivity.LIVE_DATA_ACTION);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(liveDataReceiver, filter);
        }
        // Daily and weekly pages ask the service to verify one day of data starting at startTime,
        // 1.5 s after setup. onStop removes the post if it has not run yet.
        if (mode == 2 || mode == 1) {
            verifyHandler.postDelayed(validatorRunnable, 1500);
        }

        // the daily view hides the sleep graph axis
        if (mode == 1) {
            // Mode 1 draws the sleep axis in the transparent colour and every other mode in gray.
            bgSleep.setAxisColor(getResources().getColor(R.color.transparent));
        } else {
            bgSleep.setAxisColor(getResources().getColor(R.color.gray));
        }

        // The base call comes after all setup here instead of first.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sets each section's visibility from the GraphState flags, which are shared by every
     * instance. It runs in onStart and on each TOGGLEVIEW broadcast, so panels on other pages
     * follow a toggle made on one.
     */
    private void manageView()
    {
        if (GraphState.getInstance().showDistance)
            showView(llDistance);
        else
            hideView(llDistance);

        if (GraphState.getInstance().showSteps)
            showView(llStep);
        else
            hideView(llStep);

        if (GraphState.getInstance().showCalories)
            showView(llCalories);
        else
            hideView(llCalories);

        if (GraphState.getInstance().showSleep)
            showView(llSleep);
        else
            hideView(llSleep);
    }

    /**
     * Scales each daily goal from SessionStore by the number of days in the range and writes it
     * both as label text and as ring max. Steps and calories use raw counts, distance uses metres
     * (kilometres × 1000), and sleep uses minutes (hours × 60).
     */
    private void updateGoalValues()
    {
        if (this.getActivity() == null) {
            return;
        }

        // Adding 1 makes endTime inclusive. A day from 00:00:00.000 to 23:59:59.999 gives 86400000
        // ms, which is exactly 1.0 day. A month that loses an hour to a clock change gives about
        // 29.96, which Math.round makes 30.
        long interval = (endTime + 1) - startTime;
        float numDaysF = interval / (float) (24 * 60 * 60 * 1000);
        int numDays = Math.round(numDaysF);
        // A negative count is replaced by 1, while a count of 0 is kept.
        if (numDays < 0) {
            numDays = 1;
        }
        NumberFormat formatter = NumberFormat.getNumberInstance();
        // For example, a 10000 daily step goal over a 7-day range gives a ring max and label of
        // 70000.
        int steps = SessionStore.getSteps(getActivity()) * numDays;
        tvStepsGoal.setText(formatter.format(steps));
        sbSteps.setMax(steps);

        float distance = SessionStore.getDistance(getActivity()) * numDays;

        String fitnessUnit = SessionStore.getFitnessUnit(getActivity());
        // Any unit other than "metric", case-insensitive, shows the goal in miles using 0.62137
        // miles per kilometre, so 8 km appears as about 4.97. The metric branch keeps the existing
        // unit label.
        if (!"metric".equalsIgnoreCase(fitnessUnit)) {
            double miles = distance * 0.62137;
            tvDistanceGoal.setText(formatter.format(miles));
            tvDistanceUnit.setText(R.string.miles);
        }
        else {
            tvDistanceGoal.setText(formatter.format(distance));
        }

        // The ring works in metres whatever the unit shown, matching the metre values passed to
        // setDistanceView, so a goal of 8 becomes a max of 8000.
        sbDistance.setMax((int) (distance * 1000));

        int calories = SessionStore.getCalories(getActivity()) * numDays;
        tvCaloriesGoal.setText(formatter.format(calories));
        sbCalories.setMax(calories);

        // The label shows hours with the "h" string appended, and the ring max is in minutes: 8
        // hours over 7 days gives "56h" and a max of 3360.
        int sleepHour = SessionStore.getSleepHour(getActivity()) * numDays;
        tvSleepGoal.setText(formatter.format(sleepHour) + getString(R.string.h));
        sbSleepHour.setMax(sleepHour * 60);
    }

    /**
     * Shows the step count, fills the step ring, and writes the completion percentage. When
     * animate is true the ring moves to its new value instead of jumping.
     */
    private void setStepsView(int steps, boolean animate)
    {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        tvSteps.setText(formatter.format(steps));
        // Progress stops at the goal, so overshooting fills the ring and no more.
        if (steps > sbSteps.getMax())
            sbSteps.setProgress(sbSteps.getMax(), animate);
        else
            sbSteps.setProgress(steps, animate);
        // The percentage is not clamped: 12000 steps against a 10000 goal gives a full ring and
        // "120% " plus the completion string.
        float percent = ((float) steps / (float) sbSteps.getMax()) * 100f;
        tvStepPercent.setText(Math.round(percent) + "% " + getString(R.string.completion));
    }

    /**
     * The value is in metres. It is shown in kilometres or miles according to the unit setting,
     * while progress and percentage use metres against the ring max set by updateGoalValues.
     */
    private void setDistanceView(int distance, boolean animate)
    {
        if (this.getActivity() == null) {
            return;
        }

        NumberFormat formatter = NumberFormat.getNumberInstance();
        String fitnessUnit = SessionStore.getFitnessUnit(this.getActivity());
        if (!"metric".equalsIgnoreCase(fitnessUnit)) {
            // 0.00062137 miles per metre: 5000 m shows as about 3.107 miles, or as 5 km in the
            // metric branch below.
            double miles = distance * 0.00062137;
            tvDistance.setText(formatter.format(miles));
        }
        else {
            double km = distance / 1000.0;
            tvDistance.setText(formatter.format(km));
        }

        // Like steps, the text can go past 100% while the ring below stops at its max: 9000 m
        // against 8000 gives 113%.
        float percent = ((float) distance / (float) sbDistance.getMax()) * 100f;
        tvDistancePercent.setText(Math.round(percent) + "% " + getString(R.string.completion));

        if (distance > sbDistance.getMax())
            sbDistance.setProgress(sbDistance.getMax(), animate);
        else
            sbDistance.setProgress(distance, animate);
    }

    /**
     * Same pattern as setStepsView: the count is shown as text, ring progress is clamped to the
     * calorie goal, and the percentage is left unclamped.
     */
    public void setCaloriesView(int calories, boolean animate)
    {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        tvCalories.setText(formatter.format(calories));
        if (calories > sbCalories.getMax())
            sbCalories.setProgress(sbCalories.getMax(), animate);
        else
            sbCalories.setProgress(calories, animate);
        // calculate percent of calories
        float percent = ((float) calories / (float) sbCalories.getMax()) * 100f;
        tvCaloriesPercent.setText(Math.round(percent) + "% " + getString(R.string.completion));
    }

    /**
     * Splits minutes into hour and minute labels (437 becomes 7 and 17) and always animates the
     * ring. Progress is clamped to the sleep goal in minutes.
     */
    public void setSleepView(int sleepTimeInMinutes)
    {
        int hour, minutes;
        hour = sleepTimeInMinutes / 60;
        minutes = sleepTimeInMinutes % 60;
        tvSleepHour.setText("" + hour);
        tvSleepMinutes.setText("" + minutes);
        if (sleepTimeInMinutes > sbSleepHour.getMax())
            sbSleepHour.setProgress(sbSleepHour.getMax(), true);
        else
            sbSleepHour.setProgress(sleepTimeInMinutes, true);
    }

    /**
     * Redraws the rings from cached live data right away, then reloads totals and graphs from the
     * database in the background through UpdateDataTask.
     */
    public void updateData()
    {
        populateUI();
        new UpdateDataTask().execute();
    }

    /**
     * Fills the fitness rings from cached live data, but only when the range starts today. Ranges
     * that do not start today are left to UpdateDataTask.
     */
    private void populateUI()
    {
        if (this.getActivity() == null) {
            return;
        }

        long today = DateUtil.getStartOfToday();
        if (today == startTime) {
            if (nabuBand != null) {
                NabuFitness nabuFitness = SessionStore.getLiveDataCache(this.getActivity(),nabuBand.bandId);
                // With a selected band but no cached entry for it, the rings are zeroed and all
                // three fitness graphs are emptied.
                if (nabuFitness != null && nabuFitness.fitness != null) {
                    setCaloriesView(nabuFitness.fitness.calories, false);
                    setStepsView(nabuFitness.fitness.steps, false);
                    setDistanceView(nabuFitness.fitness.distanceWalked, false);
                } else {
                    setCaloriesView(0, false);
                    setStepsView(0, false);
                    setDistanceView(0, false);
                    bgStep.setBars(new ArrayList<Bar>());
                    bgCalories.setBars(new ArrayList<Bar>());
                    bgDistance.setBars(new ArrayList<Bar>());
                }
            }
            else
            {
                try
                {
                    // With no selected band, each stored band's cached live data is summed. A
                    // NullPointerException anywhere in this block is swallowed and leaves the
                    // rings as they were.
                    int steps = 0, distanceWalked = 0, calories = 0;
                    NabuBand[] bands = SessionStore.readNabuBand(this.getActivity());
                    if (bands != null) {
                        for (NabuBand nb : bands) {
                            NabuFitness nabuFitness = SessionStore.getLiveDataCache(this.getActivity(), nb.bandId);
                            if (nabuFitness != null && nabuFitness.fitness != null) {
                                steps += nabuFitness.fitness.steps;
                                calories += nabuFitness.fitness.calories;
                                distanceWalked += nabuFitness.fitness.distanceWalked;
                            }
                        }
                        // The summed values are applied only if steps, distance and calories are
                        // all non-zero. A zero in any one of them leaves all three rings
                        // unchanged.
                        if (calories != 0 && steps != 0 && distanceWalked != 0) {
                            setCaloriesView(calories, false);
                            setStepsView(steps, false);
                            setDistanceView(distanceWalked, false);
                        }
                    }
                } catch (NullPointerException e)
                {
                }
            }
        }
    }

    /**
     * Runs on DataValidator's background thread. Each verify call binds the service and sends its
     * request from the bind callback.
     */
    private void verifyData()
    {
        verifyFitness();
        verifySleep();
    }

    /**
     * Draws the daily step, distance and calorie graphs as 288 five-minute bars. Rows with the
     * same recordTime are merged first, and bars from before the band's last reset time are
     * coloured differently.
     */
    private void updateDailyGraph(List<FitnessDetails> fitness)
    {
        if (getActivity() == null) {
            return;
        }

        // Runs of consecutive rows with equal recordTime are merged by summing into the run's
        // first row. That row is an element of the input list, so the caller's objects are
        // changed. The fresh seed object is what the first comparison is made against.
        FitnessDetails previousFitness = new FitnessDetails();
        List<FitnessDetails> details = new ArrayList<FitnessDetails>();
        for (FitnessDetails history : fitness) {
            if (previousFitness.recordTime == history.recordTime) {
                previousFitness.steps += history.steps;
                previousFitness.distanceWalked += history.distanceWalked;
                previousFitness.calories += history.calories;
            }
            else {
                details.add(previousFitness);
                previousFitness = history;
            }
        }

        // The run still open when the loop ends is appended here. Without this line the last
        // slot's data would be lost.
        details.add(previousFitness);

        // Checked again because the fragment may have detached while the list was merged, and the
        // lines below need getResources().
        if (getActivity() == null) {
            return;
        }

        ArrayList<Bar> stepBarList = new ArrayList<Bar>();
        ArrayList<Bar> distanceBarList = new ArrayList<Bar>();
        ArrayList<Bar> caloriesBarList = new ArrayList<Bar>();

        int color = getResources().getColor(R.color.mat_green);
        int greyColor = getResources().getColor(R.color.gray);
        int resetSlotColor = getResources().getColor(R.color.white);

        int lblColor = getResources().getColor(R.color.gray);

        int i = 0;
        int index = 0;
        long baseTime = startTime;
        // 300000 ms, the width of one slot.
        int fiveMins = 300000;

        // Reset times come in seconds and are turned into milliseconds. If several entries match
        // the selected band, the last one wins. With no selected band, or no reset data yet, the
        // value stays 0.
        long resetTimeMs = 0;
        if (nabuBand != null) {
            if (lastResetTimes != null) {
                for (SyncTimeModel sdm : lastResetTimes) {
                    try {
                        if (nabuBand.bandId.equals(sdm.bandId)) {
                            resetTimeMs = sdm.lastResetTime * 1000;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The reset legend under each fitness graph is shown only when a reset time was found for
        // the selected band.
        if (resetTimeMs != 0) {
            llCaloriesReset.setVisibility(View.VISIBLE);
            llDistanceReset.setVisibility(View.VISIBLE);
            llStepReset.setVisibility(View.VISIBLE);
        } else {
            llCaloriesReset.setVisibility(View.GONE);
            llDistanceReset.setVisibility(View.GONE);
            llStepReset.setVisibility(View.GONE);
        }
        // The day is split into 288 five-minute slots (24 * 12). Each slot takes at most the next
        // unconsumed entry. It does so only when the entry's timestamp is less than five minutes
        // past the slot start, and entries earlier than the slot also qualify, so a second entry
        // inside the same five minutes lands in the following slot. For example, with the slot at
        // 08:05 and the next entry at 08:14, offset is 540000, so the slot is drawn empty and the
        // entry waits. Once the list runs out, get() throws IndexOutOfBoundsException and the
        // remaining slots are drawn as zero.
        while (i < 24 * 12) {
            Bar stepBar = new Bar();
            Bar distanceBar = new Bar();
            Bar caloriesBar = new Bar();

            stepBar.setColor(color);
            stepBar.setLabelColor(lblColor);
            distanceBar.setColor(color);
            distanceBar.setLabelColor(lblColor);
            caloriesBar.setColor(color);
            caloriesBar.setLabelColor(lblColor);

            // Only three slots get axis labels: slot 0 and slot 287 read "12 AM", and slot 144 (12
            // × 12), which starts at noon, reads "PM".
            if (i == 0) {
                stepBar.setName("12 AM");
                caloriesBar.setName("12 AM");
                distanceBar.setName("12 AM");

            } else if (i == 12 * 12) {
                stepBar.setName("PM");
                caloriesBar.setName("PM");
                distanceBar.setName("PM");
            } else if (i == 287) {
                stepBar.setName("12 AM");
                caloriesBar.setName("12 AM");
                distanceBar.setName("12 AM");
            }
            try {
                FitnessDetails history = details.get(index);
                // history.timestamp is compared with the slot start. A negative offset, meaning a
                // row older than the slot, still qualifies, so rows that fell behind are drawn in
                // a later slot.
                long offset = history.timestamp - baseTime;
                if (offset < fiveMins) {
                    stepBar.setValue(history.steps);
                    caloriesBar.setValue(history.calories);
                    distanceBar.setValue(history.distanceWalked);
                    // Colour rule: a zero timestamp keeps green, a row before the reset time turns
                    // gray, and a row within five minutes after it turns white to mark the reset
                    // slot. With a reset at 08:00:00, a row at 08:03 is white and one at 07:55 is
                    // gray.
                    if (history.timestamp == 0) {

                    } else if (history.timestamp < resetTimeMs) {
                        stepBar.setColor(greyColor);
                        caloriesBar.setColor(greyColor);
                        distanceBar.setColor(greyColor);
                    } else if (history.timestamp < resetTimeMs + fiveMins) {
                        stepBar.setColor(resetSlotColor);
                        caloriesBar.setColor(resetSlotColor);
                        distanceBar.setColor(resetSlotColor);
                    }
                    // The row cursor advances only when a slot takes a row, so each row is drawn
                    // at most once.
                    index++;
                } else {
                    stepBar.setValue(0);
                    distanceBar.setValue(0);
                    caloriesBar.setValue(0);
                }
            } catch (IndexOutOfBoundsException e) {
                stepBar.setValue(0);
                distanceBar.setValue(0);
                caloriesBar.setValue(0);
            }
            // Slot starts advance by a fixed 300000 ms from startTime, not by calendar time, so on
            // a day with a clock change the 288 slots do not end exactly at the next midnight.
            baseTime = baseTime + fiveMins;
            stepBarList.add(stepBar);
            caloriesBarList.add(caloriesBar);
            distanceBarList.add(distanceBar);
            i++;
        }

        bgStep.setBars(stepBarList);
        bgCalories.setBars(caloriesBarList);
        bgDistance.setBars(distanceBarList);

        // Padding -1 is passed to the graph library for all three daily graphs. Bar value text is
        // hidden and axis labels are shown without scaling to fit.
        bgStep.setPaddingBetweenBars(-1);
        bgStep.setShowBarText(false);
        bgStep.setShowAxisLabel(true);
        bgStep.setScaleAxisLabelToFit(false);

        bgDistance.setPaddingBetweenBars(-1);
        bgDistance.setShowBarText(false);
        bgDistance.setShowAxisLabel(true);
        bgDistance.setScaleAxisLabelToFit(false);

        bgCalories.setPaddingBetweenBars(-1);
        bgCalories.setShowBarText(false);
        bgCalories.setShowAxisLabel(true);
        bgCalories.setScaleAxisLabelToFit(false);
    }

    /**
     * Draws the daily sleep graph as one bar per minute, light minutes at height 4 and deep
     * minutes at height 2, with empty bars for whole-minute gaps between sessions. It then updates
     * the total, deep and light summaries from the counted minutes.
     */
    private void updateDailySleepGraph(List<SleepDetails> sleepData)
    {
        if (getActivity() == null) {
            return;
        }

        ArrayList<SleepBar> myBars = new ArrayList<SleepBar>();
        // With no sessions, the graph gets an empty bar list, axis labels are hidden, and the
        // summaries are set to zero minutes.
        if (sleepData.size() == 0) {
            bgSleep.setBars(myBars);
            bgSleep.setShowBarText(false);
            bgSleep.setShowAxisLabel(false);
            updateSleep(0, 0);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            int deepColor = getResources().getColor(R.color.deep_sleep_color);
            int lightColor = getResources().getColor(R.color.light_sleep_color);
            int lblColor = getResources().getColor(R.color.gray);
            long prevEndTime = 0;

            int totalLightSleep = 0;
            int totalDeepSleep = 0;

            // Rows are ordered by timestamp in the query, so the first row is treated as the
            // earliest session for both the gap baseline and the first axis label.
            SleepDetails firstSleep = sleepData.get(0);
            prevEndTime = firstSleep.startTime;
            for (SleepDetails details : sleepData) {
                // Each sleep bar is one minute. Whole minutes between the previous session's end
                // and this one's start become empty bars: a session ending 02:00 and the next
                // starting 02:30 adds 30. Overlapping sessions, or a gap under a minute, add none.
                // The first session adds none because prevEndTime starts at its own startTime.
                long gap = details.startTime - prevEndTime;
                int diff = (int) (gap / (60 * 1000));
                for (int i = 0; i < diff; i++) {
                    SleepBar zeroBarEntry = new SleepBar();
                    zeroBarEntry.setFirstValue(0);
                    zeroBarEntry.setSecondValue(0);
                    zeroBarEntry.setLabelColor(lblColor);
                    myBars.add(zeroBarEntry);
                }

                // Each flag is one minute: true counts as light sleep and false as deep sleep. A
                // session with 30 flags adds 30 bars and 30 minutes to the totals.
                for (boolean flag : details.getData()) {
                    SleepBar barEntry = new SleepBar();
                    if (flag) {
                        barEntry.setFirstColor(lightColor);
                        barEntry.setFirstValue(4f);
                        totalLightSleep++;
                    } else {
                        barEntry.setFirstColor(deepColor);
                        barEntry.setFirstValue(2f);
                        totalDeepSleep++;
                    }
                    barEntry.setLabelColor(lblColor);
                    barEntry.setSecondValue(-1);
                    myBars.add(barEntry);
                }
                // The next session's gap is measured from this session's end, not from the bars
                // drawn so far.
                prevEndTime = details.endTime;
            }

            // The summary uses minute counts from the flags only. Gap bars add nothing.
            updateSleep(totalDeepSleep, totalLightSleep);

            // Axis labels: with more than two bars, the first, middle and last bars get the first
            // start, the midpoint of first start and last end, and the last end. For example,
            // 23:00 to 07:00 gives a middle label of 03:00. With two bars, the second gets the
            // last session's start, and with one bar only the first is labelled.
            if (myBars.size() > 2) {
                SleepDetails lastSleep = sleepData.get(sleepData.size() - 1);
                myBars.get(0).setName(sdf.format(new Date(firstSleep.startTime)));
                long halfTime = (firstSleep.startTime + lastSleep.endTime) / 2;
                myBars.get(myBars.size() / 2).setName(sdf.format(new Date(halfTime)));
                myBars.get(myBars.size() - 1).setName(sdf.format(new Date(lastSleep.endTime)));
            } else if (myBars.size() == 2) {
                SleepDetails lastSleep = sleepData.get(sleepData.size() - 1);
                myBars.get(0).setName(sdf.format(new Date(firstSleep.startTime)));
                myBars.get(1).setName(sdf.format(new Date(lastSleep.startTime)));
            } else if (myBars.size() == 1) {
                myBars.get(0).setName(sdf.format(new Date(firstSleep.startTime)));
            }
            bgSleep.setBars(myBars);
            bgSleep.setShowBarText(false);
            bgSleep.setShowAxisLabel(true);
            bgSleep.setScaleAxisLabelToFit(false);
            bgSleep.setPaddingBetweenBars(0);
            // A fixed max of 4 makes a light minute fill the full height and a deep minute half of
            // it.
            bgSleep.setFixdMaxValue(4);
        }
    }

    /**
     * Draws seven daily sleep bars starting at startTime, deep (good) minutes as the first segment
     * and light (bad) minutes as the second, and sums both kinds for the summary.
     */
    private void updateWeeklySleepGraph(List<SleepHistory> sleep)
    {
        if (getActivity() == null) {
            return;
        }

        ArrayList<SleepBar> myBars = new ArrayList<SleepBar>();

        int deepColor = getResources().getColor(R.color.deep_sleep_color);
        int lightColor = getResources().getColor(R.color.light_sleep_color);
        int lblColor = getResources().getColor(R.color.gray);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());

        int totalLightSleep = 0;
        int totalDeepSleep = 0;

        int index = 0;
        long baseTime = startTime;
        // Each day slot is labelled with its short weekday name and takes at most one history row.
        for (int i = 0; i < 7; i++) {
            SleepBar barEntry = new SleepBar();
            barEntry.setFirstColor(deepColor);
            barEntry.setSecondColor(lightColor);
            barEntry.setLabelColor(lblColor);
            barEntry.setName(sdf.format(new Date(baseTime)));
            try {
                SleepHistory history = sleep.get(index);
                // A row is used only when its day start equals the slot's start, and the cursor
                // then advances. The rows must be sorted by time, so a row from a day with no slot
                // stops later rows from matching. Running off the list's end is caught and the
                // slot is drawn at zero.
                if (baseTime == DateUtil.getStartOfDay(history.timestamp)) {
                    barEntry.setFirstValue(history.good);
                    totalDeepSleep += history.good;
                    barEntry.setSecondValue(history.bad);
                    totalLightSleep += history.bad;
                    index++;
                } else {
                    barEntry.setFirstValue(0);
                    barEntry.setSecondValue(0);
                }
            } catch (Exception e) {
                barEntry.setFirstValue(0);
                barEntry.setSecondValue(0);
            }
            // Calendar adds one calendar day, so the next slot start stays at local midnight even
            // across a clock change, matching DateUtil.getStartOfDay.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(baseTime);
            c.add(Calendar.DAY_OF_MONTH, 1);
            baseTime = c.getTimeInMillis();

            myBars.add(barEntry);
        }

        bgSleep.setBars(myBars);
        bgSleep.setShowBarText(false);
        bgSleep.setShowAxisLabel(true);
        bgSleep.setPaddingBetweenBars(getResources().getDimension(R.dimen.weekly_barpadding));
        // -1 is passed as the fixed max, unlike the daily graph's fixed max of 4.
        bgSleep.setFixdMaxValue(-1);

        //update sleeps
        updateSleep(totalDeepSleep, totalLightSleep);
    }

    /**
     * Same day matching as the weekly sleep graph, with one bar for each day of the month that
     * contains startTime.
     */
    private void updateMonthlySleepGraph(List<SleepHistory> sleep)
    {
        if (getActivity() == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(startTime));
        // getActualMaximum gives the real length of that month: 28 to 31 days.
        long numDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());

        ArrayList<SleepBar> myBars = new ArrayList<SleepBar>();
        int deepColor = getResources().getColor(R.color.deep_sleep_color);
        int lightColor = getResources().getColor(R.color.light_sleep_color);
        int lblColor = getResources().getColor(R.color.gray);

        int totalLightSleep = 0;
        int totalDeepSleep = 0;

        int index = 0;
        long baseTime = startTime;
        for (int i = 0; i < numDaysInMonth; i++) {
            SleepBar barEntry = new SleepBar();
            barEntry.setFirstColor(deepColor);
            barEntry.setSecondColor(lightColor);
            barEntry.setLabelColor(lblColor);
            // Labels only the first day, the last day, and the day whose number is half the month
            // length (integer division). Both 30 and 31 days label day 15, and a 28-day month
            // labels day 14.
            if (i == 0 || i == numDaysInMonth - 1 || i + 1 == numDaysInMonth / 2) {
                barEntry.setName(sdf.format(new Date(baseTime)));
            }
            try {
                SleepHistory history = sleep.get(index);
                if (baseTime == DateUtil.getStartOfDay(history.timestamp)) {
                    barEntry.setFirstValue(history.good);
                    barEntry.setSecondValue(history.bad);
                    totalDeepSleep += history.good;
                    totalLightSleep += history.bad;
                    index++;
                } else {
                    barEntry.setFirstValue(0);
                    barEntry.setSecondValue(0);
                }
            } catch (Exception e) {
                barEntry.setFirstValue(0);
                barEntry.setSecondValue(0);
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(baseTime);
            c.add(Calendar.DAY_OF_MONTH, 1);
            baseTime = c.getTimeInMillis();
            myBars.add(barEntry);
        }

        bgSleep.setBars(myBars);
        bgSleep.setShowBarText(false);
        bgSleep.setShowAxisLabel(true);
        bgSleep.setScaleAxisLabelToFit(false);
        bgSleep.setPaddingBetweenBars(getResources().getDimension(R.dimen.sleep_monthly_barpadding));
        bgSleep.setFixdMaxValue(-1);

        updateSleep(totalDeepSleep, totalLightSleep);
    }

    /**
     * Draws three sleep bars, one per month starting at startTime. Each bar sums every history row
     * whose timestamp falls between that month's start and the end that DateUtil.getEndTime(3,
     * ...) returns for it.
     */
    private void updateThreeMonthlySleepGraph(List<SleepHistory> sleep)
    {
        if (getActivity() == null) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.getDefault());

        ArrayList<SleepBar> myBars = new ArrayList<SleepBar>();
        int deepColor = getResources().getColor(R.color.deep_sleep_color);
        int lightColor = getResources().getColor(R.color.light_sleep_color);
        int lblColor = getResources().getColor(R.color.gray);

        int totalLightSleep = 0;
        int totalDeepSleep = 0;

        long baseTime = startTime;
        for (int i = 0; i < 3; i++) {
            SleepHistory mthData = new SleepHistory(baseTime);
            // This local endTime hides the field of the same name inside the loop, and the field
            // is not changed.
            long endTime = DateUtil.getEndTime(3, baseTime);
            for (SleepHistory history : sleep) {
                if (history.timestamp >= baseTime && history.timestamp <= endTime) {
                    mthData.good += history.good;
                    mthData.bad += history.bad;
                    totalDeepSleep += history.good;
                    totalLightSleep += history.bad;
                }
            }

            SleepBar barEntry = new SleepBar();
            barEntry.setFirstColor(deepColor);
            barEntry.setSecondColor(lightColor);
            barEntry.setLabelColor(lblColor);
            barEntry.setName(sdf.format(new Date(baseTime)));
            barEntry.setFirstValue(mthData.good);
            barEntry.setSecondValue(mthData.bad);

            baseTime = DateUtil.getNextMonthStart(baseTime);

            // Called on every pass with running totals, so the labels end up showing the sum over
            // all three months.
            updateSleep(totalDeepSleep, totalLightSleep);

            myBars.add(barEntry);
        }

        bgSleep.setBars(myBars);
        bgSleep.setShowBarText(false);
        bgSleep.setShowAxisLabel(true);
        bgSleep.setScaleAxisLabelToFit(false);
        bgSleep.setFixdMaxValue(-1);
        bgSleep.setPaddingBetweenBars(getResources().getDimension(R.dimen.three_monthly_barpadding));
    }

    /**
     * Twelve monthly sleep bars labelled with short month names. Each one sums rows inside the
     * window given by DateUtil.getEndTime(3, ...), using the same rule as the three-month graph.
     */
    private void updateYearlySleepGraph(List<SleepHistory> sleep)
    {
        if (getActivity() == null) {
            return;
        }

        ArrayList<SleepBar> myBars = new ArrayList<SleepBar>();
        int deepColor = getResources().getColor(R.color.deep_sleep_color);
        int lightColor = getResources().getColor(R.color.light_sleep_color);
        int lblColor = getResources().getColor(R.color.gray);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());

        int totalLightSleep = 0;
        int totalDeepSleep = 0;

        long baseTime = startTime;
        for (int i = 0; i < 12; i++) {
            SleepHistory mthData = new SleepHistory(baseTime);
            // The local endTime hides the field here as well. updateSleep below is called on every
            // pass, and its last call holds the year's totals.
            long endTime = DateUtil.getEndTime(3, baseTime);
            for (SleepHistory history : sleep) {
                if (history.timestamp >= baseTime && history.timestamp <= endTime) {
                    mthData.good += history.good;
                    mthData.bad += history.bad;
                    totalDeepSleep += history.good;
                    totalLightSleep += history.bad;
                }
            }

            SleepBar barEntry = new SleepBar();
            barEntry.setFirstColor(deepColor);
            barEntry.setSecondColor(lightColor);
            barEntry.setLabelColor(lblColor);
            barEntry.setName(sdf.format(new Date(baseTime)));
            barEntry.setFirstValue(mthData.good);
            barEntry.setSecondValue(mthData.bad);

            updateSleep(totalDeepSleep, totalLightSleep);
            baseTime = DateUtil.getNextMonthStart(baseTime);
            myBars.add(barEntry);
        }

        bgSleep.setBars(myBars);
        bgSleep.setShowBarText(false);
        bgSleep.setShowAxisLabel(true);
        bgSleep.setFixdMaxValue(-1);
        bgSleep.setPaddingBetweenBars(getResources().getDimension(R.dimen.yearly_barpadding));
    }

    /**
     * Writes the total, deep and light sleep labels, the completion percentage against the sleep
     * goal, and the deep and light share of the total.
     */
    public void updateSleep(int deep, int light)
    {
        if (this.getActivity() == null) {
            return;
        }

        // For example, deep 90 and light 330 give 420 minutes, shown as 7 hours and 0 minutes.
        int sleepTimeInMinutes = deep + light;

        int hour, minutes;
        hour = sleepTimeInMinutes / 60;
        minutes = sleepTimeInMinutes % 60;
        tvTotalTimeSlept.setText(hour + getString(R.string._hrs) + " " + minutes + getString(R.string.mins));

        // The goal is the ring max in minutes set by updateGoalValues: 420 minutes against a 480
        // max gives 88%.
        float percent = ((float) sleepTimeInMinutes / (float) sbSleepHour.getMax()) * 100f;
        tvPercent.setText(Math.round(percent) + "% " + getString(R.string.completion));
        hour = deep / 60;
        minutes = deep % 60;
        tvDeepSleep.setText(hour + getString(R.string.h) + " " + minutes + getString(R.string.mins));
        // Shares of the total: 90/420 rounds to 21% deep and 330/420 rounds to 79% light.
        float deepPercent = ((float) deep / sleepTimeInMinutes) * 100f;
        float lightPercent = ((float) light / sleepTimeInMinutes) * 100f;
        hour = light / 60;
        minutes = light % 60;
        tvLightSleep.setText(hour + getString(R.string.h) + " " + minutes + getString(R.string.mins));
        lightSleepIndicator.setText(Math.round(lightPercent) + "%");
        deepSleepIndicator.setText(Math.round(deepPercent) + "%");
    }

    /**
     * Builds seven daily bars for steps, distance and calories from per-day history rows. Each day
     * shows its short weekday name and takes at most one row whose day start equals that day,
     * using the weekly sleep matching rule.
     */
    private void updateWeeklyGraph(List<FitnessHistory> fitness)
    {
        if (getActivity() == null) {
            return;
        }

        ArrayList<Bar> stepBarList = new ArrayList<Bar>();
        ArrayList<Bar> distanceBarList = new ArrayList<Bar>();
        ArrayList<Bar> caloriesBarList = new ArrayList<Bar>();

        int color = getResources().getColor(R.color.mat_green);
        int lblColor = getResources().getColor(R.color.gray);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());

        int index = 0;
        long baseTime = startTime;
        for (int i = 0; i < 7; i++) {
            Bar stepBar = new Bar();
            Bar distanceBar = new Bar();
            Bar caloriesBar = new Bar();

            stepBar.setColor(color);
            stepBar.setLabelColor(lblColor);
            distanceBar.setColor(color);
            distanceBar.setLabelColor(lblColor);
            caloriesBar.setColor(color);
            caloriesBar.setLabelColor(lblColor);
            stepBar.setName(sdf.format(new Date(baseTime)));
            caloriesBar.setName(sdf.format(new Date(baseTime)));
            distanceBar.setName(sdf.format(new Date(baseTime)));
            try {
                FitnessHistory history = fitness.get(index);
                // A match takes the row's steps, calories and distance and advances the cursor.
                // Otherwise the day shows zero and the row is kept for a later day.
                if (baseTime == DateUtil.getStartOfDay(history.timestamp)) {
                    stepBar.setValue(history.steps);
                    caloriesBar.setValue(history.calories);
                    distanceBar.setValue(history.distanceWalked);
                    index++;
                } else {
                    stepBar.setValue(0);
                    distanceBar.setValue(0);
                    caloriesBar.setValue(0);
                }
            } catch (Exception e) {
                stepBar.setValue(0);
                distanceBar.setValue(0);
                caloriesBar.setValue(0);
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(baseTime);
            c.add(Calendar.DAY_OF_MONTH, 1);
            baseTime = c.getTimeInMillis();
            stepBarList.add(stepBar);
            distanceBarList.add(distanceBar);
            caloriesBarList.add(caloriesBar);
        }

        bgStep.setBars(stepBarList);
        bgStep.setPaddingBetweenBars(getResources().getDimension(R.dimen.weekly_barpadding));
        bgCalories.setBars(caloriesBarList);
        bgCalories.setPaddingBetweenBars(getResources().getDimension(R.dimen.weekly_barpadding));
        bgDistance.setBars(distanceBarList);
        bgDistance.setPaddingBetweenBars(getResources().getDimension(R.dimen.weekly_barpadding));
    }

    /**
     * Builds one bar per day of startTime's month for each fitness graph, matching rows to days
     * the same way as updateWeeklyGraph.
     */
    private void updateMonthlyGraph(List<FitnessHistory> fitness)
    {
        if (getActivity() == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(startTime));
        long numDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());

        ArrayList<Bar> stepBarList = new ArrayList<Bar>();
        ArrayList<Bar> distanceBarList = new ArrayList<Bar>();
        ArrayList<Bar> caloriesBarList = new ArrayList<Bar>();

        int color = getResources().getColor(R.color.mat_green);
        int lblColor = getResources().getColor(R.color.gray);

        int index = 0;
        long baseTime = startTime;
        for (int i = 0; i < numDaysInMonth; i++) {
            Bar stepBar = new Bar();
            Bar distanceBar = new Bar();
            Bar caloriesBar = new Bar();
            stepBar.setColor(color);
            stepBar.setLabelColor(lblColor);
            distanceBar.setColor(color);
            distanceBar.setLabelColor(lblColor);
            caloriesBar.setColor(color);
            caloriesBar.setLabelColor(lblColor);
            // Only the first, last and middle day get labels, so a long month's axis stays
            // readable, by the same rule as the monthly sleep graph.
            if (i == 0 || i == numDaysInMonth - 1 || i + 1 == numDaysInMonth / 2) {
                stepBar.setName(sdf.format(new Date(baseTime)));
                caloriesBar.setName(sdf.format(new Date(baseTime)));
                distanceBar.setName(sdf.format(new Date(baseTime)));
            }

            try {
                FitnessHistory history = fitness.get(index);
                if (baseTime == DateUtil.getStartOfDay(history.timestamp)) {
                    stepBar.setValue(history.steps);
                    caloriesBar.setValue(history.calories);
                    distanceBar.setValue(history.distanceWalked);
                    index++;
                } else {
                    stepBar.setValue(0);
                    distanceBar.setValue(0);
                    caloriesBar.setValue(0);
                }
            } catch (Exception e) {
                stepBar.setValue(0);
                caloriesBar.setValue(0);
                distanceBar.setValue(0);
            }

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(baseTime);
            c.add(Calendar.DAY_OF_MONTH, 1);
            baseTime = c.getTimeInMillis();
            stepBarList.add(stepBar);
            caloriesBarList.add(caloriesBar);
            distanceBarList.add(distanceBar);
        }

        bgStep.setBars(stepBarList);
        bgStep.setPaddingBetweenBars(getResources().getDimension(R.dimen.monthly_barpadding));
        bgDistance.setBars(distanceBarList);
        bgDistance.setPaddingBetweenBars(getResources().getDimension(R.dimen.monthly_barpadding));
        bgCalories.setBars(caloriesBarList);
        bgCalories.setPaddingBetweenBars(getResources().getDimension(R.dimen.monthly_barpadding));

        // These calls run after the monthly padding set above, so all three graphs end up with
        // padding -1, as in the daily view.
        bgStep.setPaddingBetweenBars(-1);
        bgStep.setShowBarText(false);
        bgStep.setShowAxisLabel(true);
        bgStep.setScaleAxisLabelToFit(false);

        bgDistance.setPaddingBetweenBars(-1);
        bgDistance.setShowBarText(false);
        bgDistance.setShowAxisLabel(true);
        bgDistance.setScaleAxisLabelToFit(false);

        bgCalories.setPaddingBetweenBars(-1);
        bgCalories.setShowBarText(false);
        bgCalories.setShowAxisLabel(true);
        bgCalories.setScaleAxisLabelToFit(false);
    }

    /**
     * Asks the service to verify one day of fitness data starting at startTime. The request is
     * sent from the bind callback.
     */
    private void verifyFitness()
    {
        if (this.getActivity() == null) {
            return;
        }

        srvConn.bindToService(getActivity(), new Runnable() {
            @Override
            public void run()
            {
                // Bounds are converted to seconds, and the end is the start plus 86400 s.
                long startOfDay = DateUtil.getStartOfDayInNabuTime(startTime);
                startOfDay = startOfDay / 1000;
                srvConn.getService().verifyFitnessData(startOfDay, startOfDay + (24 * 60 * 60));
            }
        });
    }

    /**
     * Same one-day, seconds-based request as verifyFitness, for sleep data.
     */
    private void verifySleep()
    {
        if (this.getActivity() == null) {
            return;
        }

        srvConn.bindToService(getActivity(), new Runnable() {
            @Override
            public void run()
            {
                long startOfDay = DateUtil.getStartOfDayInNabuTime(startTime);
                startOfDay = startOfDay / 1000;
                srvConn.getService().verifySleepData(startOfDay, startOfDay + (24 * 60 * 60));
            }
        });
    }

    /**
     * Moves the two verify calls off the main thread. The task is created fresh by
     * validatorRunnable every time it runs.
     */
    private class DataValidator extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            verifyData();
            return null;
        }
    }

    /**
     * Loads ring totals and graph rows for the range from the database in the background. Totals
     * are sent as [index, value] pairs through publishProgress, and graph lists are kept in fields
     * for onPostExecute.
     */
    private class UpdateDataTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Declared as List<?> because the row class depends on mode: FitnessDetails and
         * SleepDetails for mode 1, FitnessHistory and SleepHistory otherwise. onPostExecute casts
         * them to match.
         */
        List<?> fitnessDetailsList;
        List<?> sleepList;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            if (getActivity() == null) {
                return false;
            }

            // Reloads the selected band into the fragment's field, which getSleepDataFromHistory
            // and the queries below then read.
            nabuBand = SessionStore.getSelectedBand(getActivity());
            // Mode 1 takes fitness totals from detail rows and falls back to history rows only if
            // no detail row exists.
            if (mode == 1) {
                if (!getFitnessFromDetails(sqlite, startTime, endTime)) {
                    getFitnessFromHistory(sqlite, startTime, endTime);
                }

                if (!getSleepDataFromDetails(sqlite, startTime, endTime)) {
                    // No sleep sessions ending that day sends 0 so the sleep ring is reset.
                    publishProgress(FragmentDashboard.SLEEP_INDEX, 0);
                }
            } else {
                getFitnessFromHistory(sqlite, startTime, endTime);
                getSleepDataFromHistory(sqlite, startTime, endTime);
            }

            // loading the lists for the graphs
            if (mode == 1) {

                // Daily graph rows: fitness rows with timestamps in the range, and sleep sessions
                // whose endTime falls between the start of startTime's day and the end of
                // endTime's day. Both are narrowed to the selected band when there is one.
                if (nabuBand == null) {
                    fitnessDetailsList = cupboard().withDatabase(sqlite.getReadableDatabase())
                            .query(FitnessDetails.class).orderBy("timestamp").
                                    withSelection("timestamp between ? and ? ", startTime + "", endTime + "").list();
                    sleepList = cupboard().withDatabase(sqlite.getReadableDatabase())
                            .query(SleepDetails.class).orderBy("timestamp").
                                    withSelection("endTime between ? and ? ", DateUtil.getStartOfDay(startTime) + "", DateUtil.getEndOfDay(endTime) + "").list();
                } else {
                    fitnessDetailsList = cupboard().withDatabase(sqlite.getReadableDatabase())
                            .query(FitnessDetails.class).orderBy("timestamp").
                                    withSelection("bandId == ? and timestamp between ? and ? ", nabuBand.bandId, startTime + "", endTime + "").list();
                    sleepList = cupboard().withDatabase(sqlite.getReadableDatabase())
                            .query(SleepDetails.class).orderBy("timestamp").
                                    withSelection("bandId == ? and endTime between ? and ? ", nabuBand.bandId, DateUtil.getStartOfDay(startTime) + "", DateUtil.getEndOfDay(endTime) + "").list();
                }
            } else {
                // Longer ranges: with a band, its history rows come straight from cupboard.
                // Without one, the helper's cursors are read by column position.
                if (nabuBand != null) {
                    sleepList = cupboard().withDatabase(sqlite.getReadableDatabase())
                            .query(SleepHistory.class).orderBy("timestamp").
                                    withSelection("bandId == ? and timestamp between ? and ? ", nabuBand.bandId, startTime + "", endTime + "").list();
                    fitnessDetailsList = cupboard().withDatabase(sqlite.getReadableDatabase())
                            .query(FitnessHistory.class).orderBy("timestamp").
                                    withSelection("bandId == ? and timestamp between ? and ? ", nabuBand.bandId, startTime + "", endTime + "").list();
                } else {
                    // The columns read are 0 timestamp, 1 steps, 2 distance, 3 calories. The sleep
                    // cursor below reads 0 timestamp, 1 good, 2 bad. The cursor is closed once it
                    // has been read.
                    Cursor fitnessCursor = sqlite.getFitnessHistory(startTime, endTime);
                    List<FitnessHistory> fhList = new ArrayList<>();
                    while (fitnessCursor.moveToNext()) {
                        FitnessHistory fh = new FitnessHistory();
                        fh.timestamp = fitnessCursor.getLong(0);
                        fh.steps = fitnessCursor.getInt(1);
                        fh.distanceWalked = fitnessCursor.getInt(2);
                        fh.calories = fitnessCursor.getInt(3);
                        fhList.add(fh);
                    }
                    fitnessCursor.close();

                    fitnessDetailsList = fhList;
                    Cursor sleepCursor = sqlite.getSleepHistory(startTime, endTime);
                    List<SleepHistory> shList = new ArrayList<>();
                    while (sleepCursor.moveToNext()) {
                        SleepHistory sh = new SleepHistory();
                        sh.timestamp = sleepCursor.getLong(0);
                        sh.good = sleepCursor.getInt(1);
                        sh.bad = sleepCursor.getInt(2);
                        shList.add(sh);
                    }
                    sleepCursor.close();
                    sleepList = shList;
                }
            }

            return true;
        }

        /**
         * Reads one totals row from the detail table for the range, for the selected band or all
         * bands. Returns true only when the cursor has a first row, and publishes steps, distance
         * and calories from it.
         */
        private boolean getFitnessFromDetails(CupboardSQLiteOpenHelper sqlite, long startTime, long endTime)
        {
            if (getActivity() == null) {
                return false;
            }

            boolean hasData = false;
            Cursor curDetails;
            NabuBand nabuBand = SessionStore.getSelectedBand(getActivity());
            if (nabuBand != null) {
                curDetails = sqlite.getFitnessDetailsNumbers(nabuBand.bandId, startTime, endTime);
            } else {
                curDetails = sqlite.getFitnessDetailsNumbers(startTime, endTime);
            }

            // Columns 0, 1 and 2 hold steps, distance and calories as floats, and each is cut to
            // an int before publishing.
            if (curDetails.moveToFirst()) {
                hasData = true;
                //update UI
                publishProgress(FragmentDashboard.STEPS_INDEX, (int) curDetails.getFloat(0));
                publishProgress(FragmentDashboard.DISTANCE_INDEX, (int) curDetails.getFloat(1));
                publishProgress(FragmentDashboard.CALORIES_INDEX, (int) curDetails.getFloat(2));
            }

            curDetails.close();
            return hasData;
        }

        /**
         * Same as getFitnessFromDetails but on the history totals, with the same column order. It
         * returns false and publishes nothing when the cursor is empty.
         */
        private boolean getFitnessFromHistory(CupboardSQLiteOpenHelper sqlite, long startTime, long endTime)
        {
            if (getActivity() == null) {
                return false;
            }

            boolean hasData = true;
            Cursor cursor;
            NabuBand nabuBand = SessionStore.getSelectedBand(getActivity());
            if (nabuBand == null) {
                cursor = sqlite.getFitnessHistoryNumbers(startTime, endTime);
            } else {
                cursor = sqlite.getFitnessHistoryNumbers(nabuBand.bandId, startTime, endTime);
            }

            if (cursor.moveToFirst()) {
                publishProgress(FragmentDashboard.STEPS_INDEX, (int) cursor.getFloat(0));
                publishProgress(FragmentDashboard.DISTANCE_INDEX, (int) cursor.getFloat(1));
                publishProgress(FragmentDashboard.CALORIES_INDEX, (int) cursor.getFloat(2));
            } else {
                hasData = false;
            }

            cursor.close();
            return hasData;
        }

        /**
         * Counts sleep minutes from the detail sessions, one per flag. Returns false when there
         * are none, so the caller can publish a zero.
         */
        private boolean getSleepDataFromDetails(CupboardSQLiteOpenHelper sqlite, long startTime, long endTime)
        {
            if (getActivity() == null) {
                return false;
            }

            List<SleepDetails> list = new ArrayList<>();
            NabuBand nabuBand = SessionStore.getSelectedBand(getActivity());
            if (nabuBand == null) {
                // Both bounds come from endTime, so only sessions ending on the range's last day
                // are counted.
                list = cupboard().withDatabase(sqlite.getReadableDatabase())
                        .query(SleepDetails.class).orderBy("timestamp").
                                withSelection("endTime between ? and ? ", DateUtil.getStartOfDay(endTime) + "", DateUtil.getEndOfDay(endTime) + "").list();
            } else {
                list = cupboard().withDatabase(sqlite.getReadableDatabase())
                        .query(SleepDetails.class).orderBy("timestamp").
                                withSelection("bandId == ? and endTime between ? and ? ", nabuBand.bandId, DateUtil.getStartOfDay(endTime) + "", DateUtil.getEndOfDay(endTime) + "").list();
            }
            if (list != null && list.size() > 0) {
                int minutes = 0;
                for (SleepDetails details : list) {
                    // Two sessions with 240 and 180 flags publish 420 minutes.
                    minutes += details.getData().size();
                }
                publishProgress(FragmentDashboard.SLEEP_INDEX, minutes);
                return true;
            }
            return false;
        }

        /**
         * Uses the fragment's nabuBand field set at the top of doInBackground, unlike the fitness
         * methods, which read the band again themselves.
         */
        private boolean getSleepDataFromHistory(CupboardSQLiteOpenHelper sqlite, long startTime, long endTime)
        {
            if (getActivity() == null) {
                return false;
            }

            Cursor cursor;
            if (nabuBand == null) {
                cursor = sqlite.getSleepHistoryNumbers(startTime, endTime);
            } else {
                cursor = sqlite.getSleepHistoryNumbers(nabuBand.bandId, startTime, endTime);
            }

            boolean hasData = true;
            if (cursor.moveToFirst()) {
                // Publishes the sum of the two columns as total sleep minutes, cutting each to an
                // int first.
                publishProgress(FragmentDashboard.SLEEP_INDEX, (int) cursor.getFloat(0) + (int) cursor.getFloat(1));
            } else {
                hasData = false;
            }
            cursor.close();
            return hasData;
        }

        /**
         * Runs on the UI thread for each published pair, values[0] the section index and values[1]
         * the value, and updates the matching ring with animation.
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            if (getActivity() == null) {
                return;
            }

            long today = DateUtil.getStartOfToday();
            NabuBand[] connectedBands = SessionStore.readConnectedNabuBand(getActivity());
            if (today != startTime) {
                // In today's view, database fitness totals are applied only when no band is
                // connected; otherwise the live data drives those rings. Sleep is always applied.
                if (values[0] == FragmentDashboard.STEPS_INDEX) {
                    setStepsView(values[1], true);
                } else if (values[0] == FragmentDashboard.DISTANCE_INDEX) {
                    setDistanceView(values[1], true);
                } else if (values[0] == FragmentDashboard.CALORIES_INDEX) {
                    setCaloriesView(values[1], true);
                }
            } else if (connectedBands == null || connectedBands.length < 1) {
                if (values[0] == FragmentDashboard.STEPS_INDEX) {
                    setStepsView(values[1], true);
                } else if (values[0] == FragmentDashboard.DISTANCE_INDEX) {
                    setDistanceView(values[1], true);
                } else if (values[0] == FragmentDashboard.CALORIES_INDEX) {
                    setCaloriesView(values[1], true);
                }
            }
            // Sleep values are applied in every case, even for today while bands are connected.
            if (values[0] == FragmentDashboard.SLEEP_INDEX)
                setSleepView(values[1]);
        }

        /**
         * Picks the graph builders by mode. When doInBackground returned early because the
         * fragment was detached, the lists are still null, and each builder's detached check runs
         * before it reads them.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            switch (mode) {
                case 1:
                    updateDailyGraph((List<FitnessDetails>) fitnessDetailsList);
                    updateDailySleepGraph((List<SleepDetails>) sleepList);
                    break;
                case 2:
                    updateWeeklyGraph((List<FitnessHistory>) fitnessDetailsList);
                    updateWeeklySleepGraph((List<SleepHistory>) sleepList);
                    break;
                case 3:
                    updateMonthlyGraph((List<FitnessHistory>) fitnessDetailsList);
                    updateMonthlySleepGraph((List<SleepHistory>) sleepList);
                    break;
                case 4:
                    updateThreeMonthlyGraph((List<FitnessHistory>) fitnessDetailsList);
                    updateThreeMonthlySleepGraph((List<SleepHistory>) sleepList);
                    break;
                case 5:
                    updateYearlyGraph((List<FitnessHistory>) fitnessDetailsList);
                    updateYearlySleepGraph((List<SleepHistory>) sleepList);
                    break;
                default:
                    break;
            }
            // Turns off the pull-to-refresh spinner started by onActivityCreated, a pull, or
            // refreshTodayDetailData.
            mSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Three monthly bars for each fitness graph, labelled with full month names. Each bar sums
     * rows inside the month's DateUtil.getEndTime(3, ...) window.
     */
    private void updateThreeMonthlyGraph(List<FitnessHistory> fitness)
    {
        if (getActivity() == null) {
            return;
        }

        ArrayList<Bar> stepBarList = new ArrayList<Bar>();
        ArrayList<Bar> distanceBarList = new ArrayList<Bar>();
        ArrayList<Bar> caloriesBarList = new ArrayList<Bar>();

        int color = getResources().getColor(R.color.mat_green);
        int lblColor = getResources().getColor(R.color.gray);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.getDefault());

        long baseTime = startTime;
        for (int i = 0; i < 3; i++) {
            FitnessHistory mthData = new FitnessHistory();
            // This local endTime hides the field inside the loop.
            long endTime = DateUtil.getEndTime(3, baseTime);
            for (FitnessHistory history : fitness) {
                if (history.timestamp >= baseTime && history.timestamp <= endTime) {
                    mthData.steps += history.steps;
                    mthData.distanceWalked += history.distanceWalked;
                    mthData.calories += history.calories;
                    // bandId is copied from the last matching row and is not used for any bar.
                    mthData.bandId = history.bandId;
                }
            }
            Bar stepBar = new Bar();
            Bar distanceBar = new Bar();
            Bar caloriesBar = new Bar();

            stepBar.setColor(color);
            stepBar.setLabelColor(lblColor);
            stepBar.setName(sdf.format(new Date(baseTime)));
            stepBar.setValue(mthData.steps);

            distanceBar.setColor(color);
            distanceBar.setLabelColor(lblColor);
            distanceBar.setName(sdf.format(new Date(baseTime)));
            distanceBar.setValue(mthData.distanceWalked);

            caloriesBar.setColor(color);
            caloriesBar.setLabelColor(lblColor);
            caloriesBar.setName(sdf.format(new Date(baseTime)));
            caloriesBar.setValue(mthData.calories);
            baseTime = DateUtil.getNextMonthStart(baseTime);
            stepBarList.add(stepBar);
            caloriesBarList.add(caloriesBar);
            distanceBarList.add(distanceBar);
        }

        bgStep.setBars(stepBarList);
        bgStep.setPaddingBetweenBars(getResources().getDimension(R.dimen.three_monthly_barpadding));
        bgDistance.setBars(distanceBarList);
        bgDistance.setPaddingBetweenBars(getResources().getDimension(R.dimen.three_monthly_barpadding));
        bgCalories.setBars(caloriesBarList);
        bgCalories.setPaddingBetweenBars(getResources().getDimension(R.dimen.three_monthly_barpadding));
    }

    /**
     * Twelve monthly bars per fitness graph, labelled with short month names and summed using the
     * same windows as updateThreeMonthlyGraph.
     */
    private void updateYearlyGraph(List<FitnessHistory> fitness)
    {
        if (getActivity() == null) {
            return;
        }

        ArrayList<Bar> stepBarList = new ArrayList<Bar>();
        ArrayList<Bar> distanceBarList = new ArrayList<Bar>();
        ArrayList<Bar> caloriesBarList = new ArrayList<Bar>();

        int color = getResources().getColor(R.color.mat_green);
        int lblColor = getResources().getColor(R.color.gray);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());

        long baseTime = startTime;
        for (int i = 0; i < 12; i++) {
            FitnessHistory mthData = new FitnessHistory();
            long endTime = DateUtil.getEndTime(3, baseTime);
            for (FitnessHistory history : fitness) {
                if (history.timestamp >= baseTime && history.timestamp <= endTime) {
                    mthData.steps += history.steps;
                    mthData.distanceWalked += history.distanceWalked;
                    mthData.calories += history.calories;
                    mthData.bandId = history.bandId;
                }
            }
            Bar stepBar = new Bar();
            stepBar.setColor(color);
            stepBar.setLabelColor(lblColor);
            stepBar.setName(sdf.format(new Date(baseTime)));
            stepBar.setValue(mthData.steps);

            Bar distanceBar = new Bar();
            distanceBar.setColor(color);
            distanceBar.setLabelColor(lblColor);
            distanceBar.setName(sdf.format(new Date(baseTime)));
            distanceBar.setValue(mthData.distanceWalked);

            Bar caloriesBar = new Bar();
            caloriesBar.setColor(color);
            caloriesBar.setLabelColor(lblColor);
            caloriesBar.setName(sdf.format(new Date(baseTime)));
            caloriesBar.setValue(mthData.calories);
            baseTime = DateUtil.getNextMonthStart(baseTime);

            stepBarList.add(stepBar);
            distanceBarList.add(distanceBar);
            caloriesBarList.add(caloriesBar);
        }

        bgStep.setBars(stepBarList);
        bgStep.setPaddingBetweenBars(getResources().getDimension(R.dimen.yearly_barpadding));
        bgDistance.setBars(distanceBarList);
        bgDistance.setPaddingBetweenBars(getResources().getDimension(R.dimen.yearly_barpadding));
        bgCalories.setBars(caloriesBarList);
        bgCalories.setPaddingBetweenBars(getResources().getDimension(R.dimen.yearly_barpadding));
    }

    /**
     * Each section's icon and layout flip its shared GraphState flag and then animate the panel.
     * Distance, calories and sleep also scroll into view when opened, while steps does not.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.imgSteps:
            case R.id.stepLayout:
                // The flag is flipped before toggle_contents, so when its TOGGLEVIEW broadcast
                // reaches manageView, the new state is already stored.
                GraphState.getInstance().showSteps = !GraphState.getInstance().showSteps;
                toggle_contents(llStep);
                break;
            case R.id.imgDistance:
            case R.id.distanceLayout:
                GraphState.getInstance().showDistance = !GraphState.getInstance().showDistance;
                toggle_contents(llDistance);
                if (GraphState.getInstance().showDistance) {
                    focusOnView(llDistance);
                }
                break;
            case R.id.imgCalories:
            case R.id.caloriesLayout:
                GraphState.getInstance().showCalories = !GraphState.getInstance().showCalories;
                toggle_contents(llCalories);
                if (GraphState.getInstance().showCalories) {
                    focusOnView(llCalories);
                }

                break;
            case R.id.imgSleep:
            case R.id.sleepLayout:
                GraphState.getInstance().showSleep = !GraphState.getInstance().showSleep;
                toggle_contents(llSleep);
                if (GraphState.getInstance().showSleep) {
                    focusOnView(llSleep);
                }

                break;
        }
    }


    /**
     * Loads the slide-down animation each call and restarts it on the view. A null animation or
     * view does nothing.
     */
    public void slide_down(Context ctx, View v)
    {
        Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
        if (a != null) {
            a.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }

    /**
     * Slide-up counterpart of slide_down, with the same null handling.
     */
    public void slide_up(Context ctx, View v)
    {
        Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
        if (a != null) {
            a.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }

    /**
     * Tells every registered instance to re-apply GraphState, then slides this panel open or
     * closed depending on whether it is showing now.
     */
    public void toggle_contents(final View v)
    {
        // LocalBroadcastManager delivers asynchronously on the main thread, so receivers run after
        // this method returns, including this fragment's own toggleReceiver.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(TOGGLEVIEW));
        if (this.getActivity() == null) {
            return;
        }
        // isShown also needs every ancestor to be visible, not only this view.
        if (v.isShown()) {
            slide_up(getActivity(), v);
            // Hiding waits 100 ms so the slide-up animation can start before the view is set to
            // GONE.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    hideView(v);
                }
            }, 100);
        } else {
            showView(v);
            slide_down(getActivity(), v);
        }
    }

    private void hideView(View v)
    {
        v.setVisibility(View.GONE);
    }

    private void showView(View v)
    {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * After a short delay, smoothly scrolls the scroll view towards the given view.
     *
     * @param v The view to focus on.
     */
    private final void focusOnView(final View v)
    {
        // The 300 ms delay lets a panel that was just shown be laid out first, so its top and
        // bottom are set when read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                int yDistanceToScrollView = 0;
                // v must sit inside scrollView. The tops of its ancestors up to scrollView are
                // summed to get its offset within the scrolled content.
                View parent = ((View) v.getParent());
                while (!parent.equals(scrollView)) {
                    yDistanceToScrollView += parent.getTop();
                    parent = ((View) parent.getParent());
                }

                int topInScrollView = yDistanceToScrollView + v.getTop();
                int bottomInScrollView = yDistanceToScrollView + v.getBottom();
                int height = v.getHeight();

                // If the ancestors add up to 400, with v's top at 100, bottom at 500 and height
                // 400, the centre is (500 + 900) / 2 = 700, and the scroll goes to 700 − 400 =
                // 300.
                scrollView.smoothScrollTo(0, (topInScrollView + bottomInScrollView) / 2 - height);
            }
        }, 300);
    }

    /**
     * Undoes onStart: removes the pending validator, unregisters the data and toggle receivers,
     * and removes the scheduled today refresh. The live receiver stays registered until
     * onDestroyView.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        verifyHandler.removeCallbacks(validatorRunnable);
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataChangeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(toggleReceiver);
            if(mSwipeRefresh != null){
                try {
                    // Removes only a refreshTodayDetailData already posted on mSwipeRefresh. Any
                    // exception is printed and ignored.
                    mSwipeRefresh.removeCallbacks(refreshTodayDetailData);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onPause()
    {
        // Stops any animation running on the refresh layout before the base onPause.
        mSwipeRefresh.clearAnimation();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // Undoes the live data registration of onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(liveDataReceiver);
        super.onDestroyView();
    }

    /**
     * Reacts only to TOGGLEVIEW by re-applying GraphState through manageView, and does nothing
     * once the fragment is detached.
     */
    private BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getActivity() == null) {
                return;
            }

            if (intent.getAction().equals(TOGGLEVIEW)) {
                manageView();
            }
        }
    };

    /**
     * Registers for range, data-updated and device-change broadcasts and for TOGGLEVIEW, applies
     * the stored section visibility, and for today's range schedules the first automatic refresh.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter(MainActivity.RANGE_CHANGE_ACTION);
        filter.addAction(MainActivity.DATA_UPDATED_ACTION);
        filter.addAction(MainActivity.DEVICE_CHANGE_ACTION);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataChangeReceiver, filter);

        IntentFilter toggleFilter = new IntentFilter(TOGGLEVIEW);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(toggleReceiver, toggleFilter);
        manageView();
        if (mSwipeRefresh != null && startTime == DateUtil.getStartOfToday()) {
            try {
                // The first refresh runs 45 s after the coming five-minute mark. If
                // DateUtil.getComing5minuteMark() is 150000 ms away, the delay is 195000 ms, and
                // after that refreshTodayDetailData reschedules itself.
                long coming5Mins = DateUtil.getComing5minuteMark() - System.currentTimeMillis();
                long refreshTime = 45 * 1000;
                coming5Mins += refreshTime;
                mSwipeRefresh.postDelayed(refreshTodayDetailData, coming5Mins);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only DATA_UPDATED_ACTION and DEVICE_CHANGE_ACTION are acted on. Other registered actions
     * reach this receiver but do nothing.
     */
    private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getActivity() == null) {
                return;
            }

            if (intent.getAction().equals(MainActivity.DATA_UPDATED_ACTION)) {
                long rangeStart = intent.getLongExtra(MainActivity.START_TIME, 0);
                // An update is loaded only when the broadcast's START_TIME equals this page's
                // startTime, so other pages' updates are ignored. A missing extra reads as 0.
                if (rangeStart == startTime)
                    updateData();
            } else if (intent.getAction().equals(MainActivity.DEVICE_CHANGE_ACTION)) {
                // After 100 ms the selected band is read again and everything is reloaded for the
                // new selection.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        nabuBand = SessionStore.getSelectedBand(getActivity());
                        updateData();
                    }
                }, 100);
            }
        }
    };

    /**
     * Updates today's fitness rings from live band data without animation. It is registered only
     * on today's daily page.
     */
    private BroadcastReceiver liveDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getActivity() == null) {
                return;
            }

            if (intent.getAction().equals(MainActivity.LIVE_DATA_ACTION)) {
                try {
                    NabuBand selectedBand = SessionStore.getSelectedBand(getActivity());
                    // Without a selected band, totals are summed from every band's cached live
                    // data and the intent extras are ignored. With one, the extras are used only
                    // when BAND_ID matches.
                    if (selectedBand == null) {
                        NabuBand[] bands = SessionStore.readNabuBand(getActivity());
                        int totalSteps = 0;
                        int totalCalories = 0;
                        int totalDistance = 0;

                        if (bands != null) {
                            for (NabuBand nb : bands) {
                                NabuFitness nabuFitness = SessionStore.getLiveDataCache(getActivity(), nb.bandId);
                                if (nabuFitness != null && nabuFitness.fitness != null) {
                                    totalSteps = totalSteps + nabuFitness.fitness.steps;
                                    totalCalories = totalCalories + nabuFitness.fitness.calories;
                                    totalDistance = totalDistance + nabuFitness.fitness.distanceWalked;
                                }
                            }

                            setCaloriesView(totalCalories, false);
                            setStepsView(totalSteps, false);
                            setDistanceView(totalDistance, false);
                        }
                    } else {
                        String bandId = intent.getStringExtra(MainActivity.BAND_ID);
                        // A missing BAND_ID extra leaves bandId null, and the NullPointerException
                        // from this equals call is caught below and printed.
                        if (bandId.equals(selectedBand.bandId)) {
                            int steps = intent.getIntExtra(MainActivity.STEPS, 0);
                            int calories = intent.getIntExtra(MainActivity.CALORIES, 0);
                            int distance = intent.getIntExtra(MainActivity.DISTANCE, 0);
                            setCaloriesView(calories, false);
                            setStepsView(steps, false);
                            setDistanceView(distance, false);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Today's auto refresh: turns the spinner on, requests fitness and, 100 ms later, sleep for
     * today, and then posts itself again after REFRESH_INTERVAL_TIME. onStop removes the pending
     * post.
     */
    Runnable refreshTodayDetailData = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }

            mSwipeRefresh.setRefreshing(true);
            // Today's start comes from the current time, not from the startTime field. onStart
            // only schedules this runnable when startTime is today.
            final long today = DateUtil.getStartTime(1, (new Date()).getTime());
            getFitnessData(today);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if (getActivity() == null) {
                        return;
                    }
                    getSleepData(today);
                    if(mSwipeRefresh != null){
                        // Rescheduling happens only after the sleep request, so the gap between
                        // runs is 100 ms plus the 300000 ms interval.
                        mSwipeRefresh.postDelayed(refreshTodayDetailData,REFRESH_INTERVAL_TIME);
                    }
                }
            }, 100);
        }
    };

    /**
     * For today's range, requests the bands' last reset times from the SDK, which fill
     * lastResetTimes asynchronously. It then asks the service to fetch fitness data for timeStamp.
     * The data itself comes back through the DATA_UPDATED broadcast.
     */
    private void getFitnessData(final long timeStamp)
    {
        long today = DateUtil.getStartOfToday();
        if (today == startTime) {
            // The start is passed in seconds together with an empty string. A failure is only
            // logged, which leaves lastResetTimes unchanged.
            NabuOpenSDK.getInstance(getActivity()).getLastResetTimeData(getActivity(),startTime/1000, "", new LastResetTimeListener() {
                @Override
                public void onReceiveFailed(String message) {
                    Logger.e("onreceived fail", message);
                }

                @Override
                public void onReceiveData(SyncTimeModel[] data) {
                    lastResetTimes = data;
                }
            });
        }

        // The reset-time request has already been made above, so only the service request is
        // skipped once the fragment is detached.
        if (this.getActivity() == null) {
            return;
        }

        srvConn.bindToService(getActivity(), new Runnable() {
            @Override
            public void run()
            {
                // The request is made only after bindToService has the service connected, which is
                // why it sits in the callback.
                srvConn.getService().getFitnessData(timeStamp, false);
            }
        });
    }

    /**
     * Asks the service for the list of connected bands, through the same bind-then-call pattern.
     * It is used only by pull-to-refresh.
     */
    private void getConnectBand()
    {
        if (this.getActivity() == null) {
            return;
        }

        srvConn.bindToService(getActivity(), new Runnable() {
            @Override
            public void run() {
                srvConn.getService().getConnectedBandList();
            }
        });
    }

    /**
     * Sleep counterpart of getFitnessData's service request, with no reset-time lookup. Callers
     * run it 100 ms after the fitness request.
     */
    private void getSleepData(final long timeStamp)
    {
        if (this.getActivity() == null) {
            return;
        }

        srvConn.bindToService(getActivity(), new Runnable() {
            @Override
            public void run()
            {
                srvConn.getService().getSleepData(timeStamp, false);
            }
        });
    }
}
