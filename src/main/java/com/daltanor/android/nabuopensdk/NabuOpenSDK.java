package com.daltanor.android.nabuopensdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.exception.InvalidTokenException;
import com.daltanor.android.nabuopensdk.exception.NabuException;
import com.daltanor.android.nabuopensdk.exception.ValidationException;
import com.daltanor.android.nabuopensdk.interfaces.BandListListener;
import com.daltanor.android.nabuopensdk.interfaces.CreateUpdateClipboardListener;
import com.daltanor.android.nabuopensdk.interfaces.DeleteClipboardListener;
import com.daltanor.android.nabuopensdk.interfaces.FitnessHistoryListener;
import com.daltanor.android.nabuopensdk.interfaces.FitnessListener;
import com.daltanor.android.nabuopensdk.interfaces.Hi5Listener;
import com.daltanor.android.nabuopensdk.interfaces.LastResetTimeListener;
import com.daltanor.android.nabuopensdk.interfaces.LiveDataListener;
import com.daltanor.android.nabuopensdk.interfaces.NabuAuthListener;
import com.daltanor.android.nabuopensdk.interfaces.PulseListener;
import com.daltanor.android.nabuopensdk.interfaces.ReadClipboardListener;
import com.daltanor.android.nabuopensdk.interfaces.ScopeCheckListener;
import com.daltanor.android.nabuopensdk.interfaces.SendNotificationListener;
import com.daltanor.android.nabuopensdk.interfaces.SleepHistoryListener;
import com.daltanor.android.nabuopensdk.interfaces.SleepTrackerListener;
import com.daltanor.android.nabuopensdk.interfaces.UserIDListener;
import com.daltanor.android.nabuopensdk.interfaces.UserProfileListener;
import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuGoal;
import com.daltanor.android.nabuopensdk.models.NabuNotification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Call onResume and onPause of NabuOpenSDK from your activity so the
 * broadcast receivers of the listeners get registered and unregistered.
 * <p>
 * Use this class to interact with the Nabu utility application
 */
public class NabuOpenSDK {

    private static final String TAG = "NabuOpenSDK";
    private static String NO_NETWORK_AVAILABLE = "NO_NETWORK_AVAILABLE";
    private static NabuOpenSDK instance = null;
    private static final String COM_RAZER_ANDROID_NABUOPENSDK_FITNESS_ENABLE = "com.daltanor.android.nabuopensdk.fitness.enable";
    private static final String COM_RAZER_ANDROID_NABUOPENSDK_FITNESS_DISABLE = "com.daltanor.android.nabuopensdk.fitness.disable";
    private static final String COM_RAZER_ANDROID_NABUOPENSDK_BAND_STATUS = "com.daltanor.android.nabuopensdk.band.status";
    private static final String COM_RAZER_ANDROID_NABUOPENSDK_BAND_LIST = "com.daltanor.android.nabuopensdk.band.list";
    private static final String COM_TALLAVIK_ANDROID_NABUOPENSDK_FITNESS_DATA_BROADCAST = "com.tallavik.android.nabuopensdk.fitness.data.broadcast";
    private static final String COM_TALLAVIK_ANDROID_NABUOPENSDK_SLEEP_DATA_BROADCAST = "com.tallavik.android.nabuopensdk.sleep.data.broadcast";
    private static final String COM_TALLAVIK_ANDROID_NABUOPENSDK_LAST_RESET_TIME_DATA_BROADCAST = "com.tallavik.android.nabuopensdk.last.reset.time.data.broadcast";
    private static final String COM_TALLAVIK_ANDROID_NABU_FITNESS_BROADCAST = "com.tallavik.android.nabu.fitness.broadcast";
    private static final String COM_TALLAVIK_ANDROID_NABU_DEVICE_LIST_BROADCAST = "com.tallavik.android.nabu.devicelist.broadcast";
    private static final String COM_TALLAVIK_ANDROID_NABU_FITNESS_DATA_BROADCAST = "com.tallavik.android.nabu.fitness.data.broadcast";
    private static final String COM_TALLAVIK_ANDROID_NABU_SLEEP_DATA_BROADCAST = "com.tallavik.android.nabu.sleep.data.broadcast";
    private static final String COM_TALLAVIK_ANDROID_NABU_LAST_RESET_TIME_DATA_BROADCAST = "com.tallavik.android.nabu.last.reset.time.broadcast";
    private static final String COM_TALLAVIK_ANDROID_NABU_GOAL_BROADCAST = "com.tallavik.android.nabu.goal.broadcast";

