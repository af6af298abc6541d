/*
 * Broadcast receiver constructed with a MainActivity instance. Its onReceive switches on the
 * intent action with no cases, so every delivered intent returns without effect.
 */
package com.calnorio.mobileapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnorio.mobileapp.activities.MainActivity;

public class NucleusCommunicationEventsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NucCommEventsReceiver";
    private MainActivity mainActivity;

    public NucleusCommunicationEventsBroadcastReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // no action is handled here
        switch (intent.getAction()) {
        }

    }

}
