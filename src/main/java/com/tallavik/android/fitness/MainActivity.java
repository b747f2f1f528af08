/*
 * Runs the main screen: a navigation drawer swaps dashboard, goals and about fragments, and an
 * options menu shown only on the dashboard picks the time range. Each range choice is saved to
 * SessionStore and then announced as a local broadcast. Data requests go through
 * AppServiceConnection, whose bindToService takes a Runnable that calls the service. The service
 * answers through the AppServiceClient callbacks, which hide the progress dialog and rebroadcast a
 * data-updated intent. MyHandler runs a repeating five-minute refresh of the saved day and delays
 * showing or hiding the progress dialog. Live band readings from NabuOpenSDK are cached and
 * rebroadcast, and the activity passes its lifecycle calls to that SDK.
 */
package com.tallavik.android.fitness;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.daltanor.android.nabuopensdk.NabuOpenSDK;
import com.daltanor.android.nabuopensdk.interfaces.LiveDataListener;
import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.daltanor.android.nabuopensdk.models.NabuGoal;
import com.daltanor.android.nabuopensdk.models.UserProfile;
import com.tallavik.android.fitness.fragments.FragmentAbout;
import com.tallavik.android.fitness.fragments.FragmentDashboard;
import com.tallavik.android.fitness.fragments.FragmentGoals;
import com.tallavik.android.fitness.fragments.Sidebar;
import com.tallavik.android.fitness.service.AppServiceConnection;
import com.tallavik.android.fitness.service.AppServiceClient;
import com.tallavik.android.fitness.utils.DateUtil;
import com.tallavik.android.fitness.utils.Logger;
import com.tallavik.android.fitness.utils.RazerAlarmManager;
import com.tallavik.android.fitness.utils.SessionStore;
import com.tallavik.android.fitness.utils.Utility;
import com.tallavik.android.fitness.view.DayOfMonthDrawable;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the drawer callback, the service client callbacks and the goals listener, so the
 * sidebar, the bound service and the goals fragment all call back into this activity.
 */
