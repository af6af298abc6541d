/*
 * Collects the user's first and last names and then runs two requests in turn against the global
 * MyUser: creating the account with the email and password kept on the onboarding activity, then
 * attaching that account to the family for the stored home code. userCreated picks the step:
 * performAction and onSuccess create the account first; the first success sets the flag and starts
 * the attach, and the second success calls next, which opens the photo activity. Because the flag
 * stays set, retrying after a failed attach goes straight to the attach step. The next button is
 * enabled only while both names are non-blank.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class OnboardingNameFragment extends OnboardingActionFragment implements View.OnClickListener, TextWatcher {

    private static final String TAG = OnboardingNameFragment.class.getSimpleName();
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_enter_name";

    private FrameLayout backBtn;
    private NucleusEditText firstNameField;
    private NucleusEditText lastNameField;
    private NucleusTextView feedbackMsgView;
    private NucleusActionButton nextBtn;
    private ScrollView scrollView;
    /**
     * Becomes true once account creation succeeds and stays true, so that performAction and
     * onSuccess take the attach branch from then on.
     */
    private boolean userCreated = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_name, container, false);

        initViews(rootView);
        registerListeners();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focuses the first-name field and opens the keyboard on it when the screen appears.
        firstNameField.requestFocus();

        getOnboardingActivity().showKeyboard(firstNameField);
    }


    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_name_back_btn_container);
        firstNameField = (NucleusEditText) view.findViewById(R.id.first_name_field);
        lastNameField = (NucleusEditText) view.findViewById(R.id.last_name_field);
        nextBtn = (NucleusActionButton) view.findViewById(R.id.onboarding_name_action_button);
        nextBtn.populate(getString(R.string.str_next));
        nextBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        feedbackMsgView = (NucleusTextView) view.findViewById(R.id.name_error_message);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        firstNameField.addTextChangedListener(this);
        lastNameField.addTextChangedListener(this);
    }

    @Override
    protected void performAction() throws NucleusInputInvalidException {
        if (userCreated) {
            // A retry after creation has succeeded skips creating the account again and repeats
            // only the attach.
            attachToFamily();
        } else {
            String email = getOnboardingActivity().getEmail();
            String pw = getOnboardingActivity().getPassword();
            // Both names are trimmed, the same way afterTextChanged trims them when it decides
            // whether to enable the button.
            String firstName = firstNameField.getText().toString().trim();
            String lastName = lastNameField.getText().toString().trim();
            MyUser.getGlobal().createUser(email, pw, false, firstName, lastName, this);
        }

    }

    @Override
    public void next() {
        IntentUtil.startPhotoActivity(getOnboardingActivity(), true);
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }


    private void attachToFamily() {
        try {
            // Uses the id that the global user holds after creation, together with the home code
            // stored on the onboarding activity by the home code screen.
            MyUser.getGlobal().attachUserToFamily(MyUser.getGlobal().getId(),
                    getOnboardingActivity().getHomeCode(), this);
        } catch (NucleusInputInvalidException e) {
            // An input error from the attach call is not thrown on; it goes to onError with code 0
            // and the generic error text.
            onError(0, getResources().getString(R.string.generic_error_dialog_message));
        }
    }

    @Override
    public void onSuccess() {
        // With userCreated already set, this success belongs to the attach, so the flow moves
        // straight to next() without calling super.onSuccess.
        if (userCreated) {
            next();
        } else {
            super.onSuccess();

            Log.d(TAG, "USER_CREATED name: " + MyUser.getGlobal().getFirstName() + " " + MyUser.getGlobal().getLastName());
            Log.d(TAG, "USER_CREATED userId: " + MyUser.getGlobal().getId());
            Log.d(TAG, "USER_CREATED isAdmin: " + MyUser.getGlobal().getIsAdmin());
            Log.d(TAG, "USER_CREATED email: " + MyUser.getGlobal().getEmail());
            Log.d(TAG, "USER_CREATED isNew: " + MyUser.getGlobal().getIsNew());
            Log.d(TAG, "USER_CREATED isVerified: " + MyUser.getGlobal().getIsVerified());

            // Set before attachToFamily so that the success reply of the attach takes the next()
            // branch.
            userCreated = true;
            attachToFamily();


        }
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
        return getResources().getString(R.string.onboarding_name_default_error);
    }

    @Override
    public String getScreenName() {
        return ANALYTICS_SCREEN_NAME;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_name_back_btn_container:
                back();
                break;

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
        // Runs for edits in either field, and each time requires both fields to hold something
        // other than whitespace.
        nextBtn.setEnabled(!firstNameField.getText().toString().trim().isEmpty() &&
                !lastNameField.getText().toString().trim().isEmpty());
    }

}
