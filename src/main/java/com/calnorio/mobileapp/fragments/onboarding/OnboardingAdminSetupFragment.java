/*
 * Shows an informational onboarding step whose text includes the family's name. The back button
 * returns to the previous step, and the got-it button opens the photo activity through IntentUtil.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.Family;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;

public class OnboardingAdminSetupFragment extends OnboardingFragment implements View.OnClickListener {

    /*
    * vars
    * */
    private static final String TAG = OnboardingAdminSetupFragment.class.getSimpleName();

    /*
     * ui components
     * */
    private FrameLayout backBtn;
    private NucleusButton gotItBtn;
    private NucleusTextView descriptionTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_admin_setup, container, false);
        initViews(view);
        registerListeners();
        return view;
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_admin_setup_back_btn_container);
        gotItBtn = (NucleusButton) view.findViewById(R.id.onboarding_admin_setup_got_it_btn);
        descriptionTextView = (NucleusTextView) view.findViewById(R.id.onboarding_admin_setup_detail);

        // The global family's name fills the placeholder of the detail string, so
        // Family.getGlobal() must be loaded before this view is created.
        String msg = getString(R.string.onboarding_admin_setup_detail, Family.getGlobal().getName());
        descriptionTextView.setText(msg);
    }

    private void registerListeners() {
        // The shared nav touch listener and this click listener are both attached to the back
        // container.
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        gotItBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back container and the got-it button are registered, so other ids fall through
        // unhandled.
        switch (v.getId()) {
            case R.id.onboarding_admin_setup_back_btn_container:
                back();
                break;
            case R.id.onboarding_admin_setup_got_it_btn:
                next();
                break;
        }
    }

    @Override
    public String getBackstackFlag() {
        // The class's simple name serves as this screen's back stack flag.
        return TAG;
    }

    @Override
    public void next() {
        // Passes the onboarding activity and true to IntentUtil.startPhotoActivity.
        IntentUtil.startPhotoActivity(getOnboardingActivity(), true);
    }

}
