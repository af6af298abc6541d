/*
 * After the server accepts a push registration, reads the current token from MyUser and stores it
 * with a registered flag in a private SharedPreferences file; failures are only logged and leave
 * stored values unchanged.
 */
package com.calnorio.mobileapp.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calnorio.data.MyUser;
import com.calnorio.data.interfaces.NucleusCallback;

public class NucleusGcmRegistrationCallback implements NucleusCallback {

    private static final String TAG = NucleusGcmRegistrationCallback.class.getSimpleName();

    private Context context;

    public NucleusGcmRegistrationCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess() {
        // The token is read from MyUser when the callback runs, so the stored value is whatever
        // MyUser holds at that moment.
        Log.d(TAG, "sent gcm registration to server successfully! tokenId: " + MyUser.getGlobal().getPushNotificationToken());
        saveGcmTokenToSharedPrefs(MyUser.getGlobal().getPushNotificationToken());
    }

    @Override
    public void onFailure(String errorMessage) {
        Log.e(TAG, "failed to send gcm registration to server. error: " + errorMessage);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(TAG, "failed to send gcm registration to server. error: " + errorMessage);
    }

    private void saveGcmTokenToSharedPrefs(String tokenId) {

        final SharedPreferences prefs = context.getSharedPreferences("nucleus.gcm.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("REGISTERED_TO_GCM", true);
        edit.putString("GCM_TOKEN_ID", tokenId);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting a write failure.
        edit.apply();

    }
}
