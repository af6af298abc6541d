/*
 * A logout confirmation dialog with a logout button and a cancel button, both handled by onClick.
 * The logout button starts deregisterFromGcm, which unregisters the user's push notification token
 * and launches a NucleusGcmDeregistrationTask that receives this fragment. The public logout
 * method ends the session: it clears the task field, calls UserUtil.onLogoutSuccess, stops and
 * disposes the global communication, clears NucleusData and restarts the app at
 * OnboardingActivity. The deregistrationTask field blocks a second deregistration while one is
 * set.
 */
package com.calnorio.mobileapp.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.MyUser;
import com.calnorio.data.NucleusData;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.OnboardingActivity;
import com.calnorio.mobileapp.callbacks.NucleusGcmDeregistrationCallback;
import com.calnorio.mobileapp.tasks.NucleusGcmDeregistrationTask;
import com.calnorio.mobileapp.utils.UserUtil;
import com.calnorio.mobileapp.views.NucleusButton;

public class NucleusLogoutDialogFragment extends DialogFragment implements View.OnClickListener{

    private static final String TAG = NucleusLogoutDialogFragment.class.getSimpleName();
    private NucleusButton logoutBtn;
    private NucleusButton cancelBtn;
    private NucleusGcmDeregistrationTask deregistrationTask;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);   //removes the unknown title
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.nucleus_dialog_fragment_bg));
        // Outside touches never cancel this dialog, so it closes only through its two buttons or
        // the logout flow.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nucleus_logout_dialog_fragment, container);
        // initViews must run before registerListeners, because registerListeners dereferences the
        // buttons it looks up.
        initViews(view);
        registerListeners();
        return view;
    }

    private void initViews(View view) {
        logoutBtn = (NucleusButton) view.findViewById(R.id.logout_button);
        cancelBtn = (NucleusButton) view.findViewById(R.id.cancel_button);
    }

    private void registerListeners() {
        logoutBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    public void logout() {
        // clear GCM stuff
        deregistrationTask = null;
        UserUtil.onLogoutSuccess(getActivity());

        // stop async
        NucleusCommunication.GetGlobal().stopCommunication();
        NucleusCommunication.GetGlobal().dispose();

        NucleusData.clear();

        // start over at onboarding
        Intent i = new Intent(getActivity(), OnboardingActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so pressing
        // back from onboarding cannot return to logged-in screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    /**
     * Unregisters the push notification token and starts the deregistration task, once.
     */
    private void deregisterFromGcm() {
        // Repeated taps on logout do nothing while a task is stored, which keeps the token from
        // being unregistered twice.
        if (deregistrationTask == null) {
            String tokenId = MyUser.getGlobal().getPushNotificationToken();
            Log.d(TAG, "unregistering push notification token");

            try {
                MyUser.getGlobal().unregisterPushNotificationToken(tokenId, new NucleusGcmDeregistrationCallback());
            } catch (NucleusInputInvalidException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "de-registering from gcm");
            deregistrationTask = new NucleusGcmDeregistrationTask(getActivity(), this);
            deregistrationTask.execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.logout_button:
                // deregister from gcm before logging out
                deregisterFromGcm();
                break;

            case R.id.cancel_button:
                // Cancel only closes the dialog and changes no session state.
                this.dismiss();
                break;
            default:
                break;
        }
    }
}
