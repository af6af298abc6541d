/*
 * Shared base for settings screens. Each resume reports the screen name to Analytics, and fragment
 * transitions slide horizontally by the display width, with the direction taken from the host
 * SettingsActivity's isForward flag. The host is assumed to be a SettingsActivity and is cast from
 * getActivity on each use. back hides the keyboard before handing over to the activity's back
 * handling.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Point;
import android.view.Display;

import com.calnorio.mobileapp.activities.SettingsActivity;
import com.calnorio.mobileapp.controllers.Analytics;

public abstract class SettingsFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = SettingsFragment.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();
        // A subclass that does not override getScreenName reports an empty string.
        Analytics.getInstance().trackScreen(getScreenName());
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float from = 0;
        float to = 0;
        String property = "translationX";

        // Going forward, the new screen enters from the right and the old one leaves to the left;
        // at width 1080 the entering screen moves from 1080 to 0 and the leaving one from 0 to
        // -1080. Going backward mirrors this.
        if (getSettingsActivity().isForward()) {
            if (enter) {
                from = size.x;
                to = 0;
            }
            else {
                from = 0;
                to = -size.x;
            }
        }
        else {
            if (enter) {
                from = -size.x;
                to = 0;
            }
            else {
                from = 0;
                to = size.x;
            }
        }

        Animator animator = ObjectAnimator.ofFloat(this, property, from, to);
        animator.setDuration(400);
        return animator;
    }

    public SettingsActivity getSettingsActivity() {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        return ((SettingsActivity) getActivity());
    }

    public String getBackstackFlag() { return null; }

    public String getScreenName() { return ""; }

    public void clearBackStack() {
        FragmentManager manager = getSettingsActivity().getFragmentManager();
        // Called from onCreate, where the caller's own entry already counts, so one entry stays.
        for(int i = 1; i < manager.getBackStackEntryCount(); ++i) {
            manager.popBackStack();
        }
    }

    public void back() {
        // The keyboard is hidden first so it does not stay open over the screen being returned to.
        getSettingsActivity().hideKeyboard();
        getSettingsActivity().onBackPressed();
    }
}
