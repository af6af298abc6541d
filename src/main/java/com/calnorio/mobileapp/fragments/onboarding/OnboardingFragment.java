package com.calnorio.mobileapp.fragments.onboarding;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Point;
import android.view.Display;

import com.calnorio.mobileapp.activities.OnboardingActivity;
import com.calnorio.mobileapp.controllers.Analytics;

/**
 * Base for onboarding steps. It tracks the screen on every resume and slides steps horizontally
 * according to the navigation direction.
 */
public abstract class OnboardingFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen(getScreenName());
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Going forward, the new step enters from the right and the old one leaves to the left.
        // Going back reverses this.
        float from;
        float to;
        if (getOnboardingActivity().isForward()) {
            from = enter ? size.x : 0;
            to = enter ? 0 : -size.x;
        } else {
            from = enter ? -size.x : 0;
            to = enter ? 0 : size.x;
        }

        Animator animator = ObjectAnimator.ofFloat(this, "translationX", from, to);
        animator.setDuration(400);
        return animator;
    }

    /**
     * Null while the fragment is detached.
     */
    public OnboardingActivity getOnboardingActivity() {
        return (OnboardingActivity) getActivity();
    }

    public abstract String getBackstackFlag();

    /**
     * Subclasses that don't override this report an empty screen name, which is not tracked.
     */
    public String getScreenName() { return ""; }

    /**
     * Steps that move on through their own clicks leave this empty.
     */
    public void next() {}

    public void back() {
        getOnboardingActivity().hideKeyboard();
        getOnboardingActivity().onBackPressed();
    }
}
