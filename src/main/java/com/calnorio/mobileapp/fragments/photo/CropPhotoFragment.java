/*
 * Shows the bitmap held by the PhotoActivity in a square crop view and lets the user either save a
 * crop of it or go back to retake it. onViewCreated binds the views, wires the buttons, fades the
 * button containers in and loads the bitmap, in that order. The done button crops, stores the crop
 * back on the activity, shows a spinning loader and hands the crop to SavePhotoTask with a
 * callback built around this fragment. The activity's shouldFade flag, set here on pause and on
 * back, decides in onCreateAnimator whether transitions fade or slide.
 */
package com.calnorio.mobileapp.fragments.photo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lyft.android.scissors.CropView;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.callbacks.SettingsEditProfilePhotoSavePhotoCallback;
import com.calnorio.mobileapp.tasks.SavePhotoTask;
import com.calnorio.mobileapp.utils.ViewUtil;

import java.io.File;
import java.util.UUID;

public class CropPhotoFragment extends PhotoFragment implements View.OnClickListener {

    private CropView cropView;
    private ImageView retakeBtn;
    private ImageView doneBtn;
    private Bitmap photoBitmap;
    private FrameLayout backBtn;
    private RelativeLayout cropBtnContainer;
    private RelativeLayout retakeBtnContainer;
    private ImageView loadSpinner;
    private FrameLayout spinnerFrame;
    private File imgFile;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Going forward leaves shouldFade false so the next screen slides; going back sets it true
        // so the transition fades.
        getPhotoActivity().setShouldFade(!getPhotoActivity().isForward());
        cancelAnimation();
        // View.VISIBLE is 0, so this clears every system UI visibility flag and brings the system
        // bars back.
        getPhotoActivity().getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crop_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first because the other three steps use the fields it fills.
        initViews(view);
        registerListeners();
        initAnim();
        setUpCropView();
    }

    @Override
    public String getBackstackFlag() {
        return CropPhotoFragment.class.getSimpleName();
    }

    private void initAnim() {
        // Both containers animate to full opacity and zero Y offset over 350 ms; their starting
        // alpha and offset come from the layout.
        retakeBtnContainer.animate().alpha(1).translationY(0).setDuration(350).start();
        cropBtnContainer.animate().alpha(1).translationY(0).setDuration(350).start();
    }

    private void setUpCropView() {
        photoBitmap = getPhotoActivity().getPhotoBitmap();
        cropView.setImageBitmap(photoBitmap);
        // A ratio of 1.0 makes the crop viewport square, so the bitmap returned by crop() is
        // square.
        cropView.setViewportRatio(1.0f);
        cropView.setAdjustViewBounds(false);
        cropView.setCropToPadding(true);
    }

    private void initViews(View view) {
        backBtn = (FrameLayout) view.findViewById(R.id.frame_back_button);
        cropView = (CropView) view.findViewById(R.id.crop_view);
        doneBtn = (ImageView) view.findViewById(R.id.crop_photo_done_btn);
        retakeBtn = (ImageView) view.findViewById(R.id.crop_photo_retake_btn);
        retakeBtnContainer = (RelativeLayout) view.findViewById(R.id.retake_btn_container);
        cropBtnContainer = (RelativeLayout) view.findViewById(R.id.crop_btn_container);
        loadSpinner = (ImageView) view.findViewById(R.id.loading_spinner);
        spinnerFrame = (FrameLayout) view.findViewById(R.id.loading_spinner_container);
        // The spinner starts hidden and fully transparent so animateLoading can fade it in from
        // alpha 0.
        spinnerFrame.setVisibility(View.GONE);
        spinnerFrame.setAlpha(0f);
    }

    private void registerListeners() {
        doneBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        doneBtn.setOnClickListener(this);
        retakeBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        retakeBtn.setOnClickListener(this);
        backBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backBtn.setOnClickListener(this);
    }

    private void cropPhoto(){
        // The spinner is shown before the crop and save start and keeps turning until
        // cancelAnimation runs.
        animateLoading();
        Bitmap croppedBitmap = cropView.crop();
        // The activity's bitmap is replaced before saving, so any screen that reads it afterwards
        // gets the cropped image.
        getPhotoActivity().setPhotoBitmap(croppedBitmap);
        // A random UUID makes each saved file name unique: the fixed prefix, then the 36-character
        // UUID, then ".jpg".
        String id = UUID.randomUUID().toString();
        String photoName = String.format("%s%s.jpg", "nucleus_user_photo", id);
        // The callback is given this fragment, which lets the save result reach it.
        SettingsEditProfilePhotoSavePhotoCallback callback = new SettingsEditProfilePhotoSavePhotoCallback(this);

        SavePhotoTask task = new SavePhotoTask(croppedBitmap, "/sdcard/Download", photoName, callback);
        task.execute();
    }

    private void animateLoading() {
        spinnerFrame.setVisibility(View.VISIBLE);
        spinnerFrame.animate().alpha(1.0f).setDuration(250).start();
        // Pivot values of 0.5 relative to the view itself make the spinner turn about its own
        // centre.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(1000);
        // One full turn takes 1000 ms and repeats without end; with the linear interpolator the
        // speed stays constant until clearAnimation stops it.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loadSpinner.startAnimation(rotate);
    }

    public void cancelAnimation() {
        loadSpinner.clearAnimation();
        spinnerFrame.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_photo_retake_btn:
            case R.id.frame_back_button:
                // Forces a fade for the transition back, whatever the current direction.
                getPhotoActivity().setShouldFade(true);
                back();
                break;
            case R.id.crop_photo_done_btn:
                cropPhoto();
                break;
            default:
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
        long duration = 400;
        // In fade mode, entering goes from alpha 0 to 1 in 400 ms and exiting from 1 to 0 in 500
        // ms. Otherwise the view slides along the left edge: on a 1080 px wide display it enters
        // from -1080 to 0 and exits from 0 to -1080.
        if (getPhotoActivity().isShouldFade()) {
            propertyName = "alpha";
            if (enter) {
                startVal = 0f;
                endVal = 1f;
            } else {
                duration = 500;
                startVal = 1f;
                endVal = 0f;
            }
        } else {
            if (enter) {
                startVal = -size.x;
                endVal = 0f;
            } else {
                startVal = 0f;
                endVal = -size.x;
            }
        }
        Animator animator = ObjectAnimator.ofFloat(this, propertyName, startVal, endVal);
        animator.setDuration(duration);
        return animator;
    }

    public void setImgFile(File imgFile) {
        this.imgFile = imgFile;
    }
}
