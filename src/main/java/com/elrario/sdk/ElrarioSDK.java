package com.elrario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.device.service.ManifestChecker;
import com.elrario.sdk.discovery.SessionNotifier;
import com.elrario.sdk.session.WorkerPool;

/**
 * Entry point of the recognition SDK. The app creates it once with {@link #initialize(Context)},
 * forwards its activities' pause and resume, asks for sessions with {@link #forceMatching()} and
 * switches the periodic discovery on and off.
 */
public final class ElrarioSDK {

    private static final String TAG = "ElrarioSDK";
    private static final String PREFS_NAME = "elrario_sdk";
    private static final String KEY_DISCOVERY = "discovery_enabled";
    /** Time between two discovery sessions. */
    private static final long DISCOVERY_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private static ElrarioSDK sInstance = null;

    private final Context mContext;
    private final WorkerPool mWorkerPool = new WorkerPool();
    private DiscoveryCallback mCallback = null;
    private FrequencyMeasurer mFrequencyMeasurer = null;
    private boolean mForeground = false;

    private ElrarioSDK(Context context) {
        mContext = context;
    }

    /** @return The SDK, or null before {@link #initialize(Context)}. */
    public static synchronized ElrarioSDK getInstance() {
        return sInstance;
    }

    /**
     * Creates the SDK on first call and checks the app's setup for it; the SDK turns itself off
     * when the setup lacks something.
     */
    public static synchronized ElrarioSDK initialize(Context context) {
        if (sInstance == null) {
            sInstance = new ElrarioSDK(context.getApplicationContext());
            SessionNotifier.instance.setContext(sInstance.mContext);
            try {
                new ManifestChecker(sInstance.mContext).checkSetup();
            } catch (Throwable e) {
                Log.w(TAG, "setup check failed", e);
            }
        }
        return sInstance;
    }

    public void setCallback(Context context, DiscoveryCallback callback) {
        mCallback = callback;
        SessionNotifier.instance.setContext(context.getApplicationContext());
        SessionNotifier.instance.setCallback(callback);
    }

    public void setFrequencyMeasurer(FrequencyMeasurer frequencyMeasurer) {
        mFrequencyMeasurer = frequencyMeasurer;
    }

    /** Starts the periodic discovery sessions. */
    public void enableDiscovery() {
        getPreferences(mContext).edit().putBoolean(KEY_DISCOVERY, true).commit();
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + DISCOVERY_INTERVAL, DISCOVERY_INTERVAL, getWakeIntent(mContext));
    }

    /** Stops the periodic discovery sessions and the one running, unless the user asked for it. */
    public void disableDiscovery(Context context) {
        getPreferences(context).edit().putBoolean(KEY_DISCOVERY, false).commit();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getWakeIntent(context));
        if (mWorkerPool.getSessionType() != SessionType.FORCED) {
            mWorkerPool.stopSession(false);
        }
    }

    public boolean isDiscoveryEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_DISCOVERY, false);
    }

    public void onResume() {
        mForeground = true;
    }

    public void onPause() {
        mForeground = false;
    }

    /** Starts a session the user asked for. */
    public void forceMatching() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSession(SessionType.FORCED);
            }
        }, "ElrarioSession").start();
    }

    /** Cancels the running session. */
    public void cancelMatching() {
        mWorkerPool.stopSession(true);
    }

    /** Runs a discovery session on the calling thread. */
    void runDiscoverySession() {
        runSession(getDiscoverySessionType());
    }

    /** Reports a session that could not run to the app's callback. */
    void reportFailure(SessionType sessionType, FailureType failureType) {
        if (mCallback != null) {
            mCallback.onFailure(sessionType, failureType);
        }
    }

    SessionType getDiscoverySessionType() {
        return mForeground ? SessionType.FOREGROUND : SessionType.GENERIC;
    }

    private void runSession(SessionType sessionType) {
        if (!SdkSettings.INSTANCE.isSdkEnabled()) {
            reportFailure(sessionType, FailureType.SERVER_ERROR);
            return;
        }
        mWorkerPool.runSession(sessionType, SdkSettings.INSTANCE.getRemoteConfig().target, mFrequencyMeasurer,
                mCallback);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static PendingIntent getWakeIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, WakeReceiver.class), 0);
    }
}
