/*
 * Shows the introduction to the home code step, with a back button, a proceed button that opens
 * OnboardingHomeCodeFragment, and a more-info panel that slides in from below. onClick routes each
 * of the four registered views to back, next, showAdditionalInfo or hideAdditionalInfo.
 * isMoreInfoViewOnScreen records whether the panel was last shown or hidden.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.controllers.Analytics;
import com.calnorio.mobileapp.utils.CameraUtils;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;

public class OnboardingHomeCodeInfoFragment extends OnboardingFragment implements View.OnClickListener {

    private static final String TAG = OnboardingHomeCodeInfoFragment.class.getSimpleName();
    /**
     * Tracked only when the more-info panel is opened; getScreenName reports the screen itself
     * under ANALYTICS_SCREEN_NAME.
     */
    private static final String ANALYTICS_SCREEN_NAME_INFO = "onboarding_home_code_information";
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_home_code";

    private FrameLayout backBtn;
    private NucleusButton moreInfoBtn;
    private NucleusButton nextBtn;
    private RelativeLayout moreInfoView;
    private RelativeLayout moreInfoDismissBtn;
    /**
     * Set when a show or hide animation starts, not when it ends, so it can change while the panel
     * is still moving.
     */
    private boolean isMoreInfoViewOnScreen = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_homecode_info, container, false);

        initViews(rootView);
        registerListeners();

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_homecode_info_back_btn_container);
        moreInfoBtn = (NucleusButton) view.findViewById(R.id.onboarding_homecode_info_btn);
        nextBtn = (NucleusButton) view.findViewById(R.id.onboarding_homecode_proceed_btn);
        moreInfoView = (RelativeLayout) view.findViewById(R.id.homecode_more_info_view);
        moreInfoDismissBtn = (RelativeLayout) view.findViewById(R.id.homecode_more_info_close_btn);
    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        moreInfoBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        moreInfoDismissBtn.setOnTouchListener(ViewUtil.listItemTouchListener);
        moreInfoDismissBtn.setOnClickListener(this);
    }

    private void showAdditionalInfo() {
        Analytics.getInstance().trackScreen(ANALYTICS_SCREEN_NAME_INFO);

        isMoreInfoViewOnScreen = true;
        // Starts the panel one screen height down, read through CameraUtils, so that it is out of
        // view before it becomes visible and then slides up to 0 over 400 ms.
        moreInfoView.setTranslationY(CameraUtils.getScreenDimension(getOnboardingActivity()).y);
        moreInfoView.setVisibility(View.VISIBLE);
        moreInfoView.animate().translationY(0).setDuration(400).start();
    }

    public void hideAdditionalInfo() {
        isMoreInfoViewOnScreen = false;
        // Moves the panel down by its own measured height over 400 ms; its visibility stays
        // VISIBLE, and it is only translated.
        moreInfoView.animate().translationY(moreInfoView.getMeasuredHeight()).setDuration(400).start();
    }

    /**
     * Reports the flag that showAdditionalInfo and hideAdditionalInfo keep, without checking the
     * panel's actual position.
     */
    public boolean isMoreInfoViewOnScreen() {
        return isMoreInfoViewOnScreen;
    }

    @Override
    public void next() {
        getOnboardingActivity().setFragment(new OnboardingHomeCodeFragment());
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
    public void onClick(View view) {
        // There is no default branch, so clicks on any other view are ignored here.
        switch (view.getId()) {
            case R.id.onboarding_homecode_info_back_btn_container:
                back();
                break;

            case R.id.onboarding_homecode_proceed_btn:
                next();
                break;

            case R.id.onboarding_homecode_info_btn:
                showAdditionalInfo();
                break;

            case R.id.homecode_more_info_close_btn:
                hideAdditionalInfo();
                break;
        }
    }
}
