/*
 * Waits for the user to confirm the address entered on the previous onboarding screen and moves on
 * to the password step once the server reports it verified. The address is read from the
 * onboarding activity in onCreate; a connectivity receiver registered in onResume sends the first
 * verification email when the network is up, and from then on checkEmailVerified schedules a
 * single verify call five seconds ahead. Each failed or erroring verify reply schedules the next
 * one while the network is available, so polling is a chain of one-shot posts on verifyHandler
 * that onPause cuts and onResume restarts. A separate resend button sends the email again and
 * shows the outcome on the button for two seconds.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.MainLoopHandler;
import com.calnorio.data.MyUser;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.fragments.dialog.NucleusChoiceAlertDialog;
import com.calnorio.mobileapp.utils.NetworkUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;
import com.calnorio.mobileapp.views.NucleusButton;

/**
 * The fragment in charge of instructing the user to check his email inbox
 */
public class OnboardingEmailVerificationFragment extends OnboardingFragment implements View.OnClickListener {
    private static final String TAG = OnboardingEmailVerificationFragment.class.getSimpleName();

    private FrameLayout backBtn;
    private NucleusButton changeEmailBtn;
    private NucleusActionButton resendEmailBtn;
    private NucleusTextView detail;
    private NucleusTextView footerDetail;

    private NucleusChoiceAlertDialog emailExistsAlertDialog;
    /**
     * Taken from the activity once in onCreate; shown in the detail text and sent with every email
     * and verify request.
     */
    private String email;

    private EmailVerificationCallback emailVerificationCallback;
    private ResendEmailCallback resendEmailCallback;
    /**
     * Carries both the polling runnable and the delayed move to the password step, so removing all
     * its messages in onDestroy cancels both.
     */
    private Handler verifyHandler;
    private Runnable verifyRunnable;
    private VerifyConnectivityBroadcastReceiver connectivityBroadcastReceiver;

