/*
 * Sets up app-wide services when the process starts: local storage, crash reporting, an audio mode
 * manager, a handler, and the Analytics and NucleusSound singletons, whose getInstance throws
 * until onCreate has run. Static methods track whether an activity is visible and copy the current
 * user and family into crash reports. Instance methods register call listeners with
 * NucleusCommunication, replacing earlier ones, and manage a delayed stop of communication that
 * scheduleCloseCommunications posts and restartCommunications or clearCloseSchedule cancel, all
 * sharing the closeScheduled flag with the posted runnable.
 */
package com.calnorio.mobileapp.application;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.data.NucleusData;
import com.calnorio.mobileapp.controllers.Analytics;
import com.calnorio.mobileapp.controllers.NucleusSound;
import com.calnorio.mobileapp.utils.NucleusAudioModeManager;
import com.calnorio.mobileapp.webRTC.AnalyticsCallListener;
import com.calnorio.mobileapp.webRTC.NucleusWebRTCListener;

import io.fabric.sdk.android.Fabric;

public class NucleusMobileApplication extends MultiDexApplication {

    /**
     * Written only by activityResumed and activityPaused and read by isAppInForeground, each under
     * foregroundLock; static, so every activity shares one value.
     */
    private static volatile boolean activityVisible;

    private static final Object foregroundLock = new Object();

    private static final String TAG = NucleusMobileApplication.class.getSimpleName();

    /**
     * Delay in milliseconds: 60 * 1000 = 60000, so a scheduled close runs one minute after it is
     * posted.
     */
    private static final int CLOSE_COMMUNICATION_TIME = 60 * 1000;

    public static NucleusAudioModeManager audioModeManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before Analytics.init, which reads NucleusData.getEnvironment() to choose its
        // tracking id.
        NucleusData.initLocalStorage(this);

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        Fabric fabric = new Fabric.Builder(this)
                .debuggable(true)
                .kits(crashlyticsKit)
                .build();

        Fabric.with(fabric);

        audioModeManager = new NucleusAudioModeManager(this);

        // Bound to the looper of the thread running onCreate, so the close runnable runs there;
        // the scheduling methods dereference this field and need onCreate to have run first.
        webRTCHandler = new Handler();

        Analytics.init(this);

        NucleusSound.init(this);
    }

    /**
     * Each block runs only when its id is non-null and non-empty, and independently: a user with
     * an id but no family id sets only the user fields. Values are read at call time, so later
     * changes reach crash reports only if this is called again.
     */
    public static void setCrashlyticsUserInfo() {

        if (MyUser.getGlobal().getId() != null && !MyUser.getGlobal().getId().isEmpty()) {
            Crashlytics.setUserIdentifier(MyUser.getGlobal().getId());
            Crashlytics.setUserEmail(MyUser.getGlobal().getEmail());
            Crashlytics.setUserName(MyUser.getGlobal().getFirstName() + " " + MyUser.getGlobal().getLastName());
            Crashlytics.setBool("admin", MyUser.getGlobal().getIsAdmin());
        }

        if (Family.getGlobal().getId() != null && !Family.getGlobal().getId().isEmpty()) {
            Crashlytics.setString("Family ID", Family.getGlobal().getId());
            Crashlytics.setString("Family Home Code", Family.getGlobal().getFamilyCode());
            Crashlytics.setString("Family Name", Family.getGlobal().getName());
        }

    }

    private NucleusWebRTCListener webRTCListener;

    /**
     * The listener from an earlier call is removed before the new one is added, so repeated calls
     * leave one such listener from this object registered; privacy mode is set to true on every
     * call.
     */
    public void initWebRTCListener() {

        if (webRTCListener != null) {
            Log.d("JJDebug", "initWebRTCListener not null!");
            NucleusCommunication.GetGlobal().removeNucleusCallEventsListener(webRTCListener);
            webRTCListener = null;
        }
        webRTCListener = new NucleusWebRTCListener(this);
        NucleusCommunication.GetGlobal().addNucleusCallEventsListener(webRTCListener);
        NucleusCommunication.GetGlobal().setIsOnPrivacyMode(true);
    }

    private AnalyticsCallListener analyticsCallListener;

    /**
     * Same remove-then-add pattern as initWebRTCListener, without touching privacy mode.
     */
    public void initAnalyticsCallListener() {
        if (analyticsCallListener != null) {
            Log.d("JJDebug", "initWebRTCListener not null!");
            NucleusCommunication.GetGlobal().removeNucleusCallEventsListener(analyticsCallListener);
            analyticsCallListener = null;
        }
        analyticsCallListener = new AnalyticsCallListener(this);
        NucleusCommunication.GetGlobal().addNucleusCallEventsListener(analyticsCallListener);
    }

    public static boolean isAppInForeground() {
        synchronized (foregroundLock) {
            return activityVisible;
        }
    }

    public static void activityResumed() {
        synchronized (foregroundLock) {
            activityVisible = true;
        }
    }

    public static void activityPaused() {
        synchronized (foregroundLock) {
            activityVisible = false;
        }
    }

    /**
     * True from scheduling until the close runnable has run or the close is cancelled.
     * restartCommunications uses it to choose between cancelling the close and restarting
     * communication.
     */
    private boolean closeScheduled = false;

    /**
     * Clearing closeScheduled after the stop is what makes a later restartCommunications restart
     * communication instead of only cancelling.
     */
    private Runnable closeCommunicationRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "schedule finished! communications closed");
            NucleusCommunication.GetGlobal().stopCommunication();
            closeScheduled = false;
        }
    };

    /**
     * Set true only by clearCloseSchedule when it cancels a pending close, reset by
     * restartCommunications, and read through isCommunicationClosed.
     */
    private boolean communicationClosed = false;

    private Handler webRTCHandler;

    public void scheduleCloseCommunications() {
        Log.d(TAG, "close communication scheduled....");
        closeScheduled = true;
        webRTCHandler.postDelayed(closeCommunicationRunnable, CLOSE_COMMUNICATION_TIME);
    }

    /**
     * Example: scheduled at 0 s and called at 30 s, the pending stop is removed and nothing
     * restarts; called at 70 s, the runnable has already stopped communication and cleared the
     * flag, so communication restarts with the family id and remote connection ids. With no
     * schedule ever made it also restarts.
     */
    public void restartCommunications() {
        communicationClosed = false;
        if (closeScheduled) {
            Log.d(TAG, "close communication schedule cancelled");
            webRTCHandler.removeCallbacks(closeCommunicationRunnable);
            closeScheduled = false;
        } else {
            Log.d(TAG, "close communication schedule complete. restart comm");
            NucleusCommunication.GetGlobal().restartCommunication(Family.getGlobal().getId(), Family.getGlobal().getRemoteConnectionIds());
        }
    }

    /**
     * Acts only while a close is pending: it removes the queued stop and sets communicationClosed;
     * with nothing pending it changes nothing.
     */
    public void clearCloseSchedule() {
        if (closeScheduled) {
            communicationClosed = true;
            Log.d(TAG, "close communication schedule cancelled");
            webRTCHandler.removeCallbacks(closeCommunicationRunnable);
            closeScheduled = false;
        }
    }

    public boolean isCommunicationClosed() {
        return communicationClosed;
    }

}
