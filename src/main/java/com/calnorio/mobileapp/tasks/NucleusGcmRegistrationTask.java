/*
 * Fetches a GCM token in the background and, back on the UI thread, registers it with the global
 * user for push notifications, using a callback bound to the main activity.
 */
package com.calnorio.mobileapp.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;
import com.calnorio.data.MyUser;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.callbacks.NucleusGcmRegistrationCallback;

public class NucleusGcmRegistrationTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = NucleusGcmRegistrationTask.class.getSimpleName();

    /**
     * The activity supplies the context for InstanceID and the sender-ID string, and is passed on
     * to the registration callback.
     */
    private MainActivity mainActivity;

    public NucleusGcmRegistrationTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    protected String doInBackground(Void... params) {

        Log.d(TAG, "gcm registration task started");

        String token = null;

        // Any failure is swallowed, so the method returns null and onPostExecute still runs with
        // that null token.
        try {
            InstanceID instanceID = InstanceID.getInstance(mainActivity);
            token = instanceID.getToken(mainActivity.getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
        } catch (Exception ignored) {
        }

        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        super.onPostExecute(token);
        // A NucleusInputInvalidException from registration is reported to the user as a short
        // toast instead of being rethrown.
        try {
            MyUser.getGlobal().registerPushNotificationToken(token,
                new NucleusGcmRegistrationCallback(mainActivity));
            Log.d(TAG, "gcm registration task complete! token: " + token);
        } catch (NucleusInputInvalidException ignored) {
            Toast.makeText(mainActivity, "Could not get GCM token", Toast.LENGTH_SHORT).show();
        }
    }
}
