/*
 * Base for the photo-flow fragments. It gives access to the host PhotoActivity, a default
 * horizontal slide transition whose direction follows the activity's forward flag, and
 * back-navigation helpers. getBackstackFlag returns null here; subclasses override it with their
 * own names.
 */
package com.calnorio.mobileapp.fragments.photo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Point;
import android.view.Display;

import com.calnorio.mobileapp.activities.PhotoActivity;

public class PhotoFragment extends Fragment {
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        String propertyName = "translationX";
        float startVal = 0f, endVal = 0f;
        // On a 720 px wide display, going forward brings the new screen in from 720 to 0 while the
        // old one leaves from 0 to -720. Going back mirrors this: enter from -720 and exit to 720.
        if (getPhotoActivity().isForward()){
            if (enter) {
                startVal = size.x;
                endVal = 0;
            } else {
                startVal = 0f;
                endVal = -size.x;
            }
        } else {
            if(enter){
                startVal = -size.x;
                endVal = 0f;
            } else {
                startVal = 0f;
                endVal = size.x;
            }
        }
        Animator animator = ObjectAnimator.ofFloat(this, propertyName, startVal, endVal);
        animator.setDuration(400);
        return animator;
    }

    public PhotoActivity getPhotoActivity() {
        // The cast assumes the host is a PhotoActivity; getActivity returns null while the
        // fragment is not attached.
        return (PhotoActivity) getActivity();
    }

    public String getBackstackFlag() {
        return null;
    }

    public void clearBackStack() {
        FragmentManager manager = getPhotoActivity().getFragmentManager();
        // Requests one pop for each entry counted on the back stack.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
    }

    public void back(){
        // Goes through the activity's own back handling, so any behaviour it adds to back presses
        // also applies here.
        getPhotoActivity().onBackPressed();
    }
}
