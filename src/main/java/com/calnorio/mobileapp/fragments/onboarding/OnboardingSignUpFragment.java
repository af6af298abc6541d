/*
 * Offers the sign-up choices: create an account, which starts the home-code flow, or admin
 * sign-in. The activity's forward/backward flag controls the motion. Going forward, the option
 * panel slides to its resting place and the fragment fades in; going backward, the panel is placed
 * at once and the fragment slides in from the left. back() clears the flag before popping the
 * stack, so the exit animator built during the pop uses the backward case.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;

public class OnboardingSignUpFragment extends OnboardingFragment implements View.OnClickListener {

    private static final String TAG = OnboardingSignUpFragment.class.getSimpleName();
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_sign_up";

    private FrameLayout backBtn;
    private NucleusButton createAcctButton, signInButton;
    private LinearLayout contentView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The status bar turns blue as soon as the fragment is created, before its view exists.
        ViewUtil.tintStatusBar(getActivity(), getResources().getColor(R.color.nucleus_blue));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_onboarding_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        registerListeners();

        // If going forward in onboarding process, slide sign up options into place
        if (getOnboardingActivity().isForward()) {
            contentView.animate()
                    .translationY(0)
                    .setDuration(250)
                    .start();
        }

        // Otherwise put the sign up options in place right away
        else {
            contentView.setTranslationY(0);
        }
    }

    private void initViews(View view) {

        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_signup_back_btn_container);
        createAcctButton = (NucleusButton) view.findViewById(R.id.create_account_button);
        signInButton = (NucleusButton) view.findViewById(R.id.admin_signin_button);
        contentView = (LinearLayout) view.findViewById(R.id.signup_content_view);
    }

    private void registerListeners() {

        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
        createAcctButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
    }

    /**
     * The panel drops by a quarter of its measured height over 350 ms; for example, 800 px moves
     * it down 200 px. setForward(false) comes before popBackStack so onCreateAnimator, which reads
     * isForward, picks the fade-out exit.
     */
    @Override
    public void back() {

        // Slide the sign up options partway down before popping the back stack
        contentView.animate()
                .translationY(contentView.getMeasuredHeight() / 4)
                .setDuration(350)
                .start();
        getOnboardingActivity().setForward(false);
        this.getFragmentManager().popBackStack();
    }

    /**
     * Empty because every forward step here goes through one of the two buttons.
     */
    @Override
    public void next() {}

    @Override
    public String getBackstackFlag() {

        return TAG;
    }

    @Override
    public String getScreenName() {

        return ANALYTICS_SCREEN_NAME;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){

            case R.id.onboarding_signup_back_btn_container:
                back();
                break;

            case R.id.create_account_button:
                getOnboardingActivity().goToHomeCodeFlow();
                break;

            case R.id.admin_signin_button:
                // This is the same sign-in call the startup screen makes, but with true as the
                // first argument and no email.
                getOnboardingActivity().goToSignIn(true, null);
                break;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        // The screen width in pixels sets how far the slide animations travel.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        String property;
        float startPos, endPos;
        long duration = 400;
        // Forward entry fades from 0 to 1, and forward exit slides left by the full width.
        // Backward entry slides in from minus the width to 0, and backward exit fades from 1 to 0.
        // For example, on a 1080 px wide screen the forward exit ends at translationX -1080. Only
        // the backward exit lasts 500 ms; the other cases use 400 ms.
        if (getOnboardingActivity().isForward()) {
            if (enter){
                property = "alpha";
                startPos = 0;
                endPos = 1;
            }
            else{
                property = "translationX";
                startPos = 0;
                endPos = -size.x;
            } }
        else{
            if (enter){
                property = "translationX";
                startPos = -size.x;
                endPos = 0;
            }
            else{
                property = "alpha";
                duration = 500;
                startPos = 1;
                endPos = 0;
            }
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, property, startPos, endPos);
        animator.setDuration(duration);
        return animator;
    }
}
