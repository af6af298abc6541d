/*
 * Logs the outcome of removing the push token from the server, success at debug level and both
 * failure paths at error level, and changes no state.
 */
package com.calnorio.mobileapp.callbacks;

import android.util.Log;

import com.calnorio.data.interfaces.NucleusCallback;

public class NucleusGcmDeregistrationCallback implements NucleusCallback {

    private static final String TAG = "GcmDeregCallback";

    @Override
    public void onSuccess() {
        Log.d(TAG, "unregistered gcm token from server succesfully!");
    }

    @Override
    public void onFailure(String errorMsg) {
        Log.e(TAG, "unregistered gcm token from server error: " + errorMsg);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // errorCode is not logged; the text matches onFailure.
        Log.e(TAG, "unregistered gcm token from server error: " + errorMsg);
    }
}
