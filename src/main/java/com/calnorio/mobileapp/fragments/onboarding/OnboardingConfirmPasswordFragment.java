/*
 * Asks for the password a second time and checks it against the one held by the onboarding
 * activity. A match ends the loading as success and moves to the name screen. A mismatch reports
 * an error through the base class, which shows it below the field. Editing the text afterwards
 * re-enables the button and hides the error once the text differs from the last submitted entry.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.calnorio.asset.controls.NucleusEditText;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class OnboardingConfirmPasswordFragment extends OnboardingActionFragment implements View.OnClickListener, TextWatcher {
    /*
* vars
* */
    private static final String TAG = OnboardingConfirmPasswordFragment.class.getSimpleName();
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_confirm_password";

    /**
     * Last submitted text, kept so afterTextChanged hides the error only after the user actually
     * changes it.
     */
    private String previousEnteredPassword;

    /*
    * ui components
    * */
    private FrameLayout backBtn;
    private NucleusActionButton nextBtn;
    private NucleusEditText passwordField;
    private NucleusTextView feedbackMsgView;
    private NucleusTextView emailTextView;
    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_password_confirm, container, false);
        initViews(view);
        registerListeners();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus and keyboard are requested after the view exists, so the user can type straight
        // away.
        passwordField.requestFocus();
        getOnboardingActivity().showKeyboard(passwordField);
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_password_confirm_back_btn_container);
        nextBtn = (NucleusActionButton) view.findViewById(R.id.onboarding_password_confirm_action_btn);
        nextBtn.populate(getResources().getString(R.string.str_next));
        nextBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        emailTextView = (NucleusTextView) view.findViewById(R.id.onboarding_password_confirm_email_label);
        emailTextView.setText(getOnboardingActivity().getEmail());
        passwordField = (NucleusEditText) view.findViewById(R.id.onboarding_password_confirm_field);
        feedbackMsgView = (NucleusTextView) view.findViewById(R.id.onboarding_password_confirm_feedback_msg);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        passwordField.addTextChangedListener(this);
    }

    @Override
    protected void performAction() throws NucleusInputInvalidException {
        String password = passwordField.getText().toString();
        previousEnteredPassword = password;
        // Exact, case-sensitive comparison with the activity's stored password, which must be
        // non-null.
        if (getOnboardingActivity().getPassword().equals(password)) {
            onSuccess();
        } else {
            // Error code 0 with a fixed message; the base class still shows the
            // internet-connection text instead when no network is available.
            this.onError(0, getResources().getString(R.string.onboarding_password_confirm_error_msg));
        }
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    protected NucleusActionButton getActionButton() {
        return nextBtn;
    }

    @Override
    protected NucleusTextView getErrorMessageTextView() {
        return feedbackMsgView;
    }

    @Override
    protected String getDefaultErrorMessage() {
        // Never reached from performAction, whose error message is non-empty; a null here would
        // fall back to the generic text.
        return null;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public void onSuccess() {
        // The base call ends the loading with the success state before moving on.
        super.onSuccess();
        next();
    }

    @Override
    public void next() {
        getOnboardingActivity().goToNameFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_password_confirm_back_btn_container:
                back();
                break;
            // Any other view goes to the base click handler, which runs the submit flow; besides
            // the back container only the next button is registered.
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty field disables the button; e.g. after a failed "abd", typing "abc" hides the
        // error and resets the label, while retyping "abd" leaves the error shown.
        nextBtn.setEnabled(!s.toString().isEmpty());
        if (!s.toString().equals(previousEnteredPassword)) {
            feedbackMsgView.setVisibility(View.GONE);
            nextBtn.populate(getString(R.string.str_next));
        }
    }

    @Override
    public String getScreenName() {
        // The constant declared at the top of the class.
        return ANALYTICS_SCREEN_NAME;
    }
}