    /**
     * Becomes true only on a successful first send; it decides whether resuming or regaining
     * connectivity polls or sends the first email, and stays false after a failed send so the next
     * connected broadcast tries again.
     */
    private boolean initialEmailSent = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the view is built because initViews formats it into the detail text.
        email = getOnboardingActivity().getEmail();
        initVerifyEmailHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_email_verification, container, false);
        initViews(view);
        // Created before onResume can first post the polling runnable, which reads
        // emailVerificationCallback only when it runs.
        initCallbacks();
        registerListeners();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getOnboardingActivity().hideKeyboard();
    }

    /**
     * Called only from the connectivity receiver while no email has been sent yet. On success it
     * starts polling, or leaves that to onResume while the screen is paused.
     */
    private void sendInitialEmail() {
        try {
            MyUser.getGlobal().sendMobileEmailVerification(email, new NucleusCallback() {
                @Override
                public void onSuccess() {
                    initialEmailSent = true;
                    // A success while paused only sets the flag; onResume then starts polling.
                    if (isResumed())
                        checkEmailVerified();
                }

                @Override
                public void onFailure(String errorString) {
                    // Replies after the fragment lost its activity are ignored, since the message
                    // reads the fragment's resources.
                    if (getOnboardingActivity() != null)
                        displayNetworkUnavailableMessage();
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    if (getOnboardingActivity() != null)
                        displayNetworkUnavailableMessage();
                }
            });
        } catch (NucleusInputInvalidException e) {
            e.printStackTrace();
        }
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_email_verification_back_btn_container);

        changeEmailBtn = (NucleusButton) view.findViewById(R.id.onboarding_email_verification_change_email_btn);

        resendEmailBtn = (NucleusActionButton) view.findViewById(R.id.onboarding_email_verification_resend_btn);
        resendEmailBtn.populate(getString(R.string.onboarding_email_verification_resend_btn));
        resendEmailBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        resendEmailBtn.setEnabled(true);

        detail = (NucleusTextView) view.findViewById(R.id.onboarding_email_verification_detail);

        // The address is inserted before Html.fromHtml parses the text, so markup in the string
        // resource is rendered around it.
        String formatString = String.format(getResources().getString(R.string.onboarding_email_verification_detail), email);
        detail.setText(Html.fromHtml(formatString));

        footerDetail = (NucleusTextView) view.findViewById(R.id.onboarding_email_verification_footer_detail);
    }

    private void initCallbacks() {
        resendEmailCallback = new ResendEmailCallback();
        emailVerificationCallback = new EmailVerificationCallback();
    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        changeEmailBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        changeEmailBtn.setOnClickListener(this);
        resendEmailBtn.setOnClickListener(this);
    }

    private void initVerifyEmailHandler() {
        verifyHandler = new Handler();
        // Built once and reused for every poll, so removeCallbacks in onPause can find and drop a
        // pending check by identity.
        verifyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    MyUser.getGlobal().verify(email, emailVerificationCallback);
                } catch (NucleusInputInvalidException e) {
                    e.printStackTrace();
                }
            }
        };// This runs every 5 seconds to check if email is verified
    }

    private void resendVerificationEmail() {
        // The loading animation starts before the request; ResendEmailCallback ends it with the
        // result.
        resendEmailBtn.animateLoading();
        try {
            MyUser.getGlobal().sendMobileEmailVerification(email, resendEmailCallback);
        } catch (NucleusInputInvalidException e) {
            e.printStackTrace();
        }
    }

    private void resetResendBtn() {
        // The reset comes two seconds later so the success, failure or error state stays visible
        // on the button first.
        Handler handler = new MainLoopHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resendEmailBtn.reset();
            }
        }, 2000);
    }

    private void checkEmailVerified() {
        // Puts the footer back to its neutral state, with no background, the sixty_perc_white
        // colour and the waiting text, undoing displayNetworkUnavailableMessage before the next
        // check is scheduled.
        footerDetail.setBackground(null);
        footerDetail.setTextColor(getResources().getColor(R.color.sixty_perc_white));
        footerDetail.setText(getResources().getString(R.string.onboarding_email_verification_footer_msg));

        Log.d(TAG, "email: " + email);
        // Each call posts one check 5000 ms out; the chain continues only through
        // EmailVerificationCallback's failure and error paths.
        verifyHandler.postDelayed(verifyRunnable, 5000);
    }

    private void displayNetworkUnavailableMessage() {
        footerDetail.setTextColor(getResources().getColor(R.color.white));
        footerDetail.setText(getResources().getString(R.string.str_internet_connection_safety_stop));
        footerDetail.setBackground(getResources().getDrawable(R.drawable.onboarding_error_message));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling cut by onPause; before the first email is sent, the receiver registered
        // below handles sending instead.
        if (initialEmailSent) {
            checkEmailVerified();
        }

        // A new receiver each resume, unregistered in onPause, so connectivity changes are handled
        // only while the screen is resumed.
        connectivityBroadcastReceiver = new VerifyConnectivityBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getOnboardingActivity().registerReceiver(connectivityBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending verify check so no new poll starts while paused.
        verifyHandler.removeCallbacks(verifyRunnable);
        if (connectivityBroadcastReceiver != null) {
            getOnboardingActivity().unregisterReceiver(connectivityBroadcastReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen left before the password step opened does not open it.
        verifyHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void next() {
        // Reached from EmailVerificationCallback 750 ms after verification succeeds.
        getOnboardingActivity().goToPasswordFragment();
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    public String getScreenName() {
        return ANALYTICS_SCREEN_NAME;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_email_verification_back_btn_container:
                back();
                break;
            case R.id.onboarding_email_verification_resend_btn:
                resendVerificationEmail();
                break;
            // Changing the address goes back the same way as the back button, to the screen where
            // it was entered.
            case R.id.onboarding_email_verification_change_email_btn:
                back();
                break;
            default:
                break;
        }
    }

    private class EmailVerificationCallback implements NucleusCallback {

        @Override
        public void onSuccess() {
            // Waits 750 ms after verification before moving to the password step. A reply that
            // comes after the screen closed moves nothing.
            if (getOnboardingActivity() == null)
                return;
            verifyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            }, 750);
        }

        @Override
        public void onFailure(String errorString) {
            // While the network is down the footer shows the error instead of polling again, and a
            // later connected broadcast resumes polling; with the network up, the failure counts
            // as not yet verified and another check is posted 5000 ms out.
            if (getOnboardingActivity() != null) {
                if (!NetworkUtil.isNetworkAvailable(getOnboardingActivity())) {
                    displayNetworkUnavailableMessage();
                } else {
                    checkEmailVerified();
                }
            }
        }

        @Override
        public void onError(int errorCode, String errorString) {
            // Same handling as onFailure; the error code is not inspected.
            if (getOnboardingActivity() != null) {
                if (!NetworkUtil.isNetworkAvailable(getOnboardingActivity())) {
                    displayNetworkUnavailableMessage();
                } else {
                    checkEmailVerified();
                }
            }
        }
    }

    private class ResendEmailCallback implements NucleusCallback {

        @Override
        public void onSuccess() {
            // Each outcome ends the loading animation with its matching state and schedules the
            // reset.
            resendEmailBtn.onLoadingFinished(NucleusActionButton.ON_SUCCESS);
            resetResendBtn();
        }

        @Override
        public void onFailure(String errorString) {
            resendEmailBtn.onLoadingFinished(NucleusActionButton.ON_FAILURE);
            resetResendBtn();
        }

        @Override
        public void onError(int errorCode, String errorString) {
            resendEmailBtn.onLoadingFinished(NucleusActionButton.ON_ERROR);
            resetResendBtn();
        }
    }

    public class VerifyConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A disconnected state only shows the footer error; a connected one either continues
            // polling or, if no email has gone out yet, sends the first one.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A missing extra reads as false, so such a broadcast is treated as connected.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) {
                    displayNetworkUnavailableMessage();
                } else {
                    if (initialEmailSent) {
                        checkEmailVerified();
                    } else {
                        sendInitialEmail();
                    }
                }
            }
        }
    }

    private static final String ANALYTICS_SCREEN_NAME = "onboarding_verify_account";
}
