/*
 * Asks for a new password for the email held by the onboarding activity, and checks it on the
 * device with DataValidator.assertPassword. performAction records the entry, validates it and, if
 * that passes, calls onSuccess directly; onSuccess calls next, which saves the password on the
 * activity and calls goToPasswordConfirm. A rejected password makes assertPassword throw, so
 * onSuccess is not reached; onInvalidInputError always shows the same generic message.
 * previousEnteredPassword lets afterTextChanged clear the error state and show the footer again
 * only after the text changes.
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
import com.calnorio.data.validators.DataValidator;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class OnboardingPasswordFragment extends OnboardingActionFragment implements View.OnClickListener, TextWatcher {

    private static final String TAG = OnboardingPasswordFragment.class.getSimpleName();
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_create_password";

    private FrameLayout backBtn;
    private NucleusEditText passwordField;
    private NucleusActionButton nextBtn;
    private NucleusTextView feedbackMsgView;
    private NucleusTextView emailTextView;
    private ScrollView scrollView;
    private NucleusTextView footerText;
    /**
     * The password last submitted, whether it passed or not; it is null before the first submit.
     */
    private String previousEnteredPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_password, container, false);

        initViews(rootView);
        registerListeners();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passwordField.requestFocus();

        getOnboardingActivity().showKeyboard(passwordField);
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_password_back_btn_container);
        nextBtn = (NucleusActionButton) view.findViewById(R.id.onboarding_password_action_btn);
        nextBtn.populate(getResources().getString(R.string.str_next));
        nextBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        emailTextView = (NucleusTextView) view.findViewById(R.id.onboarding_password_email_label);
        // Shows the email stored on the onboarding activity, which an earlier step must have set
        // before this view is built.
        emailTextView.setText(getOnboardingActivity().getEmail());
        passwordField = (NucleusEditText) view.findViewById(R.id.onboarding_password_field);
        feedbackMsgView = (NucleusTextView) view.findViewById(R.id.onboarding_password_feedback_msg);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        footerText = (NucleusTextView) view.findViewById(R.id.footer_message);
    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        passwordField.addTextChangedListener(this);
    }

    @Override
    public void next() {
        // Saves the password on the activity before calling goToPasswordConfirm.
        getOnboardingActivity().setPassword(passwordField.getText().toString());
        getOnboardingActivity().goToPasswordConfirm();
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        next();
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    protected void performAction() throws NucleusInputInvalidException {
        // The footer stays hidden after a submit until the text is edited to something different.
        footerText.setVisibility(View.GONE);
        String password = passwordField.getText().toString();
        // Recorded before validation, so a rejected password also counts as submitted, and
        // retyping exactly that text keeps the error shown.
        previousEnteredPassword = password;
        // Throws NucleusInputInvalidException when the password is rejected, which ends
        // performAction before onSuccess.
        DataValidator.assertPassword(password);
        onSuccess();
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
        return getString(R.string.onboarding_password_generic_error_message);
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public String getScreenName() {
        return ANALYTICS_SCREEN_NAME;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_password_back_btn_container:
                back();
                break;

            default:
                super.onClick(v);
        }
    }

    @Override
    public void onInvalidInputError(int errorCode) {
        footerText.setVisibility(View.GONE);
        getActionButton().onLoadingFinished(NucleusActionButton.ON_ERROR);
        // The errorCode is not used; every invalid input gets the generic password message.
        onHandleErrorStates(getString(R.string.onboarding_password_generic_error_message));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty text enables the button, including spaces, since the text is not trimmed
        // here.
        nextBtn.setEnabled(!s.toString().isEmpty());

        // Differing from the last submitted password hides the feedback, resets the button label
        // and brings the footer back.
        if (!s.toString().equals(previousEnteredPassword)) {
            feedbackMsgView.setVisibility(View.GONE);
            nextBtn.populate(getString(R.string.str_next));
            footerText.setVisibility(View.VISIBLE);
        }
    }
}
