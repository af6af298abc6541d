package com.calnorio.mobileapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.calnorio.data.MyUser;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.callbacks.NucleusGcmRegistrationCallback;

/**
 * Started on a token refresh: fetches the new GCM token in the background and registers it for
 * the user, as NucleusGcmRegistrationTask does for the main screen. The callback saves it once the
 * server has accepted it.
 */
public class NucleusGcmRegistrationIntentService extends IntentService {

    private static final String TAG = NucleusGcmRegistrationIntentService.class.getSimpleName();

    public NucleusGcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            MyUser.getGlobal().registerPushNotificationToken(token, new NucleusGcmRegistrationCallback(this));
            Log.d(TAG, "gcm token refreshed: " + token);
        } catch (NucleusInputInvalidException e) {
            Log.e(TAG, "could not register the refreshed gcm token");
        } catch (Exception e) {
            Log.e(TAG, "could not get a gcm token: " + e.getMessage());
        }
    }
}