    private static final String ENABLE_FITNESS = "ENABLE_FITNESS";
    private static final String EXTRA_BAND_ID = "EXTRA_BAND_ID";
    private static final String NABU_BAND_ID = "NABU_BAND_ID";
    private static final String EXTRA_NABU_GOAL = "EXTRA_NABU_GOAL";
    private static final String RAND_STRING = "RAND_STRING";
    private static final String NABU_MODEL = "NABU_MODEL";
    private static final String EXTRA_START_TIME = "EXTRA_START_TIME";
    private static final String NABU_UTIL_PACKAGE_NAME = "com.tallavik.android.nabuutility";
    private static final String NABU_X_UTIL_PACKAGE_NAME = "com.tallavik.android.nabuutilitylite";
    protected static final String SCOPE = "SCOPE";
    protected static String applicationID = "";
    protected static String scope = null;
    private static final String REMOTE_SERVICE_ACTION = "com.tallavik.android.nabuutility.services.NabuAuthenticatorService";

    private WeakReference<Context> mContext = null;
    private String sessionToken = "";

    WeakReference<Messenger> messenger = null;
    private ServiceConnection serviceConnection = null;
    protected static final String CLIENT_ID = "clientId";
    private static final String REQUEST_SCOPE = "scope";
    static final int CLIENT_AUTH_REQ = 199;

    protected NabuAuthListener nabuAuthCallback = null;
    protected static final String TYPE = "TYPE";

    protected LiveDataListener liveDataCallback = null;
    protected BandListListener bandListCallback = null;

    LiveDataReceiver mLiveDataReceiver = new LiveDataReceiver(this);
    ConnectionStateReceiver mBandStatusReceiver = new ConnectionStateReceiver(this);
    BandListReceiver mBandListReceiver = new BandListReceiver(this);

    FitnessReceiver mFitnessDataReceiver = new FitnessReceiver(this);
    SleepTrackerReceiver mSleepDataReceiver = new SleepTrackerReceiver(this);
    LastResetTimeReceiver mLastResetTimeDataReceiver = new LastResetTimeReceiver(this);


    boolean mBound = false;

    /**
     * Get instance of NabuOpenSDK to be used for functionality
     *
     * @param context your activity context
     * @return instance of NabuOpenSDK
     */
    public static synchronized NabuOpenSDK getInstance(Context context) {
        if (instance == null) {
            instance = new NabuOpenSDK(context);
        }
        return instance;
    }

    private NabuOpenSDK(Context context) {
        mContext = new WeakReference<>(context);
        RequestQueueHolder.getInstance().initRequestQueue(context);

        // ask both utility apps to start their services

        Intent intent = new Intent();
        intent.setAction("com.tallavik.android.nabuutility.START_SERVICE");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        context.sendBroadcast(intent);

        Intent liteStartIntent = new Intent();
        liteStartIntent.setAction("com.tallavik.android.nabuutilitylite.START_SERVICE");
        liteStartIntent.putExtra("PACKAGE_NAME", context.getPackageName());
        context.sendBroadcast(liteStartIntent);
    }

