/*
 * Root settings menu with account, contact, legal and logout rows plus an app version label. Each
 * click is routed by view id to a SettingsActivity navigation method, to a logout confirmation
 * dialog, or, for the version label, to a toast with the WebRTC version. Creating this fragment
 * pops older back-stack entries so the menu sits at the bottom of the stack. Its own slide
 * animation keeps it still when it first appears or sits underneath, and moves it only when it
 * leaves forward or comes back.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.fragments.dialog.NucleusLogoutDialogFragment;
import com.calnorio.mobileapp.utils.ViewUtil;

public class SettingsMainFragment extends SettingsFragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = SettingsMainFragment.class.getSimpleName();

    private RelativeLayout yourAccountRow;
    private RelativeLayout contactUsRow;
    private RelativeLayout legalRow;
    private RelativeLayout logoutRow;
    private NucleusTextView logoutTextView;
    private FrameLayout closeButton;
    private TextView appVersionTextView;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Trims the back stack when the menu is created so that navigation restarts from here.
        clearBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must be found before listeners attach to them and before the
        // version label is filled.
        initViews(view);
        registerListeners();
        displayAppVersion();
    }

    private void initViews(View view) {
        // close button
        closeButton = (FrameLayout) view.findViewById(R.id.main_fragment_back_button_container);
        yourAccountRow = (RelativeLayout) view.findViewById(R.id.settingsRowYourAccount);
        contactUsRow = (RelativeLayout) view.findViewById(R.id.settingsRowContactUs);
        legalRow = (RelativeLayout) view.findViewById(R.id.settingsRowLegal);
        logoutRow = (RelativeLayout) view.findViewById(R.id.settingsRowLogOut);
        appVersionTextView = (TextView) view.findViewById(R.id.version_name);
        logoutTextView = (NucleusTextView) view.findViewById(R.id.settings_main_logout_textview);
    }

    private void displayAppVersion() {
        // The label text is a fixed literal. The label is made clickable here, since
        // registerListeners does not attach it.
        String versionName = "v3.2.29";
        appVersionTextView.setText(versionName);
        appVersionTextView.setOnClickListener(this);
    }

    private void displayLogoutDialog() {
        NucleusLogoutDialogFragment logoutDialogFragment = new NucleusLogoutDialogFragment();
        // Shown through this fragment's manager under the tag Logout; the dialog handles the
        // confirmation itself.
        logoutDialogFragment.show(getFragmentManager(), "Logout");
    }

    private void registerListeners() {
        closeButton.setOnClickListener(this);
        closeButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        yourAccountRow.setOnClickListener(this);
        yourAccountRow.setOnTouchListener(ViewUtil.listItemTouchListener);
        contactUsRow.setOnClickListener(this);
        contactUsRow.setOnTouchListener(ViewUtil.listItemTouchListener);
        legalRow.setOnClickListener(this);
        legalRow.setOnTouchListener(ViewUtil.listItemTouchListener);
        logoutRow.setOnClickListener(this);
        // The logout row uses this fragment's own touch listener to recolor its text, unlike the
        // shared list-item listener on the other rows.
        logoutRow.setOnTouchListener(this);
    }


    //
    // Methods for OnClickListener and OnTouchListener
    //
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_fragment_back_button_container:
                getSettingsActivity().onBackPressed();
                break;
            case R.id.settingsRowYourAccount:
                getSettingsActivity().editAccount();
                break;
            case R.id.settingsRowContactUs:
                getSettingsActivity().contactUs();
                break;
            case R.id.settingsRowLegal:
                getSettingsActivity().viewLegal();
                break;
            case R.id.settingsRowLogOut:
                displayLogoutDialog();
                break;
            case R.id.version_name:
                // Tapping the version label shows the WebRTC library version from
                // NucleusCommunication as a short toast.
                Toast.makeText(getSettingsActivity(), "WebRTC version " + NucleusCommunication.GetGlobal().getWebRTCVersion(), Toast.LENGTH_SHORT).show();
            default:
                break;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float from = 0;
        float to = 0;
        String property = "translationX";

        // Differs from the base animation. Going forward, the menu stays at 0 when it enters and
        // slides left by the width when another screen covers it. Going backward, it slides in
        // from -width, and it stays in place when it leaves.
        if (getSettingsActivity().isForward()) {
            if (enter) {
                from = 0;
                to = 0;
            }
            else {
                from = 0;
                to = -size.x;
            }
        }
        else {
            if (enter) {
                from = -size.x;
                to = 0;
            }
            else {
                from = 0;
                to = 0;
            }
        }

        Animator animator = ObjectAnimator.ofFloat(this, property, from, to);
        animator.setDuration(400);
        return animator;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press highlights the logout text; cancel, up or button release restores the dialog
        // message color.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                logoutTextView.setTextColor(getResources().getColor(R.color.nucleus_action_button_blue));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_RELEASE:
            case MotionEvent.ACTION_UP:
                logoutTextView.setTextColor(getResources().getColor(R.color.txt_dialog_message));
        }
        // Returning false lets the event continue to the click listener, so onClick still opens
        // the logout dialog.
        return false;
    }
}
