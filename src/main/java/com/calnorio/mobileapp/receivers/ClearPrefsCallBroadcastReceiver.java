/*
 * Handles the CLEAR_PREFS_INCOMING_CALL broadcast by deleting every entry in the private
 * INCOMING_CALL shared-preferences file and ignores any other action. apply() commits in memory at
 * once and writes to disk asynchronously.
 */
package com.calnorio.mobileapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ClearPrefsCallBroadcastReceiver extends BroadcastReceiver {

    /**
     * Clears the incoming call prefs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.calnorio.mobileapp.broadcast.CLEAR_PREFS_INCOMING_CALL")) {
            SharedPreferences pref = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.apply();
        }
    }
}
