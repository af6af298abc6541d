/*
 * Shows the family name from the onboarding activity, underlined, and lets the user confirm it or
 * go back. The back and re-enter buttons both return to the previous screen, and proceed moves on
 * to account creation. The keyboard is hidden each time the screen resumes.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;

public class OnboardingHomeCodeConfirmFragment extends OnboardingFragment
        implements View.OnClickListener {
    private static final String TAG = OnboardingHomeCodeConfirmFragment.class.getSimpleName();

    private FrameLayout backBtn;
    private NucleusButton reenterBtn;
    private NucleusButton nextBtn;
    private NucleusTextView familyName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from a later screen, not only the first
        // showing.
        getOnboardingActivity().hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboarding_homecode_confirm, container, false);
        initViews(view);
        registerListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_homecode_confirm_back_btn_container);
        reenterBtn = (NucleusButton) view.findViewById(R.id.onboarding_homecode_confirm_reenter_btn);
        nextBtn = (NucleusButton) view.findViewById(R.id.onboarding_homecode_confirm_proceed_btn);
        familyName = (NucleusTextView) view.findViewById(R.id.homecode_confirm_family_name);

        SpannableString familyNameStr =
                new SpannableString(getOnboardingActivity().getFamilyName());
        // The span covers the whole name, from 0 to its length.
        familyNameStr.setSpan(new UnderlineSpan(), 0, familyNameStr.length(), 0);
        familyName.setText(familyNameStr);
    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        reenterBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    public void next() {
        getOnboardingActivity().goToCreateAccount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_homecode_confirm_back_btn_container:
            // Falls through: re-enter does the same as back.
            case R.id.onboarding_homecode_confirm_reenter_btn:
                back();
                break;
            case R.id.onboarding_homecode_confirm_proceed_btn:
                next();
                break;
        }
    }
}
