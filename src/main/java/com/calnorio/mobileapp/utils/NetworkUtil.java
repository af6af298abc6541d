/*
 * Reports whether the device has a usable data connection by asking the system connectivity
 * service for its active network.
 */
package com.calnorio.mobileapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Only an active network in DetailedState.CONNECTED counts as available.
 */
public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network gives null and so false; a network still connecting or in any
            // other state but CONNECTED also gives false.
            return networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
        } catch (Exception ex) {
            // Any exception is logged and read as no network, including a null connectivity
            // service, which makes the call above throw.
            Log.e(TAG, "isNetworkAvailable error = " + ex.getMessage());
            return false;
        }
    }
}
