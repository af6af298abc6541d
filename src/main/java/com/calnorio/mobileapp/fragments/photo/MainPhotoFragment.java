/*
 * Opening screen of the photo flow, with one layout for onboarding and another for settings. In
 * settings mode it shows the current photo as a preview, and the take-photo and import buttons
 * hand off to the PhotoActivity. During onboarding the back button is hidden and its clicks are
 * ignored. Its transition animator keeps the screen still on the side the flow is moving away from
 * and slides it horizontally otherwise.
 */
package com.calnorio.mobileapp.fragments.photo;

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

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;

public class MainPhotoFragment extends PhotoFragment implements View.OnClickListener {
    private static final String TAG = MainPhotoFragment.class.getSimpleName();
    private NucleusButton importPhotoBtn;
    private NucleusButton takePhotoBtn;
    private FrameLayout backBtn;
    private NucleusCircleImageView profilePicPreview;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // initViews looks up the same view ids whichever layout is chosen, so both layouts need
        // them.
        int layoutResId = getPhotoActivity().isFromOnboarding() ? R.layout.fragment_photo_main_onboarding : R.layout.fragment_photo_main_settings;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view){
        profilePicPreview = (NucleusCircleImageView) view.findViewById(R.id.photo_main_preview_imageview);
        // Only settings mode fills the preview. A photo file already held by the activity wins
        // over the user's stored thumbnail URL.
        if (!getPhotoActivity().isFromOnboarding()){
            if ( getPhotoActivity().getPhotoFile() != null){
                profilePicPreview.setImageFile(getPhotoActivity().getPhotoFile());
            } else {
                profilePicPreview.setImageUrl(MyUser.getGlobal().getThumb());
            }
        }
        backBtn = (FrameLayout) view.findViewById(R.id.photo_fragment_back_button_container);
        backBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        backBtn.setOnClickListener(this);
        // The button is still bound and wired in onboarding mode, but hidden.
        if(getPhotoActivity().isFromOnboarding()){
            backBtn.setVisibility(View.GONE);
        }

        takePhotoBtn = (NucleusButton) view.findViewById(R.id.photo_fragment_take_photo_button);
        takePhotoBtn.setOnClickListener(this);
        importPhotoBtn = (NucleusButton) view.findViewById(R.id.photo_fragment_import_photo_button);
        importPhotoBtn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.photo_fragment_back_button_container:
                // This second check ignores a click on the back button even if the hidden button
                // somehow receives one during onboarding.
                if (!getPhotoActivity().isFromOnboarding()){
                    back();
                }
                break;
            case R.id.photo_fragment_import_photo_button:
                getPhotoActivity().importImage();
                break;
            case R.id.photo_fragment_take_photo_button:
                getPhotoActivity().takePhoto();
                break;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        String propertyName = "translationX";
        float startVal = 0f, endVal = 0f;

        // On a 1080 px wide display, going forward leaves this screen still when it enters and
        // slides it from 0 to -1080 when it exits. Going back slides it in from -1080 to 0 and
        // leaves it still when it exits.
        if (getPhotoActivity().isForward()){
            if (enter) {
                startVal = 0;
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
                endVal = 0f;
            }
        }
        Animator animator = ObjectAnimator.ofFloat(this, propertyName, startVal, endVal);
        // The 400 ms duration matches the default in PhotoFragment.
        animator.setDuration(400);
        return animator;
    }
}
