package com.calnorio.mobileapp.services;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class NucleusInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = NucleusInstanceIDListenerService.class.getSimpleName();

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Runs on every token refresh, including the first generation. Registration is delegated
        // to NucleusGcmRegistrationIntentService.
        Log.d(TAG, "refreshing gcm token...");
        Intent intent = new Intent(this, NucleusGcmRegistrationIntentService.class);
        startService(intent);
    }

}
