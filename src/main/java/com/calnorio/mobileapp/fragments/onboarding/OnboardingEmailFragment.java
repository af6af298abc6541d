/*
 * Collects an email address during onboarding, asks the shared user object whether it is already
 * registered, and moves to email verification when that check succeeds. The fragment is its own
 * callback for the check: performAction records the submitted text and starts the request,
 * onSuccess stores the address in the onboarding activity and navigates, and onError turns the two
 * email-in-use codes into a dialog offering sign-in. Clicks from that dialog come back through
 * onClick, because the dialog is built with this fragment as its listener. A text watcher keeps
 * the next button's enabled state and the feedback message in step with edits, and the terms and
 * privacy links slide a web view up over the form.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.calnorio.asset.controls.NucleusEditText;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.MyUser;
import com.calnorio.data.constants.ErrorCodes;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.fragments.dialog.NucleusChoiceAlertDialog;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class OnboardingEmailFragment extends OnboardingActionFragment implements View.OnClickListener, TextWatcher, View.OnTouchListener {
    private static final String TAG = OnboardingEmailFragment.class.getSimpleName();

    private FrameLayout backBtn;
    private NucleusActionButton nextBtn;
    private NucleusTextView feedbackMsgView;
    private NucleusTextView termsOfServiceBtn;
    private NucleusTextView privacyPolicyBtn;
    private NucleusEditText emailField;
    private RelativeLayout termsContainer;
    private RelativeLayout termsViewCloseBtn;
    private WebView termsWebView;
    private ScrollView scrollView;

    /**
     * Set true when the terms panel starts sliding in and false when it starts sliding out, not
     * when either animation ends; read through isTermsViewOnScreen().
     */
    private boolean isTermsViewOnScreen = false;
    private NucleusChoiceAlertDialog emailExistsAlertDialog;
    /**
     * Last address passed to the existence check; afterTextChanged compares edits against it to
     * decide whether the feedback from that check no longer applies.
     */
    private String prevEnteredEmail = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_email, container, false);
        initViews(view);
        registerListener();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is requested first so the keyboard opened for the field has a focused target as
        // soon as the screen appears.
        emailField.requestFocus();
        getOnboardingActivity().showKeyboard(emailField);
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_email_back_btn_container);

        nextBtn = (NucleusActionButton) view.findViewById(R.id.onboarding_email_action_btn);
        // The label set here is restored by afterTextChanged once the text moves away from the
        // last submitted address.
        nextBtn.populate(getResources().getString(R.string.str_next));
        nextBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        feedbackMsgView = (NucleusTextView) view.findViewById(R.id.onboarding_email_feedback_msg);
        termsOfServiceBtn = (NucleusTextView) view.findViewById(R.id.onboarding_email_terms_of_service_btn);
        privacyPolicyBtn = (NucleusTextView) view.findViewById(R.id.onboarding_email_privacy_policy_btn);
        emailField = (NucleusEditText) view.findViewById(R.id.onboarding_email_field);
        termsContainer = (RelativeLayout) view.findViewById(R.id.terms_view);
        termsViewCloseBtn = (RelativeLayout) view.findViewById(R.id.onboarding_email_terms_view_close_btn);
        termsWebView = (WebView) view.findViewById(R.id.onboarding_email_terms_webview);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);
    }

    private void registerListener() {
        // The back and close buttons use shared touch feedback from ViewUtil, while the two legal
        // links use this fragment's onTouch, which recolours their text.
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        termsOfServiceBtn.setOnTouchListener(this);
        termsOfServiceBtn.setOnClickListener(this);
        privacyPolicyBtn.setOnTouchListener(this);
        privacyPolicyBtn.setOnClickListener(this);
        termsViewCloseBtn.setOnTouchListener(ViewUtil.listItemTouchListener);
        termsViewCloseBtn.setOnClickListener(this);
        emailField.addTextChangedListener(this);
    }

    @Override
    public void next() {
        // The address is stored in the activity before navigating because the verification screen
        // reads it from the activity in its onCreate.
        getOnboardingActivity().hideKeyboard();
        getOnboardingActivity().setEmail(emailField.getText().toString());
        getOnboardingActivity().goToEmailVerification();
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        // The feedback view gets the success background before next() leaves the screen.
        feedbackMsgView.setBackground(getResources().getDrawable(R.drawable.onboarding_success_message));
        next();
    }

    @Override
    public void onFailure(String errorMsg) {
        // The callback's own message is dropped and replaced by the connection-trouble string
        // before the superclass handles the failure.
        super.onFailure(getResources().getString(R.string.str_trouble_connection));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        super.onError(errorCode, errorMsg);
        // For these two codes the address is already taken: a sign-in dialog is shown, and the
        // error text view is set to GONE after the superclass handling, so the dialog is the
        // visible response.
        if (errorCode == ErrorCodes.USER_CREATE_ACCOUNT_EMAIL_IN_USE || errorCode == ErrorCodes.USER_EMAIL_VERIFICATION_EMAIL_ALREADY_EXISTS) {
            showSignInChoiceDialog();
            getErrorMessageTextView().setVisibility(View.GONE);
        }
    }

    @Override
    protected void performAction() throws NucleusInputInvalidException {
        String email  = emailField.getText().toString();
        prevEnteredEmail = email;
        // This fragment is the callback, so the reply arrives in onSuccess, onFailure or onError.
        MyUser.getGlobal().checkUserExists(email, this);
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_email_terms_of_service_btn:
                showTermsView("http://data-dev.vendor.example/inapp/legal.html");
                break;
            case R.id.onboarding_email_privacy_policy_btn:
                showTermsView("http://data-dev.vendor.example/inapp/privacy.html");
                break;
            case R.id.onboarding_email_back_btn_container:
                back();
                break;
            case R.id.onboarding_email_terms_view_close_btn:
                hideTermsView();
                break;
            // The two dialog buttons land here because showSignInChoiceDialog hands this fragment
            // to the dialog as its listener.
            case R.id.dialog_negative_button:
                emailExistsAlertDialog.dismiss();
                // Refocusing and the keyboard are posted 100 ms later on a Handler for the current
                // thread, so they run after dismiss() has returned rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emailField.requestFocus();
                        getOnboardingActivity().showKeyboard(emailField);
                    }
                }, 100);
                break;
            case R.id.dialog_positive_button:
                emailExistsAlertDialog.dismiss();
                // The text currently in the field is handed to the sign-in screen.
                getOnboardingActivity().goToSignIn(false, emailField.getText().toString());
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    // show the terms or privacy webview
    private void showTermsView(String url) {
        getOnboardingActivity().hideKeyboard();
        isTermsViewOnScreen = true;
        termsWebView.loadUrl(url);
        // The panel is first placed one measured height below its resting spot and then animated
        // back to zero over 400 ms; a panel 1200 px tall starts 1200 px down and slides up into
        // place.
        termsContainer.setTranslationY(termsContainer.getMeasuredHeight());
        termsContainer.animate().setDuration(400).translationY(0).start();
    }

    public void hideTermsView() {
        isTermsViewOnScreen = false;
        // Reverses showTermsView by sliding the panel down by its own height; focus and the
        // keyboard return to the email field at once, not after the 400 ms animation.
        termsContainer.animate().setDuration(400).translationY(termsContainer.getMeasuredHeight()).start();
        emailField.requestFocus();
        getOnboardingActivity().showKeyboard(emailField);
    }

    private void showSignInChoiceDialog() {
        String title = getResources().getString(R.string.onboarding_email_alert_title);
        String message = getResources().getString((R.string.onboarding_email_alert_message));
        String positiveBtnText = getResources().getString((R.string.onboarding_email_alert_positive_btn));
        String negativeBtnText = getResources().getString((R.string.okay_button));

        // Kept in a field so onClick can dismiss it; this fragment is the dialog's click listener.
        emailExistsAlertDialog = new NucleusChoiceAlertDialog(getOnboardingActivity(),
                title, message, positiveBtnText, negativeBtnText, false, this);
        emailExistsAlertDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Hooks that hand the superclass this screen's button, message view, default error text and
     * scroll view.
     */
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
        return getString(R.string.onboarding_email_default_error);
    }

    @Override
    public String getScreenName() {
        return ANALYTICS_SCREEN_NAME;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Public so code outside the fragment can ask whether the panel is showing.
     */
    public boolean isTermsViewOnScreen() {
        return isTermsViewOnScreen;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The next button is enabled only while the field holds text.
        nextBtn.setEnabled(!s.toString().isEmpty());
        // Feedback is cleared and the label restored only when the text differs from the last
        // submitted address; editing back to exactly that address leaves the feedback as it is.
        if (!s.toString().equals(prevEnteredEmail)) {
            feedbackMsgView.setVisibility(View.GONE);
            nextBtn.populate(getString(R.string.str_next));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Registered only on the two legal links, both NucleusTextView, which is what makes the
        // cast hold.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((NucleusTextView) v).setTextColor(getResources().getColor(R.color
                        .txt_dialog_message));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                ((NucleusTextView) v).setTextColor(getResources().getColor(R.color.white));
                break;
        }
        // Returning false leaves the event unconsumed, so the click listener still fires on
        // release.
        return false;
    }

    private static final String ANALYTICS_SCREEN_NAME = "onboarding_enter_email";
}
