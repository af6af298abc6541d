/*
 * Hosts the settings screens as fragments in one container; each navigation method pushes a new
 * fragment and records the direction in the forward flag. While the activity is visible, it pauses
 * WebRTC through the global NucleusCommunication and listens for an incoming-call broadcast that
 * finishes the activity; onPause undoes both. Back from the account screen pushes a new main
 * screen, back from the main screen leaves, and back from any other screen pops the back stack.
 */
package com.calnorio.mobileapp.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calnorio.communication.NucleusCommunication;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.fragments.dialog.ResetPasswordDialog;
import com.calnorio.mobileapp.fragments.settings.SettingsAboutFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsFeedbackFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsLegalDetailsFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsMainFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsYourAccountEmailFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsYourAccountFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsYourAccountNameFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsYourAccountPasswordFragment;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.ViewUtil;

public class SettingsActivity extends NucleusActivity {

    //region CONSTS
    private static final String TAG = SettingsActivity.class.getSimpleName();
    //endregion

    //region MEMBER VARIABLES
    private boolean forward = true;
    /**
     * Replaced with a new instance on each onResume and unregistered in the matching onPause, so
     * those two calls must stay paired.
     */
    private IncomingCallBroadcastReceiver incomingCallBroadcastReceiver;
    //endregion

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the first fragment is added, since it provides
        // R.id.container.
        setContentView(R.layout.activity_settings);
        ViewUtil.tintStatusBar(this, getResources().getColor(R.color.dark_grey_divider));

        setupInitialFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration and the WebRTC pause are undone in onPause, in the same order.
        registerIncomingCallBroadcastReceiver();
        NucleusCommunication.GetGlobal().pauseWebRTC();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the instance created in the latest onResume; unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(incomingCallBroadcastReceiver);
        NucleusCommunication.GetGlobal().resumeWebRTC();
    }

    private void setupInitialFragment() {
        SettingsMainFragment fragment = new SettingsMainFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getBackstackFlag());
        // The initial main fragment also goes on the back stack, but onBackPressed finishes on the
        // main fragment instead of popping it.
        transaction.commit();
    }

    private void registerIncomingCallBroadcastReceiver() {
        incomingCallBroadcastReceiver = new IncomingCallBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calnorio.mobileapp.broadcast.INCOMING_CALL");
        registerReceiver(incomingCallBroadcastReceiver, intentFilter);
    }

    //region FRAGMENT HANDLING
    public void setFragment(SettingsFragment fragment, boolean forward) {
        // The direction is stored before the transaction is committed; each call adds a back-stack
        // entry named by getBackstackFlag.
        setForward(forward);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getBackstackFlag());
        transaction.commit();
    }

    /**
     * Returns null for an empty container and throws for any fragment that is not a
     * SettingsFragment.
     */
    public SettingsFragment getCurrentFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);

        if (fragment == null) {
            fragment = null;
        } else if (fragment instanceof SettingsFragment) {
            fragment = (SettingsFragment) fragment;
        } else {
            throw new RuntimeException("Wrong Fragment Type!!");
        }
        return (SettingsFragment) fragment;
    }

    @Override
    public void onBackPressed() {
        // Every back press counts as backwards navigation, including the account-to-main case,
        // which pushes rather than pops.
        setForward(false);

        if (getCurrentFragment() instanceof SettingsYourAccountFragment) {
            // From the account screen a new main fragment is pushed instead of popping, so the
            // main screen is reached however the account screen was opened.
            setFragment(new SettingsMainFragment(), false);
        } else if (getCurrentFragment() instanceof SettingsMainFragment) {
            finish();
        } else {
            // Any other screen pops one entry, and the activity finishes if that emptied the
            // container.
            super.onBackPressed();

            if (getCurrentFragment() == null) {
                finish();
            }
        }
    }

    /**
     * Opens the account screen with explicit slide animators (enter, exit, pop enter, pop exit)
     * and flags the move as backwards, whereas editAccount goes through setFragment with forward
     * true.
     */
    public void goToAccountFragment() {
        SettingsYourAccountFragment accountFragment = new SettingsYourAccountFragment();
        setForward(false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.animator.slide_in_left,
                R.animator.slide_out_left,
                R.animator.slide_in_right,
                R.animator.slide_out_right
        );
        transaction.replace(R.id.container, accountFragment);
        transaction.addToBackStack(accountFragment.getBackstackFlag());
        transaction.commit();
    }
    //endregion

    //region KEYBOARD HANDLING
    public void hideKeyboard() {
        Log.i(TAG, "hideKeyboard");
        // Only the focused view's window token can close the keyboard; with nothing focused this
        // does nothing.
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    //endregion

    //region FORGOT PASSWORD
    public void displayForgotPasswordDialog() {
        // Shown as a dialog on top, so the settings back stack is not changed.
        ResetPasswordDialog passwordDialog = new ResetPasswordDialog(this);
        passwordDialog.show(getFragmentManager(), "Reset Password");
    }
    //endregion

    //region USER ACCOUNT
    public void editName() {
        setFragment(new SettingsYourAccountNameFragment(), true);
    }

    public void editPhoto() {
        // Hands off to IntentUtil.startPhotoActivity instead of pushing a settings fragment.
        IntentUtil.startPhotoActivity(this, false);
    }

    public void editAccount() {
        setFragment(new SettingsYourAccountFragment(), true);
    }

    public void editEmail() {
        setFragment(new SettingsYourAccountEmailFragment(), true);
    }

    public void editPassword() {
        setFragment(new SettingsYourAccountPasswordFragment(), true);
    }
    //endregion

    //region FEEDBACK
    public void contactUs() {
        setFragment(new SettingsFeedbackFragment(), true);
    }
    //endregion

    //region LEGAL
    public void viewLegal() {
        setFragment(new SettingsAboutFragment(), true);
    }

    public void viewLegalTerms() {
        SettingsLegalDetailsFragment fragment = new SettingsLegalDetailsFragment();
        Bundle bundle = new Bundle();
        // The same key carries the view type for both legal detail screens: 1 here, 0 in
        // viewLegalPrivacy.
        bundle.putInt("com.calnorio.mobileapp.fragment.argument.key.SETTINGS_LEGAL_DETAIL_VIEW_TYPE", 1);
        fragment.setArguments(bundle);
        setFragment(fragment, true);
    }

    public void viewLegalPrivacy() {
        SettingsLegalDetailsFragment fragment = new SettingsLegalDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.calnorio.mobileapp.fragment.argument.key.SETTINGS_LEGAL_DETAIL_VIEW_TYPE", 0);
        fragment.setArguments(bundle);
        setFragment(fragment, true);
    }
    //endregion

    //region GETTERS & SETTERS
    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }
    //endregion

    public class IncomingCallBroadcastReceiver extends BroadcastReceiver {

        /**
         * Holds the activity passed at construction and finishes it when an incoming-call action
         * arrives.
         */
        private SettingsActivity settingsActivity = null;

        public IncomingCallBroadcastReceiver(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the action that registerIncomingCallBroadcastReceiver adds to the filter.
            if (intent.getAction().equals("com.calnorio.mobileapp.broadcast.INCOMING_CALL")) {
                settingsActivity.finish();
            }
        }
    }
}