    /**
     * Call this from your OnPause override method, you will lost communication of the
     * listeners
     *
     * @param context your activity context
     */
    public void onPause(Context context) {
        synchronized (this) {
            if (context != null) {
                try {
                    context.unregisterReceiver(mLiveDataReceiver);
                    context.unregisterReceiver(mBandStatusReceiver);
                    context.unregisterReceiver(mBandListReceiver);
                    context.unregisterReceiver(mFitnessDataReceiver);
                    context.unregisterReceiver(mSleepDataReceiver);
                    context.unregisterReceiver(mLastResetTimeDataReceiver);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "unregister receiver failed");
                }
            }
        }
    }

    void endConnection() {
        mBound = false;
        messenger = null;
    }

    private boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private boolean isPackageInstalled(Context context, String targetPackage) {
        synchronized (this) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Call this from your OnResume override method to register all the listeners broadcast receivers.
     *
     * @param context your activity context
     */
    public void onResume(Context context) {
        synchronized (this) {
            if (context != null) {
                try {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(COM_RAZER_ANDROID_NABUOPENSDK_FITNESS_ENABLE);
                    intentFilter.addAction(COM_RAZER_ANDROID_NABUOPENSDK_FITNESS_DISABLE);
                    context.registerReceiver(mLiveDataReceiver, intentFilter);

                    IntentFilter bandStatusFilter = new IntentFilter(COM_RAZER_ANDROID_NABUOPENSDK_BAND_STATUS);
                    context.registerReceiver(mBandStatusReceiver, bandStatusFilter);

                    IntentFilter bandListFilter = new IntentFilter(COM_RAZER_ANDROID_NABUOPENSDK_BAND_LIST);
                    context.registerReceiver(mBandListReceiver, bandListFilter);


                    IntentFilter fitnessDataFilter = new IntentFilter(COM_TALLAVIK_ANDROID_NABUOPENSDK_FITNESS_DATA_BROADCAST);
                    context.registerReceiver(mFitnessDataReceiver, fitnessDataFilter);

                    IntentFilter sleepTrackerFilter = new IntentFilter(COM_TALLAVIK_ANDROID_NABUOPENSDK_SLEEP_DATA_BROADCAST);
                    context.registerReceiver(mSleepDataReceiver, sleepTrackerFilter);

                    IntentFilter lastResetTimeFilter = new IntentFilter(COM_TALLAVIK_ANDROID_NABUOPENSDK_LAST_RESET_TIME_DATA_BROADCAST);
                    context.registerReceiver(mLastResetTimeDataReceiver, lastResetTimeFilter);

                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "register receiver failed");
                }
            }
        }
    }

    /**
     * Call this from your onCreate method
     *
     * @param context your activity context
     */
    public void onCreate(Context context) {
        synchronized (this) {
            return;
        }
    }

    /**
     * Call this from your onDestroy override method to unbind service connect if connected
     *
     * @param context your activity context
     */
    public void onDestroy(Context context) {
        synchronized (this) {
            if (context != null) {
                nabuAuthCallback = null;
                try {
                    if (mBound) {
                        mContext.get().unbindService(serviceConnection);
                        endConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    endConnection();
                }
            }
        }
    }

    /**
     * Does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    final void startAuthentication(boolean nabuUtilExist, boolean nabuUtilLiteExist) {
        if (nabuUtilLiteExist) {
            startNabuLogin(NABU_X_UTIL_PACKAGE_NAME);
        } else if (nabuUtilExist) {
            startNabuLogin(NABU_UTIL_PACKAGE_NAME);
        }
    }

    private void startNabuLogin(String appPackageName) {
        Intent service = new Intent();
        service.setComponent(new ComponentName(appPackageName, REMOTE_SERVICE_ACTION));
        mContext.get().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    final void startWebLogin(Context context, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(CLIENT_ID, SharedPrefs.getString(context, "CLIENT_ID"));
        intent.putExtra(SCOPE, scope);
        context.startActivity(intent);
    }

    /**
     * Initiate authentication to check for authorization credential
     *
     * @param context       your activity context
     * @param applicationID your company token
     * @param scopes        nabu scopes that you want to access
     * @param callback      callback to function with response
     */
    public void initiate(Context context, String applicationID, String[] scopes,
                         NabuAuthListener callback) {
        synchronized (this) {
            if (callback == null) {
                Log.e(TAG, "Auth callback is null");
            } else if (context == null) {
                callback.onAuthFailed(ErrorMessages.toMessage(new NabuException("INVALID ACTIVITY")));
            } else if (TextUtils.isEmpty(applicationID)) {
                callback.onAuthFailed(ErrorMessages.toMessage(new NabuException("INVALID CLIENT_ID")));
            } else if (scopes == null || scopes.length == 0) {
                callback.onAuthFailed(ErrorMessages.toMessage(new NabuException("INVALID SCOPE")));
            } else {
                nabuAuthCallback = callback;
                Set<String> uniqueScopes = new HashSet<>();
                for (String requestedScope : scopes) {
                    uniqueScopes.add(requestedScope);
                }
                scope = TextUtils.join(" ", uniqueScopes.toArray(new String[uniqueScopes.size()]));

                mContext = new WeakReference<Context>(context);
                NabuOpenSDK.applicationID = applicationID;
                SharedPrefs.putString(context, "CLIENT_ID", applicationID);

                boolean utilityInstalled = isPackageInstalled(context, NABU_UTIL_PACKAGE_NAME);
                boolean utilityLiteInstalled = isPackageInstalled(context, NABU_X_UTIL_PACKAGE_NAME);

                if (utilityLiteInstalled || utilityInstalled) {
                    if (!mBound) {
                        sessionToken = UuidGenerator.generateUuid();
                        final Bundle b = new Bundle();
                        b.putString(CLIENT_ID, applicationID);
                        b.putString(REQUEST_SCOPE, scope);
                        b.putString(RAND_STRING, sessionToken);
                        serviceConnection = new AuthServiceConnection(this, b);

                        if (RefTokenStore.hasRefreshToken(context)) {
                            checkAppAuthorized(context,
                                    new InitiateAuthCheckCallback(this, utilityInstalled, utilityLiteInstalled, callback));
                        } else
                            startAuthentication(utilityInstalled, utilityLiteInstalled);

                    }

                } else {
                    Intent intent = new Intent(context, ActivityWebView.class);
                    if (isCallable(context, intent)) {
                        if (RefTokenStore.hasRefreshToken(context)) {
                            checkAppAuthorized(context, new AuthCheckCallback() {
                                @Override
                                public void onSuccess(boolean authorized) {
                                    if (!authorized) {
                                        startWebLogin(context, intent);
                                    } else {
                                        callback.onAuthSuccess("Authentication Success");
                                    }
                                }

                                @Override
                                public void onFailed(String message) {
                                    startWebLogin(context, intent);
                                }
                            });
                        } else
                            startWebLogin(context, intent);
                    } else {
                        callback
                                .onAuthFailed(ErrorMessages
                                        .toMessage(new NabuException(
                                                "ActivityWebView need to be AndroidMainfest.xml")));
                        Log.e(TAG,
                                "Please add this activity in your application manifest <activity android:name=\"com.daltanor.android.nabuopensdk.ActivityWebView\" />");
                    }
                }
            }
        }
    }

    /**
     * Get the scopes of the cached access token
     *
     * @param context  your activity context
     * @param callback the callback holder to receive the returned result listener
     */
    public void getCurrentScopes(Context context, final ScopeCheckListener callback) {
        AccessToken token = TokenManager.loadToken(context);
        if (!TextUtils.isEmpty(token.scope)) {
            callback.onSuccess(TextUtils.split(token.scope, " "));
        } else {
            callback.onFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        }
    }

    /**
     * Check if your application is authorized
     *
     * @param context  your activity context
     * @param callback the callback holder to receive the returned result listener
     */
    public void checkAppAuthorized(Context context, final AuthCheckCallback callback) {
        if (!AuthChecker.isAuthenticated(context)) {
            callback.onFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else {
            if (RequestHelper.isNetworkConnected(context)) {
                AuthCheckProcessor.checkAuth(context, scope, callback);
            } else {
                callback.onSuccess(true);
            }
        }
    }

    /**
     * Delete current authentication
     */
    protected void deleteTokenCache(Context context) {
        TokenManager.clearToken(context);
    }

    /**
     * Save the received access token and refresh token
     */
    protected void saveTokenCache(Context context, AccessToken accessToken, RefreshToken refreshToken) {
        TokenManager.saveToken(context, accessToken);
        RefTokenStore.saveRefreshToken(context, refreshToken);
    }

    /**
     * Program the band/device goal settings
     *
     * @param context your activity context
     */
    public void writeGoalSettings(Context context, NabuGoal goal) {
        synchronized (this) {
            if (context != null) {
                try {
                    if (mBound) {
                        mContext.get().unbindService(serviceConnection);
                        endConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    endConnection();
                }

                final Bundle b = new Bundle();
                b.putString(CLIENT_ID, applicationID);
                b.putString(REQUEST_SCOPE, scope);
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    b.putString(EXTRA_NABU_GOAL, objectMapper.writeValueAsString(goal));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setAction(COM_TALLAVIK_ANDROID_NABU_GOAL_BROADCAST);
                intent.putExtras(b);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * A method to enable fitness after the device is connected
     *
     * @param context your activity context
     * @param band    nabu band model
     */
    public void enableFitness(Context context, NabuBand band, LiveDataListener callback) {
        synchronized (this) {
            enableDisableFitness(context, band, true, callback);
        }
    }

    /**
     * A method to disable fitness after the device is connected
     *
     * @param context your activity context
     * @param band    nabu band model
     */
    public void disableFitness(Context context, NabuBand band, LiveDataListener callback) {
        synchronized (this) {
            enableDisableFitness(context, band, false, callback);
        }
    }

    /**
     * A method to get all connected band device
     *
     * @param context your activity context
     */
    public void getConnectedBandList(Context context, BandListListener callback) {
        synchronized (this) {
            if (callback == null) {
                Log.e(TAG, "Auth callback is null");
            } else if (context == null) {
                callback.onReceiveFailed(ErrorMessages.toMessage(new NabuException("INVALID ACTIVITY")));
            } else if (TextUtils.isEmpty(applicationID)) {
                callback.onReceiveFailed(ErrorMessages.toMessage(new NabuException("INVALID CLIENT_ID")));
            } else if (TextUtils.isEmpty(scope)) {
                callback.onReceiveFailed(ErrorMessages.toMessage(new NabuException("INVALID SCOPE")));
            } else {
                boolean utilityInstalled = isPackageInstalled(context, NABU_UTIL_PACKAGE_NAME);
                boolean utilityLiteInstalled = isPackageInstalled(context, NABU_X_UTIL_PACKAGE_NAME);
                if (!utilityInstalled && !utilityLiteInstalled) {
                    callback.onReceiveFailed("No Utility App Exist.");
                } else {
                    bandListCallback = callback;

                    try {
                        if (mBound) {
                            mContext.get().unbindService(serviceConnection);
                            endConnection();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        endConnection();
                    }

                    if (bandList == null) {
                        bandList = new ArrayList<>();
                    }
                    bandList.clear();

                    final Bundle b = new Bundle();
                    b.putString(CLIENT_ID, applicationID);
                    b.putString(REQUEST_SCOPE, scope);
                    b.putString(RAND_STRING, sessionToken);

                    sessionToken = UuidGenerator.generateUuid();

                    Intent intent = new Intent();
                    intent.setAction(COM_TALLAVIK_ANDROID_NABU_DEVICE_LIST_BROADCAST);
                    intent.putExtras(b);
                    context.sendBroadcast(intent);

                    //for the duration of the delay, the list of band will be collected
                    mHandler.postDelayed(new ConnectedBandListTask(this), 200);
                }
            }
        }

    }

    /**
     * Get a list of authorized band device
     *
     * @param context  your activity context
     * @param callback the callback holder to receive the result listener
     */

    public void getBandList(Context context, final BandListListener callback) {
        if (!AuthChecker.isAuthenticated(context)) {
            callback.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new BandListFetcher(context).fetchBandList(context, scope, new BandListForwardingListener(this, callback));
        } else {
            callback.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get authorized user information.
     *
     * @param context  your activity context
     * @param callback the callback holder to receive the returned result listener
     */
    public void getCurrentUserID(Context context, final UserIDListener callback) {
        if (!AuthChecker.isAuthenticated(context)) {
            callback.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new UserIdFetcher(context).fetchUserId(context, scope, new UserIdAuthCallback(this, callback));
        } else {
            callback.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get user profile data
     *
     * @param context  your activity context
     * @param callback the callback holder to receive the returned result listener
     */
    public void getUserProfile(Context context, final UserProfileListener callback) {
        if (!AuthChecker.isAuthenticated(context)) {
            callback.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new UserProfileClient(context).fetchUserProfile(context, scope, callback);
        } else {
            callback.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    public void getFitnessData(Context context, long millis, long endTime, FitnessListener listener) {
        getFitnessData(context, millis, endTime, "", "", listener);
    }

    /**
     * Get user fitness data for specific time frame
     *
     * @param context   your activity context
     * @param millis    starting time stamp
     * @param endTime   end time stamp
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param listener the callback holder to receive the returned result listener
     */
    public void getFitnessData(Context context, long millis, long endTime, String bandId, String model, FitnessListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new FitnessFetcher(context).fetchFitness(context, scope, millis, endTime, bandId, model, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    public void getFitnessData(Context context, long millis, FitnessListener listener) {
        getFitnessData(context, millis, "", "", listener);
    }


    /**
     * Get user fitness data for specific starting time stamp
     *
     * @param context  your activity context
     * @param millis    starting time stamp
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param listener the callback holder to receive the returned result listener
     */
    public void getFitnessData(Context context, long millis, String bandId, String model, FitnessListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new FitnessFetcher(context).fetchFitness(context, scope, millis, bandId, model, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get user fitness data for specific total days before today
     *
     * @param context  your activity context
     * @param day       total days before today
     * @param listener the callback holder to receive the result listener
     */
    @Deprecated
    public void getFitnessHistoryData(Context context, int day, FitnessHistoryListener listener) {
        getFitnessHistoryData(context, day, "", "", listener);
    }

    /**
     * Get user fitness data for specific total days before today
     *
     * @param context  your activity context
     * @param day       total days before today
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param listener the callback holder to receive the result listener
     */
    @Deprecated
    public void getFitnessHistoryData(Context context, final int day, String bandId, String model, FitnessHistoryListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new FitnessHistoryFetcher(context).fetchFitnessHistory(context, scope, day, bandId, model, false, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get user fitness data for specific total days before today
     *
     * @param context  your activity context
     * @param day       total days before today
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param latest    request for only the latest record
     * @param listener the callback holder to receive the result listener
     */
    public void getFitnessHistoryData(Context context, final int day, String bandId, String model, boolean latest, FitnessHistoryListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new FitnessHistoryFetcher(context).fetchFitnessHistory(context, scope, day, bandId, model, latest, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get user fitness data for specific total days before today
     *
     * @param context  your activity context
     * @param day      total days before today
     * @param latest   request for only the latest data record
     * @param listener the callback holder to receive the result listener
     */
    public void getFitnessHistoryData(Context context, final int day, boolean latest, FitnessHistoryListener listener) {
        getFitnessHistoryData(context, day, "", "", latest, listener);
    }

    /**
     * Get user fitness data for specific time frame
     *  @param context   your activity context
     * @param start     starting time stamp
     * @param end       end time stamp
     * @param listener  the callback holder to receive the result listener
     */
    @Deprecated
    public void getFitnessHistoryData(Context context, long start, long end, FitnessHistoryListener listener) {
        getFitnessHistoryData(context, start, end, "", "", listener);
    }

    /**
     * Get user fitness data for specific day frame
     *
     * @param context  your activity context
     * @param millis    starting time stamp
     * @param endTime   end time stamp
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param listener the callback holder to receive the returned result listener
     */
    @Deprecated
    public void getFitnessHistoryData(Context context, long millis, long endTime, String bandId, String model, FitnessHistoryListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new FitnessHistoryFetcher(context).fetchFitnessHistory(context, scope, millis, endTime, bandId, model, false, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get user fitness data for specific day frame
     *
     * @param context  your activity context
     * @param millis    starting time stamp
     * @param latest    request for only the latest record
     * @param endTime   end time stamp
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param listener the callback holder to receive the returned result listener
     */
    public void getFitnessHistoryData(Context context, long millis, long endTime, String bandId, String model, boolean latest, FitnessHistoryListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new FitnessHistoryFetcher(context).fetchFitnessHistory(context, scope, millis, endTime, bandId, model, latest, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get user fitness data for specific time stamp
     *
     * @param context  your activity context
     * @param millis    starting time stamp
     * @param latest    get the latest data record
     * @param end       end time stamp
     * @param listener the callback holder to receive the result listener
     */
    public void getFitnessHistoryData(Context context, long millis, long end, boolean latest, FitnessHistoryListener listener) {
        getFitnessHistoryData(context, millis, end, "", "", latest, listener);
    }

    /**
     * Get total hi5 received in specific time frame
     *
     * @param context  your activity context
     * @param start    some time stamp
     * @param end      some time stamp
     * @param listener the callback holder to receive the returned result listener
     */

    public void getHi5Data(Context context, long start, long end, final Hi5Listener listener) {
        if (start > end) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new ValidationException()));
        } else {
            if (!AuthChecker.isAuthenticated(context)) {
                listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
            } else if (RequestHelper.isNetworkConnected(context)) {
                new Hi5Fetcher(context).fetchHi5(context, scope, start, end, listener);
            } else {
                listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
            }
        }
    }

    /**
     * Receive user pulse information
     *
     * @param context  your activity context
     * @param start    some time stamp
     * @param end      some time stamp
     * @param listener the callback holder to receive the returned result listener
     */
    public void getPulseData(Context context, long start, long end, final PulseListener listener) {
        if (start > end) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new ValidationException()));
        } else {
            if (!AuthChecker.isAuthenticated(context)) {
                listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
            } else if (RequestHelper.isNetworkConnected(context)) {
                new PulseRequester(context).fetchPulse(context, scope, start, end, listener);
            } else {
                listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
            }
        }
    }

    /**
     * Get sleep history data set before today
     *  @param context  your activity context, Sleeping information
     * @param day      total row
     * @param listener the callback holder to receive the returned result listener
     */
    @Deprecated
    public void getSleepHistoryData(Context context, final int day, final SleepHistoryListener listener) {
        getSleepHistoryData(context, day, "", "", false, listener);
    }

    /**
     * Get sleep history data set before today
     *  @param context  your activity context, Sleeping information
     * @param day      total row
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param listener the callback holder to receive the returned result listener
     */
    @Deprecated
    public void getSleepHistoryData(Context context, final int day, String bandId, String model, final SleepHistoryListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new SleepHistoryClient(context).fetchSleepHistoryByDays(context, scope, day, bandId, model, false, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get sleep history data set before today
     *  @param context  your activity context, Sleeping information
     * @param day      total row
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param latest    request for only the latest record
     * @param listener the callback holder to receive the returned result listener
     */
    public void getSleepHistoryData(Context context, final int day, String bandId, String model, boolean latest, final SleepHistoryListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new SleepHistoryClient(context).fetchSleepHistoryByDays(context, scope, day, bandId, model, latest, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get sleep history data set before today
     *
     * @param context  your activity context, Sleeping information
     * @param day      total row
     * @param latest   request for only the latest record
     * @param listener the callback holder to receive the returned result listener
     */
    public void getSleepHistoryData(Context context, final int day, boolean latest, final SleepHistoryListener listener) {
        getSleepHistoryData(context, day, "", "", latest, listener);
    }

    /**
     * Get sleep history data for a specific time frame
     *  @param context   your activity context,  Sleeping information
     * @param start     some time stamp
     * @param end       some time stamp
     * @param listener the callback holder to receive the returned result listener
     */
    @Deprecated
    public void getSleepHistoryData(Context context, long start, long end, final SleepHistoryListener listener) {
        getSleepHistoryData(context, start, end, "", "", false, listener);
    }

    /**
     * Get sleep history data for a specific time frame
     *  @param context   your activity context,  Sleeping information
     * @param start     some time stamp
     * @param end       some time stamp
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param listener the callback holder to receive the returned result listener
     */
    @Deprecated
    public void getSleepHistoryData(Context context, long start, long end, String bandId, String model, final SleepHistoryListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new SleepHistoryClient(context).fetchSleepHistoryByTime(context, scope, start, end, bandId, model, false, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get sleep history data for a specific time frame
     *  @param context   your activity context,  Sleeping information
     * @param start     some time stamp
     * @param end       some time stamp
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param latest    request for only the latest record
     * @param listener the callback holder to receive the returned result listener
     */
    public void getSleepHistoryData(Context context, long start, long end, String bandId, String model, boolean latest, final SleepHistoryListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new SleepHistoryClient(context).fetchSleepHistoryByTime(context, scope, start, end, bandId, model, latest, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    /**
     * Get sleep history data for a specific time frame
     *
     * @param context   your activity context,  Sleeping information
     * @param start     some time stamp
     * @param end       some time stamp
     * @param latest    request for only the latest record
     * @param listener the callback holder to receive the result listener
     */
    public void getSleepHistoryData(Context context, long start, long end, boolean latest, final SleepHistoryListener listener) {
        getSleepHistoryData(context, start, end, "", "", latest, listener);
    }

    /**
     * Get user sleep tracker history record
     *
     * @param context  your activity context,   Sleeping information
     * @param start    some time stamp
     * @param end      some time stamp
     * @param listener the callback holder to receive the returned result listener
     */
    public void getSleepTrackerData(Context context, long start, long end, SleepTrackerListener listener) {
        getSleepTrackerData(context, start, end, "", "", listener);
    }

    /**
     * Get user sleep tracker history record
     *
     * @param context  your activity context,  Sleeping information
     * @param start    some time stamp
     * @param end      some time stamp
     * @param bandId    band to limit the records to, or empty for all bands
     * @param model     band model to limit the records to, or empty for all models
     * @param listener the callback holder to receive the returned result listener
     */
    public void getSleepTrackerData(Context context, long start, long end, String bandId, String model, SleepTrackerListener listener) {
        if (start > end) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new ValidationException()));
        } else {
            if (!AuthChecker.isAuthenticated(context)) {
                listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
            } else if (RequestHelper.isNetworkConnected(context)) {
                new SleepTrackerClient(context).fetchSleepTracker(context, scope, start, end, bandId, model, listener);
            } else {
                listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
            }
        }
    }

    /**
     * Get real-time user fitness information
     */
    public void getLocalFitnessData(Context context, long time, FitnessListener callback) {
        getLocalFitnessData(context, time, "", "", callback);
    }

    /**
     * Get real-time user fitness information
     */
    public void getLocalFitnessData(Context context, long time, String bandId, String model, FitnessListener callback) {
        if (!AuthChecker.isAuthenticated(context)) {
            callback.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else {
            boolean utilityInstalled = isPackageInstalled(context, NABU_UTIL_PACKAGE_NAME);
            boolean utilityLiteInstalled = isPackageInstalled(context, NABU_X_UTIL_PACKAGE_NAME);
            if (utilityInstalled || utilityLiteInstalled) {

                int installedUtilityCount = 0;
                if (utilityInstalled)
                    installedUtilityCount++;
                if (utilityLiteInstalled)
                    installedUtilityCount++;

                mFitnessDataReceiver.requestFitness(context, time, bandId, callback, installedUtilityCount);

            } else {
                callback.onReceiveFailed("No Utility App Exist.");
            }
        }

    }

    /**
     * Get real-time user sleep tracker information
     */
    public void getLocalSleepTrackerData(Context context, long start, long time, SleepTrackerListener callback) {
        getLocalSleepTrackerData(context, start, time, "", "", callback);
    }

    /**
     * Get real-time user sleep tracker information
     */
    public void getLocalSleepTrackerData(Context context, long start, long time, String bandId, String model, SleepTrackerListener callback) {
        if (start > time) {
            callback.onReceiveFailed(ErrorMessages.toMessage(new ValidationException()));
        } else {
            if (!AuthChecker.isAuthenticated(context)) {
                callback.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
            } else {
                boolean utilityInstalled = isPackageInstalled(context, NABU_UTIL_PACKAGE_NAME);
                boolean utilityLiteInstalled = isPackageInstalled(context, NABU_X_UTIL_PACKAGE_NAME);
                if (utilityInstalled || utilityLiteInstalled) {
                    int installedUtilityCount = 0;
                    if (utilityInstalled)
                        installedUtilityCount++;
                    if (utilityLiteInstalled)
                        installedUtilityCount++;
                    mSleepDataReceiver.requestSleepData(context, start, bandId, callback, installedUtilityCount);

                } else {
                    callback.onReceiveFailed("No Utility App Exist.");
                }
            }
        }
    }

    /**
     * Request the last reset time of fitness data based on type
     */
    public void getLastResetTimeData(Context context, long lastResetTime, String type, LastResetTimeListener callback) {
        boolean utilityInstalled = isPackageInstalled(context, NABU_UTIL_PACKAGE_NAME);
        boolean utilityLiteInstalled = isPackageInstalled(context, NABU_X_UTIL_PACKAGE_NAME);
        if (!utilityInstalled && !utilityLiteInstalled) {
            callback.onReceiveFailed("No Utility App Exist.");
        } else {
            if (!AuthChecker.isAuthenticated(context)) {
                callback.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
            } else {

                int installedUtilityCount = 0;
                if (utilityInstalled)
                    installedUtilityCount++;
                if (utilityLiteInstalled)
                    installedUtilityCount++;

                mLastResetTimeDataReceiver.requestLastResetTime(context, lastResetTime, type, callback, installedUtilityCount);
            }
        }
    }

    /**
     * Save the received tokens and notify the auth listener
     */

    protected void successAuthentication(final String accessToken, final String refreshToken,
                                         final int expiresIn, final String tokenType, final String scopes) {
        AccessToken ato = new AccessToken(accessToken, expiresIn, tokenType, System.currentTimeMillis(), scopes);
        RefreshToken rto = new RefreshToken(refreshToken);
        saveTokenCache(mContext.get(), ato, rto);
        if (nabuAuthCallback != null)
            nabuAuthCallback.onAuthSuccess("Authentication Success");
        onDestroy(mContext.get());
    }

    protected void failAuthentication(final Exception e) {
        if (mContext != null && mContext.get() != null) {
            deleteTokenCache(mContext.get());
            if (nabuAuthCallback != null) {
                nabuAuthCallback.onAuthFailed(ErrorMessages.toMessage(e));
            }
            onDestroy(mContext.get());
        }
    }

    public void sendNotification(Context context, NabuNotification notification, final SendNotificationListener callback) {
        if (!AuthChecker.isAuthenticated(context)) {
            callback.onFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new NotificationSender(context).sendNotification(context, scope, notification, callback);
        } else {
            callback.onFailed(NO_NETWORK_AVAILABLE);
        }
    }

    public void createUpdateClipboard(Context context, String key, byte[] value, byte[] binaryValue, final CreateUpdateClipboardListener listener) {
        if (TextUtils.isEmpty(key) && value.length == 0 && binaryValue.length == 0) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new ValidationException()));
        } else {
            if (!AuthChecker.isAuthenticated(context)) {
                listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
            } else if (RequestHelper.isNetworkConnected(context)) {
                new CreateUpdateClipboardProcessor(context).createUpdateClipboard(context, scope, key, value, binaryValue, listener);
            } else {
                listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
            }
        }
    }


    public void readMyClipboard(Context context, final ReadClipboardListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new ReadClipboardProcessor(context).readMyClipboard(context, scope, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    public void deleteMyClipboard(Context context, final DeleteClipboardListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new DeleteClipboardProcessor(context).deleteMyClipboard(context, scope, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    public void readClipboard(Context context, String[] keys, final ReadClipboardListener listener) {
        if (!AuthChecker.isAuthenticated(context)) {
            listener.onReceiveFailed(ErrorMessages.toMessage(new InvalidTokenException()));
        } else if (RequestHelper.isNetworkConnected(context)) {
            new ReadClipboardProcessor(context).readClipboard(context, scope, keys, listener);
        } else {
            listener.onReceiveFailed(NO_NETWORK_AVAILABLE);
        }
    }

    Handler mHandler = new Handler();
    List<NabuBand> bandList = new ArrayList<>();
    private void enableDisableFitness(Context context, NabuBand band, boolean enable, LiveDataListener callback) {
        if (callback == null) {
            Log.e(TAG, "Auth callback is null");
        } else if (context == null) {
            callback.onError(ErrorMessages.toMessage(new NabuException("INVALID ACTIVITY")));
        } else if (TextUtils.isEmpty(applicationID)) {
            callback.onError(ErrorMessages.toMessage(new NabuException("INVALID CLIENT_ID")));
        } else if (TextUtils.isEmpty(scope)) {
            callback.onError(ErrorMessages.toMessage(new NabuException("INVALID SCOPE")));
        } else if (band == null) {
            callback.onError(ErrorMessages.toMessage(new NabuException("INVALID BAND")));
        } else if (TextUtils.isEmpty(band.bandId)) {
            callback.onError(ErrorMessages.toMessage(new NabuException("INVALID BAND ID")));
        } else if (TextUtils.isEmpty(band.model)) {
            callback.onError(ErrorMessages.toMessage(new NabuException("INVALID MODEL")));
        } else {
            liveDataCallback = callback;

            try {
                if (mBound) {
                    mContext.get().unbindService(serviceConnection);
                    endConnection();
                }
            } catch (Exception e) {
                e.printStackTrace();
                endConnection();
            }

            final Bundle b = new Bundle();
            b.putString(CLIENT_ID, applicationID);
            b.putString(REQUEST_SCOPE, scope);
            b.putString(RAND_STRING, sessionToken);
            b.putString(NABU_BAND_ID, band.bandId);
            b.putString(NABU_MODEL, band.model);
            b.putBoolean(ENABLE_FITNESS, enable);

            sessionToken = UuidGenerator.generateUuid();
            Intent intent = new Intent();
            intent.setAction(COM_TALLAVIK_ANDROID_NABU_FITNESS_BROADCAST);
            intent.putExtras(b);
            context.sendBroadcast(intent);
        }
    }

}
