/*
 * Shows a waiting screen until a family admin approves the signed-in user, then opens the main
 * activity. On creation it either sends an approval request through MyUser or, once a saved flag
 * records a first send, polls MyUser.verifyUserApproved on a Handler every 5 s. The resend button
 * cancels any waiting check and sends again with the resend flag set; a successful send of either
 * kind checks approval at once. A connectivity listener, attached one second after the view is
 * built, repeats the onCreate choice on each reconnect. Both callbacks share the handler, the
 * runnable and the resend flag.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.UserUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;
import com.calnorio.mobileapp.views.contacts.ConnectionStatusBarView;
import com.calnorio.mobileapp.views.onboarding.OnboardingAdminApprovalSentBar;

public class OnboardingFamilyPendingFragment extends OnboardingFragment
        implements View.OnClickListener, ConnectionStatusBarView.ConnectivityListener {
    private static final String TAG = OnboardingFamilyPendingFragment.class.getSimpleName();

    private ImageView settingsBtn;
    private ConnectionStatusBarView connectionStatusBarView;

    // Resend admin approval email view
    private NucleusButton requestAgainBtn;
    private NucleusTextView familyNameView;
    private OnboardingAdminApprovalSentBar resendStatusBar;
    /**
     * False until the resend button is pressed and never reset after that, so every later send,
     * including one from onConnected, goes out as a resend and its success takes the resend
     * branch, which does not save the sent flag.
     */
    private boolean resend = false;

    /**
     * Carries only verifyRunnable, so removeCallbacks on it cancels a waiting approval check.
     */
    private Handler handler;
    private Runnable verifyRunnable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the send-or-poll choice below, because checkIfUserApproved posts on it; the
        // no-argument constructor binds it to the current thread's looper.
        handler = new Handler();

        // Posted by checkIfUserApproved. Every failed or errored check posts it again, so polling
        // stops only on success, when the resend button cancels it or when the screen closes.
        verifyRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "checking to see family admin approved user");
                MyUser.getGlobal().verifyUserApproved(verifyFamilyCallback);
            }
        };

        // Skipped when the sent flag is already saved. The flag is saved only after a successful
        // first (non-resend) send; then polling starts here, since the connectivity listener is
        // attached too late to hear the sticky broadcast.
        if (!UserUtil.hasApprovalEmailBeenSent(getActivity())) {
            MyUser.getGlobal().sendUserApprovalRequest(resend, emailSentCallback);
        } else {
            checkIfUserApproved();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        UserUtil.onLoginSuccess(getOnboardingActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling ends with the screen.
        handler.removeCallbacks(verifyRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_family_pending, container, false);
        // Must run before registerListeners, which sets listeners on the views found here.
        initViews(view);
        registerListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        settingsBtn = (ImageView) view.findViewById(R.id.onboarding_family_pending_settings_btn);

        // Resend Admin Approval Email
        requestAgainBtn = (NucleusButton) view.findViewById(R.id.onboarding_family_pending_resend_email_btn);
        familyNameView = (NucleusTextView) view.findViewById(R.id.onboarding_family_pending_family_name_view);
        // Read once when the view is built and not updated later.
        familyNameView.setText(Family.getGlobal().getName());
        resendStatusBar = (OnboardingAdminApprovalSentBar) view.findViewById(R.id.admin_email_sent_status_bar);

        connectionStatusBarView = (ConnectionStatusBarView) view.findViewById(R.id.family_approval_connection_status_bar);
    }

    private void registerListeners() {
        settingsBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        settingsBtn.setOnClickListener(this);
        requestAgainBtn.setOnClickListener(this);
        // Until this fires, connectivity changes do not reach onConnected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectionStatusBarView.setListener(OnboardingFamilyPendingFragment.this);
            }
        }, 1000);
    }

    private void resendEmail() {
        // Set before the call, so both the request and emailSentCallback.onSuccess see the resend
        // case.
        resend = true;
        // Stays in the sending state until emailSentCallback sets the sent or the error state.
        resendStatusBar.setSendingState();
        MyUser.getGlobal().sendUserApprovalRequest(resend, emailSentCallback);
    }

    private void checkIfUserApproved() {
        // 5000 ms between approval checks. A check already waiting is replaced, so only one
        // polling chain runs however often this is called.
        handler.removeCallbacks(verifyRunnable);
        handler.postDelayed(verifyRunnable, 5000);
    }

    @Override
    public void next() {
        // Uses the application context rather than the activity.
        IntentUtil.startMainActivity(getOnboardingActivity().getApplicationContext(), true);
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    private NucleusCallback emailSentCallback = new NucleusCallback() {
        @Override
        public void onSuccess() {
            // A reply that comes after the screen closed changes nothing.
            if (getOnboardingActivity() == null) {
                return;
            }
            // Undoes the disable from onClick. In the resend branch the button stays enabled but
            // loses its click and touch listeners, so further taps do nothing; the half alpha and
            // new text mark it as used.
            requestAgainBtn.setEnabled(true);
            if (resend) {
                resendStatusBar.setSentState();
                requestAgainBtn.setOnClickListener(null);
                requestAgainBtn.setOnTouchListener(null);
                requestAgainBtn.setText(getString(R.string.onboarding_family_pending_resent_btn_text));
                requestAgainBtn.setAlpha(0.5f);
            } else {
                // First send only: with the flag saved, later onCreate and onConnected calls poll
                // instead of sending.
                UserUtil.saveApprovalEmailSentStatus(getActivity());
            }
            // Checks once right away rather than after 5 s; a failed or errored check then enters
            // the 5 s polling chain.
            MyUser.getGlobal().verifyUserApproved(verifyFamilyCallback);
        }

        @Override
        public void onFailure(String errorMsg) {
            // Updates the views on the main looper 500 ms later. No approval check is restarted
            // here, so after a failed resend polling stays stopped until a reconnect or another
            // send succeeds.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resendStatusBar.setErrorState();
                    requestAgainBtn.setEnabled(true);
                }
            }, 500);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Handled the same way as onFailure; the code and message are not used.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resendStatusBar.setErrorState();
                    requestAgainBtn.setEnabled(true);
                }
            }, 500);
        }
    };

    @Override
    public void onConnected() {
        // Same choice as onCreate, made on every reconnect. With the flag saved, the poll restarts
        // and replaces any waiting check; without it, another request goes out using the current
        // resend value.
        if (!UserUtil.hasApprovalEmailBeenSent(getActivity())) {
            MyUser.getGlobal().sendUserApprovalRequest(resend, emailSentCallback);
        } else {
            checkIfUserApproved();
        }
    }

    @Override
    public void onDisconnected() {
    }

    private NucleusCallback verifyFamilyCallback = new NucleusCallback() {
        @Override
        public void onSuccess() {
            // A reply that comes after the screen closed neither moves on nor polls again.
            if (getOnboardingActivity() != null)
                next();
        }

        @Override
        public void onFailure(String errorMsg) {
            // Failure and error both schedule another check in 5 s, so polling never gives up on
            // its own while the screen is open.
            if (getOnboardingActivity() != null)
                checkIfUserApproved();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (getOnboardingActivity() != null)
                checkIfUserApproved();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_family_pending_settings_btn:
                IntentUtil.startSettingsActivity(getOnboardingActivity());
                break;
            case R.id.onboarding_family_pending_resend_email_btn:
                // No approval check runs while the resend is in flight;
                // emailSentCallback.onSuccess starts checking again.
                handler.removeCallbacks(verifyRunnable);
                // Blocks repeat taps until a callback enables it again.
                requestAgainBtn.setEnabled(false);
                resendEmail();
                break;
        }
    }
}
