/*
 * Entry screen that binds to the app service, registers itself as a client and asks the service to
 * start the band SDK, passing its own lifecycle callbacks on to the SDK. After a successful auth
 * result it waits 100 ms, then opens setup with the profile on first launch and the main screen
 * otherwise. A failed auth check shows a retry or cancel dialog once fragments have resumed. On
 * creation it also drops each band's live data cache saved before today.
 */
package com.tallavik.android.fitness;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.daltanor.android.nabuopensdk.NabuOpenSDK;
import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.UserProfile;
import com.tallavik.android.fitness.service.AppServiceConnection;
import com.tallavik.android.fitness.service.AppServiceClient;
import com.tallavik.android.fitness.utils.DateUtil;
import com.tallavik.android.fitness.utils.SessionStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

public class ActivitySplash extends MyActivity implements AppServiceClient {

    /**
     * Stops this activity from registering with the service twice when initNabu runs again after
     * Retry; cleared in onDestroy.
     */
    boolean mRegistered;

    /**
     * Carries the delayed launch and the error-dialog retries; onPause removes all its callbacks,
     * so a pending launch or retry is dropped when the screen pauses.
     */
    MyHandler handler = new MyHandler(this);

    static class MyHandler extends Handler {
        private final WeakReference<ActivitySplash> mActivity;

        MyHandler(ActivitySplash activity) {
            mActivity = new WeakReference<>(activity);
        }
    }

    AppServiceConnection srvConn;
    /**
     * Set in onPause so the next onResume asks the service to check token expiry; the first
     * onResume after onCreate skips the check.
     */
    boolean isAppPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        SessionStore.resetSavedTimeRange(this);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_splash);

        srvConn = new AppServiceConnection();
        mRegistered = false;
        initNabu();

        NabuOpenSDK.getInstance(this).onCreate(this);

        // clear the live data cache saved before today
        long lastSaveTime = SessionStore.getLiveDataCacheTime(this);
        // A cache saved, for example, yesterday evening has a time earlier than the start of
        // today, so each stored band's cache is removed; a null band list skips the loop.
        if (lastSaveTime < DateUtil.getStartOfToday()) {
            NabuBand[] bands = SessionStore.readNabuBand(this);
            if (bands != null) {
                for  (NabuBand b : bands) {
                    SessionStore.removeLiveDataCache(this, b.bandId);
                }
            }
        }
    }

    /**
     * Copies the app database file from the data directory to external storage as
     * fitnessbackup.db, only when external storage is writable and the file exists; any failure is
     * printed.
     */
    private void exportdb() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "//data//com.tallavik.android.fitness//databases//fitness.db";
                String backupDBPath = "fitnessbackup.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        NabuOpenSDK.getInstance(this).onResume(this);

        if (isAppPaused) {
            isAppPaused = false;
            srvConn.getService().checkTokenExpiry();
        }

    }

    private void initNabu() {
        // Runs from onCreate and again from the dialog's button 0; registration happens at most
        // once while mRegistered holds, but initiateNabu is requested on every call.
        srvConn.bindToService(this, new Runnable() {
            @Override
            public void run() {

                if (!mRegistered) {
                    srvConn.getService().registerClient(ActivitySplash.this);
                    mRegistered = true;
                }

                srvConn.getService().initiateNabu();

            }
        });
    }

    private void doAppropriateAction(final UserProfile profile) {

        // The first-launch flag is read when the runnable fires, 100 ms later, not when the auth
        // result arrives.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (SessionStore.isFirstLaunch(getApplicationContext())) {
                    ActivitySplash.this.launchSetup(profile);
                } else {
                    ActivitySplash.this.launchDashBoard();
                }
            }

        }, 100);

    }

    @Override
    public void onPause() {
        super.onPause();

        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        NabuOpenSDK.getInstance(this).onPause(this);
        isAppPaused = true;
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRegistered = false;

        // Deregisters only while the service is still connected, then unbinds.
        if (srvConn.getService() != null)
            srvConn.getService().deRegisterClient(this);
        srvConn.unbind(this);

        NabuOpenSDK.getInstance(this).onDestroy(this);
    }
    private void launchDashBoard() {
        // Finishing first takes the splash off the back stack; zero transition animations make the
        // switch immediate.
        finish();
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        overridePendingTransition(0, 0);
    }
    private void launchSetup(UserProfile profile) {
        finish();
        Gson gson = new Gson();
        // The profile travels as Gson JSON under ActivitySetup.PROFILE_OBJ_EXTRA, which
        // ActivitySetup parses back into a UserProfile.
        Intent i = new Intent(this, ActivitySetup.class).putExtra(ActivitySetup.PROFILE_OBJ_EXTRA, gson.toJson(profile));
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onAuthResult(boolean result, UserProfile profile) {
        // A false result does nothing here; failures reach the user through onAuthCheckResult.
        if (result) {
            doAppropriateAction(profile);
        }
    }

    @Override
    public void onFitnessOverviewDataResult(boolean result, long localTimeStamp) {
    }
    @Override
    public void onFitnessDetailsDataResult(boolean result, long localTimeStamp) {
    }
    @Override
    public void onSleepHistoryResult(boolean result, long localTimeStamp) {
    }
    @Override
    public void onSleepTrackerResult(boolean result, long localTimeStamp) {
    }

    @Override
    public void onAuthCheckResult(boolean result, String message) {
        if (!result) showErrorMessage();
    }

    @Override
    protected void onLeftButtonClicked() {
    }

    private void showErrorMessage() {
        // The dialog is shown only once fragments have resumed; until then it checks again every
        // 500 ms, and onPause clears that pending retry.
        if (activityState == ActivityState.ON_RESUME_FRAG) {
            this.showAlertMessage(getString(R.string.error), getString(R.string.unable_to_connect_to_sdk), getString(R.string.retry), getString(R.string.cancel));
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showErrorMessage();
                }
            }, 500);
        }
    }

    @Override
    public void buttonClicked(int button) {
        // 0 runs initNabu again; 1 finishes the activity and kills the process.
        switch(button) {
            case 0:
                initNabu();
                break;
            case 1:
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
        }
    }

    @Override
    public void onBandListResult(boolean result, NabuBand[] bands) {

    }
}
