/*
 * Ties this activity's lifecycle to app-wide calling and audio services. Creation registers the
 * application's WebRTC and analytics call listeners, and start launches the WebRTC manager for the
 * global user and family once camera and microphone are granted. Stop asks the application to
 * schedule closing communications unless an ongoing call should continue, and resume cancels that
 * pending close. An auxiliary audio device manager is started on resume and stopped and dropped on
 * pause, so it exists only while the activity is in the foreground.
 */
package com.calnorio.mobileapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.application.NucleusMobileApplication;
import com.calnorio.mobileapp.managers.AuxiliaryAudioDeviceManager;
import com.calnorio.mobileapp.managers.WebRTCCallManager;
import com.calnorio.mobileapp.webRTC.NucleusWebRTCManager;

public class NucleusActivity extends Activity {

    private static final String TAG = NucleusActivity.class.getSimpleName();

    public static final int ALL_PERMISSION_REQUEST_CODE = 1;
    public static final String[] REQUIRED_PERMISSIONS = new String[] { android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO };

    private AuxiliaryAudioDeviceManager auxiliaryAudioDeviceManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NucleusMobileApplication) getApplication()).initWebRTCListener();
        ((NucleusMobileApplication) getApplication()).initAnalyticsCallListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hasPermissions(this, REQUIRED_PERMISSIONS)) {
            NucleusWebRTCManager.start(MyUser.getGlobal(), Family.getGlobal(), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With no call, or with a call the WebRTC manager says should end, communications are
        // scheduled to close. An active call keeps them open while the activity is stopped.
        if (WebRTCCallManager.getCall() == null || NucleusWebRTCManager.shouldCallEnd(WebRTCCallManager.getCall())) {
            ((NucleusMobileApplication) getApplication()).scheduleCloseCommunications();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NucleusMobileApplication.activityResumed();
        Log.i(TAG, "onResume");
        ((NucleusMobileApplication) getApplication()).clearCloseSchedule();
        initBluetoothConnectionManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NucleusMobileApplication.activityPaused();
        Log.i(TAG, "onPause");
        destroyBluetoothConnectionManager();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Android 6.0 permissions are granted at install, so the method reports true. A null
        // context or null array also yields true without any check, and a single denied permission
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void initBluetoothConnectionManager() {
        // The null check stops repeated resumes from starting a second manager.
        // destroyBluetoothConnectionManager resets the field, so the next resume creates a fresh
        // one.
        if (auxiliaryAudioDeviceManager == null) {
            auxiliaryAudioDeviceManager = new AuxiliaryAudioDeviceManager(this);
            auxiliaryAudioDeviceManager.start();
        }
    }

    public void destroyBluetoothConnectionManager() {
        if (auxiliaryAudioDeviceManager != null) {
            auxiliaryAudioDeviceManager.stop();
            auxiliaryAudioDeviceManager = null;
        }
    }

}