@SuppressWarnings("ResourceAsColor")
public class MainActivity extends MyActivity
        implements Sidebar.NavigationDrawerCallbacks, AppServiceClient, FragmentGoals.FragmentGoalsListener {

    /**
     * Drawer positions handled by onNavigationDrawerItemSelected. currentFragmentIndex holds one
     * of them, and only DASHBOARD_INDEX inflates the options menu.
     */
    public static final int DASHBOARD_INDEX = 0;
    public static final int GOALS_INDEX = 1;
    public static final int ABOUT_INDEX = 2;
    /**
     * Bundle key under which the dashboard's orientation state is saved in onSaveInstanceState and
     * read back into dashboardFragExtra in onCreate.
     */
    public static final String DASHBOARD_CURRENT_FRAGMENT_EXTRA = "dashboard_fragment_extra";
    /**
     * RANGE_CHANGE_ACTION carries no extras; every caller saves the range to SessionStore before
     * this broadcast is sent.
     */
    public static final String RANGE_CHANGE_ACTION = "fitness_range_change";
    public static final String DEVICE_CHANGE_ACTION = "device_change";
    public static final String DASHBOARD_CURRENT_FRAGMENT = "dashboard_fragment";
    /**
     * Sent by notifyDataUpdate with the result's timestamp under START_TIME.
     */
    public static final String DATA_UPDATED_ACTION = "fitness_data_updated";
    public static final String START_TIME = "START_TIME";
    /**
     * Each LIVE_DATA_ACTION intent carries BAND_ID, STEPS, DISTANCE and CALORIES. A receiver must
     * read them with these same constant values.
     */
    public static final String LIVE_DATA_ACTION = "live_data_action";
    public static final String BAND_ID = "BAND_ID";
    public static final String STEPS = "STEPS";
    public static final String DISTANCE = "DASTANCE";
    public static final String CALORIES = "CALORIES";
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000, the delay before the next daily
     * refresh.
     */
    private static final int REFRESH_INTERVAL = 5 * 60 * 1000;
    /**
     * Message codes read by MyHandler.handleMessage. LOAD_SLEEP leads to getSleepHistory.
     */
    private static final int REFRESH_DAILY_DATA_MSG = 100;
    private static final int SHOW_PROGRESS_MSG = 101;
    private static final int HIDE_PROGRESS_MSG = 102;
    private static final int LOAD_SLEEP = 106;
    /**
     * Action that buttonClicked runs when the positive button of the next alert is pressed. It is
     * set just before an alert is shown.
     */
    private Runnable pendingRunnable;
    View prevView;
    private CharSequence mTitle;
    private Sidebar sidebar;
    private FragmentDashboard fragDashBoard;
    /**
     * Drawer position last chosen. onCreateOptionsMenu and onBackPressed branch on it.
     */
    private int currentFragmentIndex;
    /**
     * Id of the range menu item drawn in green. onCreate sets it to action_Day.
     */
    private int selectedMenuItemId = 0;
    /**
     * Orientation state handed to a new dashboard. It is restored in onCreate and reset to 0 by
     * onLeftButtonClicked.
     */
    private int dashboardFragExtra = 0;
    AppServiceConnection srvConn;
    /**
     * Whether this activity is registered with the service. The bind runnables register only while
     * it is false, and onStop clears it.
     */
    boolean mRegistered;
    /**
     * Created lazily by MyHandler on the first show message.
     */
    private ProgressDialog mProgressDialog;
    private volatile int dataLoadCount = 0;
    /**
     * MyHandler holds the activity only through a weak reference, so delayed messages still queued
     * do not keep a finished activity alive.
     */
    MyHandler handler = new MyHandler(this);
    /**
     * Bands passed to onBandSelected. onResume enables and onPause disables live data for each
     * one, and onResume refreshes history only when this array is non-empty.
     */
    NabuBand[] selectedBands;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the dashboard adds menu items here. On goals and about this switch adds nothing.
        switch (currentFragmentIndex) {
            case MainActivity.DASHBOARD_INDEX:
                getMenuInflater().inflate(R.menu.main, menu);
                int i = 0;
                boolean updated = false;
                // Looks for the item whose id matches selectedMenuItemId and recolours its title.
                for (i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (selectedMenuItemId == item.getItemId()) {
                        // The last two menu entries are never highlighted. Only an item among the
                        // first size - 2 whose id equals selectedMenuItemId gets the green
                        // title.
                        if (i < (menu.size() - 2)) {
                            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
                            spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mat_green)), 0, spanString.length(), 0);
                            item.setTitle(spanString);
                            updated = true;
                        }
                    }
                }

                // When nothing was coloured, the first item is coloured instead. This happens when
                // selectedMenuItemId is one of the last two entries or matches no item. The test i
                // > size - 2 holds only for the last index. With 7 items, i runs over 5 and 6 and
                // only i = 6 recolours item 0, so this happens once.
                if (!updated) {
                    for (i = (menu.size() - 2); i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (i > (menu.size() - 2)) {
                            item = menu.getItem(0);
                            SpannableString spanString = new SpannableString(menu.getItem(0).getTitle().toString());
                            spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mat_green)), 0, spanString.length(), 0);
                            item.setTitle(spanString);
                        }
                    }

                }
                // The Today icon is a layer list. Its day layer is replaced with the current date
                // each time the menu is rebuilt.
                MenuItem menuItem = menu.findItem(R.id.action_Today);
                LayerDrawable icon = (LayerDrawable) menuItem.getIcon();
                setTodayIcon(icon);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long startTime;
        long endTime;
        int rangeType = 0;
        // Each range case asks DateUtil for start and end times using a type code, saves the type
        // and both times, and then broadcasts the change. Today and Day use type 1, Week 2,
        // OneMonth 3, ThreeMonth 4 and Year 5.
        switch (item.getItemId()) {

            // Today and Day store the same range and differ only in which item is highlighted.
            // Neither cancels the queued refresh.
            case R.id.action_Today:
                startTime = DateUtil.getStartTime(1, (new Date()).getTime());
                endTime = DateUtil.getEndTime(1, (new Date()).getTime());
                rangeType = 1;
                SessionStore.saveCurrentTimeRangePref(this, rangeType, startTime, endTime);
                onRangeChange(startTime, endTime);
                selectedMenuItemId = item.getItemId();
                break;
            case R.id.action_Day:

                startTime = DateUtil.getStartTime(1, (new Date()).getTime());
                endTime = DateUtil.getEndTime(1, (new Date()).getTime());
                rangeType = 1;
                SessionStore.saveCurrentTimeRangePref(this, rangeType, startTime, endTime);
                onRangeChange(startTime, endTime);
                selectedMenuItemId = item.getItemId();
                break;
            case R.id.action_Week:
                rangeType = 2;
                startTime = DateUtil.getStartTime(2, (new Date()).getTime());
                endTime = DateUtil.getEndTime(2, (new Date()).getTime());
                SessionStore.saveCurrentTimeRangePref(this, rangeType, startTime, endTime);
                onRangeChange(startTime, endTime);
                // Only the single-day ranges keep the five-minute refresh. The longer ranges
                // remove any refresh already queued.
                handler.removeMessages(REFRESH_DAILY_DATA_MSG);
                selectedMenuItemId = item.getItemId();
                break;
            case R.id.action_OneMonth:
                rangeType = 3;
                startTime = DateUtil.getStartTime(3, (new Date()).getTime());
                endTime = DateUtil.getEndTime(3, (new Date()).getTime());
                SessionStore.saveCurrentTimeRangePref(this, rangeType, startTime, endTime);
                onRangeChange(startTime, endTime);
                handler.removeMessages(REFRESH_DAILY_DATA_MSG);
                selectedMenuItemId = item.getItemId();
                break;
            case R.id.action_ThreeMonth:
                rangeType = 4;
                startTime = DateUtil.getStartTime(4, (new Date()).getTime());
                endTime = DateUtil.getEndTime(4, (new Date()).getTime());
                SessionStore.saveCurrentTimeRangePref(this, rangeType, startTime, endTime);
                onRangeChange(startTime, endTime);
                handler.removeMessages(REFRESH_DAILY_DATA_MSG);
                selectedMenuItemId = item.getItemId();
                break;
            case R.id.action_Year:
                rangeType = 5;
                startTime = DateUtil.getStartTime(5, (new Date()).getTime());
                endTime = DateUtil.getEndTime(5, (new Date()).getTime());
                SessionStore.saveCurrentTimeRangePref(this, rangeType, startTime, endTime);
                onRangeChange(startTime, endTime);
                handler.removeMessages(REFRESH_DAILY_DATA_MSG);
                selectedMenuItemId = item.getItemId();

                break;


            // This case only opens the calendar. The range is saved later, in the calendar's
            // onSelectDate.
            case R.id.action_ChooseDate:
                showCalendar();
                selectedMenuItemId = item.getItemId();
                break;
        }

        // This re-runs onCreateOptionsMenu so the green highlight follows the new
        // selectedMenuItemId.
        invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the DayOfMonthDrawable already in the layer when there is one, otherwise creates a
     * new one. It sets the day of month with no leading zero, for example "7" rather than "07".
     */
    public void setTodayIcon(LayerDrawable icon) {
        final DayOfMonthDrawable today;
        Drawable currentDrawable = icon.findDrawableByLayerId(R.id.today_icon_day);
        if (currentDrawable != null && currentDrawable instanceof DayOfMonthDrawable) {
            today = (DayOfMonthDrawable) currentDrawable;
        } else {
            today = new DayOfMonthDrawable(this);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("d");
        String day = sdf.format(new Date());
        today.setDayOfMonth(day);
        // mutate gives this drawable its own state, so swapping the layer does not change other
        // drawables loaded from the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.today_icon_day, today);
    }

    /**
     * Opens a date-picker dialog that runs from the day after the dashboard's earliest available
     * date up to today. Picking a day saves it as a type 1 range, broadcasts the change and closes
     * the dialog.
     */
    private void showCalendar() {
        final CaldroidFragment dialogCaldroidFragment = new CaldroidFragment();
        CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                long startTime = DateUtil.getStartTime(1, date.getTime());
                long endTime = DateUtil.getEndTime(1, date.getTime());
                SessionStore.saveCurrentTimeRangePref(MainActivity.this, 1, startTime, endTime);

                onRangeChange(startTime, endTime);
                dialogCaldroidFragment.dismiss();
            }
        };

        dialogCaldroidFragment.setCaldroidListener(listener);

        // Caldroid options: no month navigation arrows and square day cells.
        Bundle bundle = new Bundle();
        bundle.putBoolean("showNavigationArrows", false);
        bundle.putBoolean("squareTextViewCell", true);
        dialogCaldroidFragment.setMaxDate(new Date());
        dialogCaldroidFragment.setArguments(bundle);

        // Finds the dashboard by its class-name tag, the same tag that
        // onNavigationDrawerItemSelected uses when it adds the fragment.
        fragDashBoard = (FragmentDashboard) getFragmentManager().findFragmentByTag(FragmentDashboard.class.getName());


        try {
            // The dashboard's shown dates are preselected only for a single-day range. If reading
            // them throws, the exception is printed and the dialog still opens.
            if (SessionStore.getCurrentTimeRangePref(this) == 1) {

                Date startDate = new Date(fragDashBoard.getCurrentShowingStartTime());
                Date endDate = new Date(fragDashBoard.getCurrentShowingEndTime());
                dialogCaldroidFragment.setSelectedDates(startDate, endDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Adds one day (86400000 ms), so the first date that can be picked is the day after the
        // earliest available one.
        dialogCaldroidFragment.setMinDate(new Date(fragDashBoard.getEarliestAvailableDate() + (24 * 60 * 60 * 1000)));
        dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. If no resource id is found it
     * returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saves a null selected band on every create, so each new activity starts with no band
        // chosen.
        SessionStore.saveSelectedBand(this, null);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setElevation(0);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        DrawerLayout drawerDecor = (DrawerLayout) inflater.inflate(R.layout.decor, null);

        // Move the window content into the drawer layout's container
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        View child = decorView.getChildAt(0);
        decorView.removeView(child);
        FrameLayout container = (FrameLayout) drawerDecor.findViewById(R.id.container);

        container.addView(child);
        // The drawer is added only after the old child has been detached, so the window's previous
        // content now sits inside the drawer's container.
        decorView.addView(drawerDecor);
        // Day is the range highlighted at start.
        selectedMenuItemId = R.id.action_Day;
        sidebar = (Sidebar) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        // The sidebar attaches itself to the drawer layout that now wraps the content.
        sidebar.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        srvConn = new AppServiceConnection();
        if (savedInstanceState != null) {
            dashboardFragExtra = savedInstanceState.getInt(DASHBOARD_CURRENT_FRAGMENT_EXTRA);
        }

        // Sets a daily alarm for the end of today each time the activity is created.
        RazerAlarmManager alarmManager = new RazerAlarmManager();
        alarmManager.setDailyAlarm(this, DateUtil.getEndOfToday());

        // The SDK receives onCreate, onResume, onPause and onDestroy from this activity's matching
        // lifecycle methods.
        NabuOpenSDK.getInstance(this).onCreate(this);

    }

    /**
     * Removing the message first keeps only one refresh pending. Repeated calls restart the
     * five-minute countdown instead of queuing more messages.
     */
    public void setRefreshInterval() {
        handler.removeMessages(REFRESH_DAILY_DATA_MSG);
        handler.sendEmptyMessageDelayed(REFRESH_DAILY_DATA_MSG, REFRESH_INTERVAL);
    }

    @Override
    protected void onStop() {
        // Deregisters only when a service instance is present. It then clears mRegistered so the
        // next bind runnable registers again, and unbinds.
        if (srvConn.getService() != null)
            srvConn.getService().deRegisterClient(this);
        mRegistered = false;
        srvConn.unbind(this);
        super.onStop();
    }

    public AppServiceConnection getServiceConn() {
        return srvConn;
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkTokenExpiry runs first, and its runnable also registers this activity with the
        // service.
        checkTokenExpiry();
        NabuOpenSDK.getInstance(this).onResume(this);
        int selectedType = SessionStore.getCurrentTimeRangePref(this);
        // A saved single-day range is moved to today, so coming back on a later date shows the new
        // day.
        if (selectedType == 1) {
            long startTime = DateUtil.getStartTime(1, (new Date()).getTime());
            long endTime = DateUtil.getEndTime(1, (new Date()).getTime());
            SessionStore.saveCurrentTimeRangePref(this, selectedType, startTime, endTime);

            onRangeChange(startTime, endTime);
        }
        // Live data, the history reload and the refresh timer start only after bands have been
        // selected. With none selected, no refresh is queued.
        if (selectedBands != null && selectedBands.length >= 1) {
            for (NabuBand b : selectedBands) {

                // Each reading is cached in SessionStore and then broadcast. A connection status
                // of 2 is logged as connected and any other value as disconnected.
                NabuOpenSDK.getInstance(this).enableFitness(this, b, new LiveDataListener() {
                    @Override
                    public void onLiveDataReceived(NabuFitness nabuFitness) {
                        Intent i = new Intent().setAction(LIVE_DATA_ACTION);
                        i.putExtra(BAND_ID, nabuFitness.bandId);
                        i.putExtra(STEPS, nabuFitness.fitness.steps);
                        i.putExtra(CALORIES, nabuFitness.fitness.calories);
                        i.putExtra(DISTANCE, nabuFitness.fitness.distanceWalked);
                        SessionStore.saveLiveDataCache(MainActivity.this, nabuFitness);
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
                    }

                    @Override
                    public void onConnectionStateChanged(NabuBand b, int status) {
                        Log.e("Connection State", status == 2 ? "Connected" : "Disconnected");
                    }

                    @Override
                    public void onError(String s) {

                    }
                });

            }
            String lastTimezone = SessionStore.getLastTimezone(this);
            String currentTimezone = DateUtil.getTimeZoneOffset();
            // Full history is reloaded when no timezone has been stored. It is also reloaded when
            // no update is running and either the current offset differs from the stored one or an
            // update is flagged as needed.
            if (!TextUtils.isEmpty(lastTimezone)) {

                if (!SessionStore.isUpdating(this) && (!lastTimezone.equals(currentTimezone) || SessionStore.getNeedUpdate(this))) {
                    // The need-update flag is saved before binding. The updating flag is saved
                    // inside the runnable, just before the history requests.
                    SessionStore.setNeedUpdate(this, true);
                    srvConn.bindToService(this, new Runnable() {
                        @Override
                        public void run() {
                            SessionStore.setUpdating(MainActivity.this, true);
                            Logger.e("Getting Fitness History From Start");
                            srvConn.getService().getFitnessHistoryFromStart();
                            srvConn.getService().getSleepHistoryFromStart();
                        }
                    });
                }
            } else {
                // With no stored timezone, the reload does not check whether an update is already
                // running.
                srvConn.bindToService(this, new Runnable() {
                    @Override
                    public void run() {
                        SessionStore.setUpdating(MainActivity.this, true);
                        Logger.e("Getting Fitness History From Start");
                        srvConn.getService().getFitnessHistoryFromStart();
                        srvConn.getService().getSleepHistoryFromStart();
                    }
                });
            }

            // Starts the five-minute refresh countdown.
            setRefreshInterval();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        NabuOpenSDK.getInstance(this).onPause(this);
        // A delay of 0 cancels any pending show and hides the dialog as soon as the message is
        // handled.
        hideProgress(0);
        // Disables live data for every band that onResume enabled.
        if (selectedBands != null && selectedBands.length >= 1) {
            for (NabuBand b : selectedBands) {
                NabuOpenSDK.getInstance(this).disableFitness(this, b, new LiveDataListener() {
                    @Override
                    public void onLiveDataReceived(NabuFitness nabuFitness) {
                        Intent i = new Intent().setAction(LIVE_DATA_ACTION);
                        i.putExtra(BAND_ID, nabuFitness.bandId);
                        i.putExtra(STEPS, nabuFitness.fitness.steps);
                        i.putExtra(CALORIES, nabuFitness.fitness.calories);
                        i.putExtra(DISTANCE, nabuFitness.fitness.distanceWalked);
                        SessionStore.saveLiveDataCache(MainActivity.this, nabuFitness);
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
                    }

                    @Override
                    public void onConnectionStateChanged(NabuBand b, int status) {
                        Log.e("Connection State", status == 2 ? "Connected" : "Disconnected");
                    }

                    @Override
                    public void onError(String s) {

                    }
                });
            }
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a dashboard that has been looked up or created can save state. On other screens
        // fragDashBoard is null and nothing is saved.
        if (fragDashBoard != null) {
            outState.putInt(DASHBOARD_CURRENT_FRAGMENT_EXTRA, fragDashBoard.getFragmentExtraForOrientation());
        }
    }

    /**
     * Binds to the service, registers this activity once, and then asks the service to check the
     * token.
     */
    private void checkTokenExpiry() {
        srvConn.bindToService(MainActivity.this, new Runnable() {
            @Override
            public void run() {
                // Registration happens at most once until onStop clears mRegistered. The same
                // guard is used in the other bind runnables.
                if (!mRegistered) {
                    srvConn.getService().registerClient(MainActivity.this);
                    mRegistered = true;
                }
                srvConn.getService().checkTokenExpiry();
            }
        });
    }

    /**
     * Shows progress and then requests sleep history. It runs when MyHandler receives LOAD_SLEEP.
     */
    private void getSleepHistory() {
        showProgress();
        srvConn.bindToService(MainActivity.this, new Runnable() {
            @Override
            public void run() {
                if (!mRegistered) {
                    srvConn.getService().registerClient(MainActivity.this);
                    mRegistered = true;
                }
                srvConn.getService().getSleepHistory();
            }
        });
    }

    /**
     * Fetches the saved day's details again; a successful result re-arms the refresh.
     */
    private void refreshDailyData() {
        srvConn.bindToService(MainActivity.this, new Runnable() {
            @Override
            public void run() {
                if (!mRegistered) {
                    srvConn.getService().registerClient(MainActivity.this);
                    mRegistered = true;
                }
                // Uses the start time saved in SessionStore rather than the current date, so the
                // refresh follows whichever day is stored.
                srvConn.getService().getFitnessData(SessionStore.getSavedStartTime(MainActivity.this), false);
            }
        });
    }

    /**
     * Resolves the platform's own content id, the window's content container that the fragment
     * transactions replace.
     */
    private int getContentIdResource() {
        return getResources().getIdentifier("content", "id", "android");
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Cleared first so that the goals and about screens leave it null. showProgress then shows
        // nothing there.
        fragDashBoard = null;
        FragmentManager fragmentManager = getFragmentManager();
        currentFragmentIndex = position;
        switch (position) {
            case DASHBOARD_INDEX:
                // A new dashboard is built every time, but it is committed only when none is
                // visible. A visible dashboard is kept and reused, so its state survives.
                fragDashBoard = FragmentDashboard.newInstance(position, dashboardFragExtra);
                Fragment f = fragmentManager.findFragmentByTag(FragmentDashboard.class.getName());
                if (f == null || !f.isVisible()) {
                    fragmentManager.beginTransaction()
                            .replace(getContentIdResource(), fragDashBoard, FragmentDashboard.class.getName())
                            .commit();
                } else {
                    fragDashBoard = (FragmentDashboard) f;
                }
                // The title is the selected band's name, or else the name of the only stored band,
                // or else the "all" string. For example, two stored bands and none selected gives
                // "all".
                NabuBand b = SessionStore.getSelectedBand(this);
                if (b != null) {
                    mTitle = b.name;
                } else if (SessionStore.readNabuBand(this).length == 1) {
                    mTitle = SessionStore.readNabuBand(this)[0].name;
                } else
                    mTitle = getString(R.string.all);
                break;
            case GOALS_INDEX:
                fragmentManager.beginTransaction()
                        .replace(getContentIdResource(), FragmentGoals.newInstance(position), FragmentGoals.class.getName())
                        .commit();
                mTitle = getString(R.string.goals);
                break;
            case ABOUT_INDEX:
                fragmentManager.beginTransaction()
                        .replace(getContentIdResource(), FragmentAbout.newInstance(position), FragmentAbout.class.getName())
                        .commit();
                mTitle = getString(R.string.about);
                break;
        }
        // invalidateOptionsMenu rebuilds the menu for the new screen, so only the dashboard shows
        // the range items.
        getSupportActionBar().setTitle(mTitle);
        invalidateOptionsMenu();
    }


    @Override
    public void onDestroy() {
        // Removes any queued refresh so it cannot run after the activity is destroyed.
        handler.removeMessages(REFRESH_DAILY_DATA_MSG);
        NabuOpenSDK.getInstance(this).onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onLeftButtonClicked() {
        hideKeyboard();
        dashboardFragExtra = 0;
    }

    /**
     * Handles the delayed messages. Every message is ignored once the activity has been collected
     * or is in the stop or destroy state.
     */
    static class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        MyHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity == null || activity.activityState == ActivityState.ON_STOP || activity.activityState == ActivityState.ON_DESTROY)
                return;
            switch (msg.what) {
                case REFRESH_DAILY_DATA_MSG:
                    activity.refreshDailyData();
                    break;
                case SHOW_PROGRESS_MSG:
                    // The dialog is created on first use and reused for each later show.
                    if (activity.mProgressDialog == null) {
                        activity.mProgressDialog = new ProgressDialog(activity);
                    }
                    activity.mProgressDialog.show();
                    break;
                case HIDE_PROGRESS_MSG:
                    if (activity.mProgressDialog != null) {
                        activity.mProgressDialog.dismiss();
                    }
                    break;
                case LOAD_SLEEP:
                    activity.getSleepHistory();
                    break;
            }
        }
    }

    /**
     * Broadcasts only the action. Every caller saves the start and end to SessionStore before
     * calling this.
     */
    public void onRangeChange(long startTime, long endTime) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction(RANGE_CHANGE_ACTION));
    }

    /**
     * Asks for the dialog to close after 500 ms, then broadcasts the timestamp given by the
     * service result.
     */
    private void notifyDataUpdate(long localTimeStamp) {
        hideProgress(500);
        Intent i = new Intent().setAction(DATA_UPDATED_ACTION);
        i.putExtra(START_TIME, localTimeStamp);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onAuthResult(boolean result, UserProfile userProfile) {
        if (!result) {
            finish();
            startActivity(new Intent(MainActivity.this, ActivitySplash.class));
        }
    }


    @Override
    public void onBandListResult(boolean result, NabuBand[] nabuBands) {

    }

    @Override
    public void onFitnessOverviewDataResult(boolean result, long localTimeStamp) {
        notifyDataUpdate(localTimeStamp);
    }

    @Override
    public void onFitnessDetailsDataResult(boolean result, long localTimeStamp) {
        notifyDataUpdate(localTimeStamp);
        // Only a successful details result queues the next refresh. After a failure the periodic
        // refresh stops until something else queues it.
        if (result) {
            handler.removeMessages(REFRESH_DAILY_DATA_MSG);
            handler.sendEmptyMessageDelayed(REFRESH_DAILY_DATA_MSG, REFRESH_INTERVAL);
        }
    }

    @Override
    public void onSleepHistoryResult(boolean result, long localTimeStamp) {
        notifyDataUpdate(localTimeStamp);
    }

    @Override
    public void onSleepTrackerResult(boolean result, long localTimeStamp) {
        notifyDataUpdate(localTimeStamp);
        if (!result) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {


                }
            };
            showErrorMessage(getString(R.string.unable_to_get_sleep_data));
        }
    }

    @Override
    public void onAuthCheckResult(boolean result, String message) {
        if (!result) {
            //Unauthorized
            srvConn.bindToService(MainActivity.this, new Runnable() {
                @Override
                public void run() {
                    srvConn.getService().deInitNabuSDK();
                }
            });
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                    startActivity(new Intent(MainActivity.this, ActivitySplash.class));
                    overridePendingTransition(0, 0);
                }
            };
            showAlertMessage(getString(R.string.invalid_token), getString(R.string.invalid_token_msg), getString(R.string.ok), null);
        }
    }

    /**
     * getCurrentFocus can be null when no view has focus. The catch prints the resulting
     * exception, so the keyboard is then left as it was.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows nothing unless the dashboard reference is set. It cancels a pending hide and shows
     * after 100 ms, so a hide sent within that time cancels the show.
     */
    private void showProgress() {
        if (fragDashBoard != null) {
            handler.removeMessages(HIDE_PROGRESS_MSG);
            handler.sendEmptyMessageDelayed(SHOW_PROGRESS_MSG, 100);
        }
    }

    /**
     * Cancelling the pending show first means a load that finishes before the show fires never
     * flashes the dialog.
     */
    private void hideProgress(int delayMS) {
        handler.removeMessages(SHOW_PROGRESS_MSG);
        handler.sendEmptyMessageDelayed(HIDE_PROGRESS_MSG, delayMS);
    }

    @Override
    public void onBackPressed() {
        // From goals or about, back returns to the dashboard when bands are stored and updates the
        // drawer's band display. With no bands, or when already on the dashboard, default back
        // handling runs.
        if (currentFragmentIndex != DASHBOARD_INDEX) {
            NabuBand[] bands = SessionStore.readNabuBand(this);
            if (bands.length > 0) {
                onNavigationDrawerItemSelected(DASHBOARD_INDEX);
                sidebar.setSelectedBandUI(SessionStore.getSelectedBand(this));
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showErrorMessage(String errorMessage) {
        // Online, the failure is shown as an alert with retry and cancel. Offline, a toast
        // explains that a network connection is needed.
        if (Utility.isNetworkConnected(this)) {
            super.showAlertMessage(getString(R.string.error), errorMessage, getString(R.string.retry), getString(R.string.cancel));
        } else
            Toast.makeText(this, R.string.a_network_connection_is_required_to_collect_fitness_data, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void buttonClicked(int button) {
        // Button 0 is the positive button and runs the pending action. pendingRunnable is cleared
        // after any button, so it runs at most once.
        switch (button) {
            case 0:
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                }
                break;
            case 1:
                break;
        }
        pendingRunnable = null;
    }

    @Override
    public void onBandSelected(NabuBand... bands) {
        this.selectedBands = bands;
        for (NabuBand b : bands) {
            NabuOpenSDK.getInstance(this).enableFitness(this, b, new LiveDataListener() {
                @Override
                public void onLiveDataReceived(NabuFitness nabuFitness) {
                    Intent i = new Intent().setAction(LIVE_DATA_ACTION);
                    i.putExtra(BAND_ID, nabuFitness.bandId);
                    i.putExtra(STEPS, nabuFitness.fitness.steps);
                    i.putExtra(CALORIES, nabuFitness.fitness.calories);
                    i.putExtra(DISTANCE, nabuFitness.fitness.distanceWalked);
                    SessionStore.saveLiveDataCache(MainActivity.this, nabuFitness);
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
                }

                @Override
                public void onConnectionStateChanged(NabuBand b, int status) {
                    Log.e("Connection State", status == 2 ? "Connected" : "Disconnected");
                }

                @Override
                public void onError(String s) {

                }
            });
        }
    }

    @Override
    public void writeGoalToBand() {
        try {
            NabuGoal nabuGoal = new NabuGoal();
            nabuGoal.steps = SessionStore.getSteps(this);
            nabuGoal.calories = SessionStore.getCalories(this);
            // Kilometres to metres. For example, 5.8 becomes 5800.
            nabuGoal.distance = (int) (SessionStore.getDistance(this) * 1000);
            nabuGoal.sleep = SessionStore.getSleepHour(this) * 60;
            NabuOpenSDK.getInstance(this).writeGoalSettings(this, nabuGoal);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
