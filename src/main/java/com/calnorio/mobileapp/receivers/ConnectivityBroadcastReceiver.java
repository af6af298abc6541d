/*
 * Handles the system connectivity-change broadcast only while the app is in the foreground. When
 * no network at all is reported, it rejects the call that the global NucleusCommunication is
 * handling before establishment. Established ongoing calls are left alone, and regained
 * connectivity is only logged.
 */
package com.calnorio.mobileapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.mobileapp.application.NucleusMobileApplication;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private String TAG = "NucleusConnectivity";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && NucleusMobileApplication.isAppInForeground()) {
            // The extra defaults to false, so a broadcast without it is treated as connected.
            if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Log.i(TAG, "no data/wifi connectivity");
                if(NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall() != null) {
                    Log.i(TAG, "there is/was an incoming call...");
                    NucleusCall incomingCall = NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall();
                    incomingCall.reject();
                }
            } else {
                Log.i(TAG, "connected to data/wifi!");
            }
        }
    }
}
