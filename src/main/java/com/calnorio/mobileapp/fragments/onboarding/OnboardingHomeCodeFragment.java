/*
 * Collects a six-character home code through one hidden EditText whose text is mirrored, one
 * character per slot, into six display text views, each with an underline that marks the next
 * position to fill. Every edit reaches afterTextChanged, which shows or hides the hint, keeps the
 * cursor at the end, enables the action button only at length six and redraws the slots and
 * underlines. performAction stores the typed code in homeCode and asks Family for the matching
 * family, with this fragment as the callback. onSuccess records the code and family name on the
 * onboarding activity, shows a success message and, two seconds later, opens the confirm screen
 * through the shared handler, whose pending posts onDestroy drops.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.Family;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusFamilyInfoCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

import java.util.ArrayList;

public class OnboardingHomeCodeFragment extends OnboardingActionFragment implements
        View.OnClickListener, TextWatcher, NucleusFamilyInfoCallback {

    private static final String TAG = OnboardingHomeCodeFragment.class.getSimpleName();
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_enter_home_code";

    private FrameLayout backBtn;
    private LinearLayout homeCodeDisplayContainer;
    private NucleusTextView homeCodeField1;
    private NucleusTextView homeCodeField2;
    private NucleusTextView homeCodeField3;
    private NucleusTextView homeCodeField4;
    private NucleusTextView homeCodeField5;
    private NucleusTextView homeCodeField6;
    /**
     * Display slots in entry order: index i shows character i of the hidden field, so the order in
     * initArrayLists is what keeps the text and the boxes aligned.
     */
    private ArrayList<NucleusTextView> homeCodeFields;
    private NucleusTextView homeCodeHint;
    private EditText homeCodeActualField;

    private View homeCodeLine1;
    private View homeCodeLine2;
    private View homeCodeLine3;
    private View homeCodeLine4;
    private View homeCodeLine5;
    private View homeCodeLine6;
    /**
     * One underline per slot, in the same order as homeCodeFields; only the underline at the
     * current text length is drawn white.
     */
    private ArrayList<View> homeCodeLines;

    private NucleusActionButton homecodeActionBtn;
    private NucleusTextView feedbackMsgView;
    private ScrollView scrollView;
    /**
     * The code last submitted; it is null until the first submit, so before then any text counts
     * as different in afterTextChanged.
     */
    private String homeCode;
    /**
     * Created with the fragment and shared by onSuccess, which posts the delayed move to the next
     * screen, and onDestroy, which cancels it.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_homecode, container, false);

        initViews(rootView);
        initHomeCodeViews(rootView);
        // Must run after both init methods, because it attaches listeners to views they look up;
        // in the other order those fields would still be null.
        registerListeners();

        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The visible boxes take no input, so focusing and clicking the hidden field is what makes
        // the keyboard type into it.
        homeCodeActualField.requestFocus();
        homeCodeActualField.callOnClick();

        getOnboardingActivity().showKeyboard(homeCodeActualField);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen is paused, so it does not stay up over whatever
        // is shown next.
        getOnboardingActivity().hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen left before the confirm screen opened does not open it.
        handler.removeCallbacksAndMessages(null);
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_homecode_back_btn_container);
        homeCodeActualField = (EditText) view.findViewById(R.id.homecode_input_edittext);
        homeCodeDisplayContainer = (LinearLayout) view.findViewById(R.id.homecode_code_input_container);
        homeCodeHint = (NucleusTextView) view.findViewById(R.id.homecode_label);
        homecodeActionBtn = (NucleusActionButton) view.findViewById(R.id.onboarding_homecode_action_button);
        homecodeActionBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        homecodeActionBtn.populate(getResources().getString(R.string.onboarding_homecode_connect));
        feedbackMsgView = (NucleusTextView) view.findViewById(R.id.homecode_error_message);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
    }

    private void initHomeCodeViews(View view) {
        homeCodeField1 = (NucleusTextView) view.findViewById(R.id.homecode_textview_1);
        homeCodeField2 = (NucleusTextView) view.findViewById(R.id.homecode_textview_2);
        homeCodeField3 = (NucleusTextView) view.findViewById(R.id.homecode_textview_3);
        homeCodeField4 = (NucleusTextView) view.findViewById(R.id.homecode_textview_4);
        homeCodeField5 = (NucleusTextView) view.findViewById(R.id.homecode_textview_5);
        homeCodeField6 = (NucleusTextView) view.findViewById(R.id.homecode_textview_6);

        homeCodeLine1 = view.findViewById(R.id.homecode_line_1);
        homeCodeLine2 = view.findViewById(R.id.homecode_line_2);
        homeCodeLine3 = view.findViewById(R.id.homecode_line_3);
        homeCodeLine4 = view.findViewById(R.id.homecode_line_4);
        homeCodeLine5 = view.findViewById(R.id.homecode_line_5);
        homeCodeLine6 = view.findViewById(R.id.homecode_line_6);

        // Runs after all twelve lookups, so both lists hold the views and not nulls.
        initArrayLists();
    }

    private void initArrayLists() {
        homeCodeFields = new ArrayList<>();
        homeCodeFields.add(homeCodeField1);
        homeCodeFields.add(homeCodeField2);
        homeCodeFields.add(homeCodeField3);
        homeCodeFields.add(homeCodeField4);
        homeCodeFields.add(homeCodeField5);
        homeCodeFields.add(homeCodeField6);

        homeCodeLines = new ArrayList<>();
        homeCodeLines.add(homeCodeLine1);
        homeCodeLines.add(homeCodeLine2);
        homeCodeLines.add(homeCodeLine3);
        homeCodeLines.add(homeCodeLine4);
        homeCodeLines.add(homeCodeLine5);
        homeCodeLines.add(homeCodeLine6);
    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        homeCodeDisplayContainer.setOnClickListener(this);
        // This watcher on the hidden field drives every update of the slots, underlines, hint and
        // button.
        homeCodeActualField.addTextChangedListener(this);
    }

    @Override
    public void next() {
        getOnboardingActivity().setFragment(new OnboardingHomeCodeConfirmFragment());
    }

    @Override
    protected void performAction() throws NucleusInputInvalidException {
        // Kept as the last submitted code, so that afterTextChanged can tell a later edit apart
        // from the code already sent.
        homeCode = homeCodeActualField.getText().toString();
        // The answer arrives through this fragment's NucleusFamilyInfoCallback methods, such as
        // onSuccess(String).
        Family.getGlobal().getFamilyInfo(homeCode, this);
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    public void onSuccess(String familyName) {
        // A reply that comes after the screen closed changes nothing.
        if (getOnboardingActivity() == null) {
            return;
        }
        super.onSuccess();
        // Reads the field again at reply time rather than using homeCode.
        getOnboardingActivity().setHomeCode(homeCodeActualField.getText().toString());
        getOnboardingActivity().setFamilyName(familyName);

        feedbackMsgView.setBackground(getResources().getDrawable(R.drawable.onboarding_success_message));
        feedbackMsgView.setText(getResources().getString(R.string.onboarding_homecode_success_msg));
        feedbackMsgView.setVisibility(View.VISIBLE);
        // Scrolls to the bottom so that the success message below the input can be seen.
        scrollView.smoothScrollTo(0, scrollView.getBottom());

        // The 2000 ms delay leaves the success message on screen before next() replaces the
        // fragment; onDestroy removes this post if the screen goes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                next();
            }
        }, 2000);
    }


    @Override
    protected NucleusActionButton getActionButton() {
        return homecodeActionBtn;
    }

    @Override
    protected NucleusTextView getErrorMessageTextView() {
        return feedbackMsgView;
    }

    @Override
    protected String getDefaultErrorMessage() {
        return getString(R.string.onboarding_homecode_default_error);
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
            // Tapping the row of boxes puts focus back on the hidden field and reopens the
            // keyboard, the same steps onViewCreated takes.
            case R.id.homecode_code_input_container:
                homeCodeActualField.requestFocus();
                homeCodeActualField.callOnClick();

                getOnboardingActivity().showKeyboard(homeCodeActualField);
                break;

            case R.id.onboarding_homecode_back_btn_container:
                back();
                break;

            default:
                // Any other view, including the action button, is left to the base class.
                super.onClick(v);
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
        homeCodeHint.setVisibility(s.toString().isEmpty() ? View.VISIBLE : View.GONE);
        // Keeps the cursor at the end, so typing appends and deleting removes the last character,
        // which matches how the slots are filled.
        homeCodeActualField.setSelection(s.length());
        // Runs before the loop: it blanks the slots from the current length onward, and the loop
        // then fills the slots before it. For "AB3", slots 0 to 2 get A, B and 3, slots 3 to 5 are
        // cleared, and underline 3 turns white.
        configureInputSelection();
        int index = 0;

        for (Character codeChar : homeCodeActualField.getText().toString().toCharArray()) {
            homeCodeFields.get(index).setText(codeChar.toString());
            index++;
        }

        // Only text that differs from the last submitted code resets the button label and hides
        // the feedback message; typing the same code again leaves the earlier result on screen.
        if (!s.toString().equals(homeCode)) {
            homecodeActionBtn.populate(getString(R.string.onboarding_homecode_connect));
            feedbackMsgView.setVisibility(View.GONE);
        }
    }

    private void configureInputSelection() {
        int length = homeCodeActualField.getText().toString().length();

        // The button is enabled at exactly six characters and disabled at any other length.
        homecodeActionBtn.setEnabled(length == 6);

        for (View v : homeCodeLines) {
            v.setBackgroundColor(getResources().getColor(R.color.forty_perc_white));
        }

        // At length six no underline is highlighted; the check also keeps get(length) within the
        // six entries.
        if (length < 6) {
            homeCodeLines.get(length).setBackgroundColor(getResources().getColor(R.color.white));
        }

        // Clears the slots past the text, for example slots 4 and 5 when the length is 4; at
        // length six the loop does not run.
        for (int x=length; x < 6; x++) {
            homeCodeFields.get(x).setText("");
        }
    }
}
