/*
 * Lets the user request a password reset email. The reset button is enabled only while the trimmed
 * email text is non-empty, and performAction sends the untrimmed text to MyUser.resetPassword with
 * this fragment as the callback. onSuccess turns the feedback view into a fading-in success
 * banner; onFailure and onError replace the reply text with fixed messages. Once a request has
 * been made, any edit that makes the text differ from what was sent restores the button label and
 * hides the feedback message. The getters at the end hand the base class its button, message view,
 * scroll view and default error text.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.calnorio.asset.controls.NucleusEditText;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.MyUser;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class OnboardingForgotPasswordFragment extends OnboardingActionFragment
        implements View.OnClickListener, TextWatcher {
    private static final String TAG =
            OnboardingForgotPasswordFragment.class.getSimpleName();

    private FrameLayout backBtn;
    private NucleusEditText emailField;
    private NucleusTextView feedbackMessageView;
    private NucleusActionButton resetPasswordBtn;
    private ScrollView scrollView;
    /**
     * The exact text sent by the last request; empty until the first one.
     */
    private String prevEnteredEmail = "";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_forgot_password,
                container,
                false);
        initViews(view);
        registerListeners();

        return view;
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(
                R.id.onboarding_forgot_password_back_btn_container);
        emailField = (NucleusEditText) view.findViewById(R.id.forgot_password_email_field);

        feedbackMessageView = (NucleusTextView) view.findViewById(R.id.forgot_password_feedback_message);

        resetPasswordBtn = (NucleusActionButton) view.findViewById(
                R.id.onboarding_forgot_password_action_button);
        resetPasswordBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        // The same label that afterTextChanged restores after an edit.
        resetPasswordBtn.populate(getResources().getString(
                R.string.str_forgot_password_success_title));
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        // The keyboard opens on the email field as soon as the views are found.
        getOnboardingActivity().showKeyboard(emailField);
    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        emailField.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_forgot_password_back_btn_container:
                back();
                break;
            default:
                // Every other id goes to the base class.
                super.onClick(v);
                break;
        }
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        if (!prevEnteredEmail.equals(s.toString())) {
            resetPasswordBtn.populate(getString(R.string.str_forgot_password_success_title));
            feedbackMessageView.setVisibility(View.GONE);
        }

        // Recomputed on each edit: "   " trims to empty and disables the button, while " a "
        // enables it.
        resetPasswordBtn.setEnabled(!emailField.getText().toString().trim().isEmpty());
    }

    @Override
    protected void performAction() throws NucleusInputInvalidException {
        // Saved untrimmed, matching the text sent, so the comparison in afterTextChanged is exact.
        prevEnteredEmail = emailField.getText().toString();
        MyUser.getGlobal().resetPassword(
                emailField.getText().toString(),
                this
        );
    }

    @Override
    public void onFailure(String errorMsg) {
        // The reply's message is discarded in favour of the connection-trouble string before the
        // base handling runs.
        super.onFailure(getResources().getString(R.string.str_trouble_connection));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Does not call super: whatever the code, it ends loading in the error state and shows the
        // invalid-email message.
        getActionButton().onLoadingFinished(NucleusActionButton.ON_ERROR);
        onHandleErrorStates(getString(R.string.onboarding_forgot_password_invalid_email_msg));
    }

    @Override
    public void onSuccess() {
        // Base handling runs first; then the error message view is reused as a success banner with
        // its own background, faded from alpha 0 to 1 over 400 ms.
        super.onSuccess();

        feedbackMessageView.setBackground(
                getResources().getDrawable(R.drawable.onboarding_success_message));
        feedbackMessageView.setText(
                getResources().getString(R.string.onboarding_forgot_password_success_message));
        feedbackMessageView.setAlpha(0.0f);
        feedbackMessageView.setVisibility(View.VISIBLE);
        feedbackMessageView.animate()
                .alpha(1.0f)
                .setDuration(400)
                .start();
        // Taps on the banner are not handled.
        feedbackMessageView.setClickable(false);
    }

    @Override
    protected NucleusActionButton getActionButton() {
        return resetPasswordBtn;
    }

    @Override
    protected NucleusTextView getErrorMessageTextView() {
        return feedbackMessageView;
    }

    @Override
    protected String getDefaultErrorMessage() {
        return getResources().getString(R.string.generic_error_dialog_message);
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }
}
