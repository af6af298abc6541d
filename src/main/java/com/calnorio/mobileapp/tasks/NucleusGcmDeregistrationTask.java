/*
 * Deletes this app's GCM registration off the main thread, then asks the logout dialog on the UI
 * thread to finish logging out. doInBackground drops the token for the configured sender, deletes
 * the instance ID and clears the saved GCM preferences, in that order. onPostExecute runs logout
 * whatever the outcome.
 */
package com.calnorio.mobileapp.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.fragments.dialog.NucleusLogoutDialogFragment;

import java.io.IOException;

public class NucleusGcmDeregistrationTask extends AsyncTask<Void,Void,Void> {

    private static final String TAG = NucleusGcmDeregistrationTask.class.getSimpleName();

    private static final String INSTANCE_ID_SCOPE = "GCM";

    private Context context;
    private NucleusLogoutDialogFragment logoutDialogFragment;

    public NucleusGcmDeregistrationTask(Context context, NucleusLogoutDialogFragment dialogFragment) {
        this.context = context;
        this.logoutDialogFragment = dialogFragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If deleteToken or deleteInstanceID throws IOException, the later steps are skipped, so
        // the stored preferences stay, but logout still proceeds.
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            instanceID.deleteToken(
                    context.getResources().getString(R.string.gcm_defaultSenderId),
                    INSTANCE_ID_SCOPE);
            instanceID.deleteInstanceID();
            removeGcmTokenFromSharedPrefs();
        } catch (IOException e) {
            Log.e(TAG, "GCM deregistration failed. error: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        logoutDialogFragment.logout();
    }

    private void removeGcmTokenFromSharedPrefs(){
        Log.d(TAG, "removing gcm token from sharedprefs");
        SharedPreferences prefs = context.getSharedPreferences("nucleus.gcm.prefs", Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            // clear() removes every key in this preferences file, and apply() writes the change
            // asynchronously.
            edit.clear().apply();
        }

    }
}
