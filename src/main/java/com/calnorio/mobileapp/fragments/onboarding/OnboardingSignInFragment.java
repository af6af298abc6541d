package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.calnorio.asset.controls.NucleusEditText;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.MyUser;
import com.calnorio.data.constants.ErrorCodes;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class OnboardingSignInFragment extends OnboardingActionFragment implements View.OnClickListener, TextWatcher, NucleusCallback, View.OnTouchListener {

    private static final String TAG = OnboardingSignInFragment.class.getSimpleName();
    private static final String ANALYTICS_SCREEN_NAME_USER = "onboarding_sign_in_existing_user";
    private static final String ANALYTICS_SCREEN_NAME_ADMIN = "onboarding_sign_in_family_admin";

    /**
     * Set once in onCreate. When false, the admin sub-label is hidden and the user analytics name
     * is reported.
     */
    private boolean isAdmin = false;

    private FrameLayout backBtn;
    private NucleusEditText emailField, passwordField;
    private NucleusTextView forgotPasswordBtn, errorMessageView;
    private NucleusTextView adminSignInLabel;
    private NucleusActionButton signInBtn;
    private ScrollView scrollView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments is dereferenced directly, so this fragment needs an arguments bundle. A
        // missing admin flag means a regular user.
        isAdmin = args.getBoolean("com.calnorio.mobileapp.fragment.bundle.ADMIN_SIGN_IN", false);
    }

    @Override
    public void onResume() {

        super.onResume();

        ViewUtil.tintStatusBar(getActivity(), getResources().getColor(R.color.nucleus_blue));
    }

    @Override
    public void onPause() {

        super.onPause();

        // Hides the keyboard on pause so it does not stay up over the next screen.
        getOnboardingActivity().hideKeyboard();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboarding_signin, container, false);
        initView(view);
        registerListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Focuses the email field and opens the keyboard as soon as the view exists.
        emailField.requestFocus();
        getOnboardingActivity().showKeyboard(emailField);

        Bundle args = getArguments();
        String email = args.getString("com.calnorio.mobileapp.fragment.bundle.SIGN_IN_EMAIL", "");
        emailField.setText(email);
        emailField.setSelection(email.length());
    }

    private void initView(View view) {

        adminSignInLabel = (NucleusTextView) view.findViewById(R.id.sub_label);
        // INVISIBLE rather than GONE keeps the label's space, so the layout is the same for admins
        // and regular users.
        int visibility = (isAdmin)? View.VISIBLE : View.INVISIBLE;
        adminSignInLabel.setVisibility(visibility);

        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_signin_back_btn_container);
        signInBtn = (NucleusActionButton) view.findViewById(R.id.onboarding_signin_action_button);
        signInBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        signInBtn.populate(getResources().getString(R.string.common_signin_button_text));

        emailField = (NucleusEditText) view.findViewById(R.id.signin_email_field);
        passwordField = (NucleusEditText) view.findViewById(R.id.signin_password_field);
        forgotPasswordBtn = (NucleusTextView) view.findViewById(R.id.signin_forgot_password_btn);
        errorMessageView = (NucleusTextView) view.findViewById(R.id.signin_error_message);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
    }

    private void registerListeners() {

        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        // The forgot-password link uses this fragment's onTouch for its pressed color. The back
        // button uses the shared nav touch listener.
        forgotPasswordBtn.setOnTouchListener(this);
        forgotPasswordBtn.setOnClickListener(this);
        emailField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);
    }

    @Override
    public void next() {

        // Here "next" means the forgot-password screen. The forgot-password link is what calls it.
        getOnboardingActivity().goToForgotPassword();
    }

    @Override
    public String getBackstackFlag() {

        return TAG;
    }

    @Override
    public String getScreenName() {

        return (isAdmin)? ANALYTICS_SCREEN_NAME_ADMIN : ANALYTICS_SCREEN_NAME_USER;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.signin_forgot_password_btn:
                next();
                break;

            case R.id.onboarding_signin_back_btn_container:
                back();
                break;

            // Ids not handled here go to the base class's onClick.
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {

        // Whitespace-only input counts as empty. For example, an email of "  " keeps the button
        // disabled even with a password typed.
        signInBtn.setEnabled(
                !emailField.getText().toString().trim().isEmpty() &&
                        !passwordField.getText().toString().trim().isEmpty());
    }

    @Override
    protected void performAction() throws NucleusInputInvalidException {

        // Sends the text exactly as typed, without the trim used for enabling the button. Results
        // come back through onSuccess, onFailure or onError below.
        MyUser.getGlobal().login(emailField.getText().toString(), passwordField.getText().toString(), this);
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        getOnboardingActivity().hideKeyboard();

        // After 500 ms, routes by the global user's state. A new admin has the password stored on
        // the activity and goes to admin first-time sign-in. Otherwise, a user whose thumbnail is
        // non-null and is not the literal string "null" goes to the main activity, and everyone
        // else goes to the photo step.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(MyUser.getGlobal().getIsAdmin() && MyUser.getGlobal().getIsNew()){
                    getOnboardingActivity().setPassword(passwordField.getText().toString());
                    getOnboardingActivity().goToAdminFirstTimeSignin();
                }
                else if(MyUser.getGlobal().getThumb() != null &&
                        !MyUser.getGlobal().getThumb().equals("null"))
                    IntentUtil.startMainActivity(getOnboardingActivity().getApplicationContext(), true);
                else
                    IntentUtil.startPhotoActivity(getOnboardingActivity(), true);
            }
        }, 500);
    }

    @Override
    public void onFailure(String errorMsg) {

        // Whatever message the failure carried, the base shows the connection-trouble string
        // instead.
        super.onFailure(getResources().getString(R.string.str_trouble_connection));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

        Log.d(TAG, "user login onError! code: " + errorCode);

        // Email not yet approved: continue to approval or photo step
        if(errorCode == ErrorCodes.USER_LOGIN_USER_EMAIL_NOT_APPROVED){

            Log.d(TAG, "user login user email not approved! code: " + errorCode);
            // Uses the same thumbnail test as onSuccess. With a photo, the user goes to the
            // family-approval check; without one, to the photo step.
            if(MyUser.getGlobal().getThumb() != null &&
                    !MyUser.getGlobal().getThumb().equals("null")) {

                getOnboardingActivity().verifyFamilyApproval();
            }
            else{
                Log.d(TAG, "user login error no photo!!!" + errorCode);
                IntentUtil.startPhotoActivity(getOnboardingActivity(), true);
            }
        }

        else {
            // Every other error code goes to the base class with its original message.
            super.onError(errorCode, errorMsg);
        }
    }

    /**
     * This getter and the three after it give the base class the views and default text it works
     * with.
     */
    @Override
    protected NucleusActionButton getActionButton() {

        return signInBtn;
    }

    @Override
    protected NucleusTextView getErrorMessageTextView() {

        return errorMessageView;
    }

    @Override
    protected String getDefaultErrorMessage() {

        return getResources().getString(R.string.onboarding_signin_default_error_msg);
    }

    @Override
    protected ScrollView getScrollView() {

        return scrollView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // ACTION_DOWN dims the link to the dialog-message color, and up, release or cancel
        // restores white. Returning false lets the click still reach onClick.
        switch(event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_RELEASE:
            case MotionEvent.ACTION_UP:
                forgotPasswordBtn.setTextColor(getResources().getColor(R.color.white));
                break;

            case MotionEvent.ACTION_DOWN:
                forgotPasswordBtn.setTextColor(getResources().getColor(R.color.txt_dialog_message));
                break;
        }

        return false;
    }
}
