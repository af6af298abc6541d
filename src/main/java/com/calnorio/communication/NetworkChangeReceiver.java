/*
 * A broadcast receiver that re-checks connectivity on every broadcast and tells its NetworkEvents
 * delegate only when the connected state flips. The last known state lives in currState, which
 * starts as true. A first broadcast while connected therefore triggers no callback, while one
 * received while disconnected reports false.
 */
package com.calnorio.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * This class will provide a delegate with notification of network availability
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReceiver";
    private NetworkEvents delegate;
    private boolean currState = true;

    public NetworkChangeReceiver(NetworkEvents eventsDelegate) {
        delegate = eventsDelegate;
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {

        boolean newState = isNetworkAvailable(context);
        // Broadcasts that leave the state unchanged are ignored, so the delegate sees only
        // transitions.
        if (this.currState != newState) {
            Log.w(TAG, "Network state changed - is Internet Connected: "+newState);

            // The new state is stored before the callback, so later broadcasts compare against it.
            this.currState = newState;
            delegate.onNetworkStatusChanged(this.currState);
        }

    }



    public boolean isNetworkAvailable(final Context context) {

        boolean networkStatus = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any exception from the lookup, such as a missing network-state permission, is logged and
        // the method reports false.
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                Log.w(TAG, "isNetworkAvailable - state: " + networkInfo.getDetailedState() + ", connected: "+ NetworkInfo.DetailedState.CONNECTED);
            }
            // Only the CONNECTED detailed state counts. No active network, CONNECTING and every
            // other state yield false.
            networkStatus = networkInfo != null &&  networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
        }
        catch (Exception ex) {
            Log.e(TAG,"isNetworkAvailable error = "+ex.getMessage());
        }

        return networkStatus;
    }


    /**
     * This interface defines an event of a network change
     */

    public interface NetworkEvents {
        /**
         * Receives the new state: true when connected, false otherwise.
         */
        void onNetworkStatusChanged(boolean isConnected);
    }
}
