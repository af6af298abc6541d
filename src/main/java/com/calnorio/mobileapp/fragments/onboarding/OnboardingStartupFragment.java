/*
 * Shows the start screen over a looping background video, with a new-user button and a sign-in
 * button. The video is enlarged 10% past the screen and centered. It starts when the view is
 * created and on every resume, stops on pause, and loops by seeking to 0 when it completes. New
 * user plays the transition view's animation; its onFinished callback restores the blue status bar
 * and opens sign-up. Sign in goes straight to the sign-in screen. toDirectSignin records which
 * button was pressed so onCreateAnimator can choose the exit animation.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;
import com.calnorio.mobileapp.views.onboarding.OnboardingStartupTransitionAnimationView;

public class OnboardingStartupFragment extends OnboardingFragment implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, OnboardingStartupTransitionAnimationView.Listener {

    private static final String TAG = "OBStartupFragment";
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_start_screen";

    private FrameLayout videoContainer;
    private VideoView videoBackgroundView;
    private OnboardingStartupTransitionAnimationView transitionView;
    private NucleusButton newUserBtn;
    private NucleusTextView signInTextView;
    private NucleusButton signInBtn;

    private Point screenSize;


    /**
     * Set in onClick before navigation is requested, so the value is already in place when the
     * transaction asks onCreateAnimator for the exit animation.
     */
    private boolean toDirectSignin = false;


    @Override
    public void onResume() {

        super.onResume();

        // Tint the status bar black while the video plays
        ViewUtil.tintStatusBar(getOnboardingActivity(), Color.BLACK);
        // onPause stops playback, so playback is started again every time the fragment resumes.
        videoBackgroundView.start();
    }

    @Override
    public void onPause() {

        super.onPause();

        videoBackgroundView.stopPlayback();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_onboarding_startup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        registerListeners();
        initBackgroundVideo();
    }

    private void initViews(View view) {

        newUserBtn = (NucleusButton) view.findViewById(R.id.new_user_button);
        signInBtn = (NucleusButton) view.findViewById(R.id.onboarding_startup_sign_in_button);
        signInTextView = (NucleusTextView) view.findViewById(R.id.onboarding_startup_sign_in_btn);

        videoBackgroundView = (VideoView) view.findViewById(R.id.video_bg_view);
        transitionView = (OnboardingStartupTransitionAnimationView) view.findViewById(R.id.transition_view);
    }

    private void registerListeners() {

        newUserBtn.setOnClickListener(this);
        signInBtn.setOnClickListener(this);
        videoBackgroundView.setOnCompletionListener(this);
        videoBackgroundView.setOnErrorListener(this);
        transitionView.setListener(this);
    }

    private void initBackgroundVideo() {

        // Scale the video slightly larger than the screen and center it
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoBackgroundView.getLayoutParams();
        // For example, a 1080x1920 display gives a 1188x2112 video. Centered, it extends 54 px
        // past each side and 96 px past the top and bottom.
        layoutParams.width = (int)(displayMetrics.widthPixels * 1.1F);
        layoutParams.height = (int)(displayMetrics.heightPixels * 1.1F);
        layoutParams.gravity = Gravity.CENTER;
        videoBackgroundView.setLayoutParams(layoutParams);

        // Builds an android.resource URI from the package name and the raw video's resource id.
        String uriPath = "android.resource://" + getOnboardingActivity().getPackageName() + "/" + R.raw.nucleus_animation_video;
        videoBackgroundView.setVideoURI(Uri.parse(uriPath));
        videoBackgroundView.start();
    }

    /**
     * Restarts the background video so it loops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        videoBackgroundView.seekTo(0);
        videoBackgroundView.start();

    }

    /**
     * Logs playback errors and leaves them unhandled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, so the player goes on to onCompletion, which
        // seeks to 0 and starts again.
        Log.wtf(TAG, "error playing video file");
        return false;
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
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.new_user_button:
                toDirectSignin = false;
                // Navigation waits for the transition view to call onFinished.
                transitionView.startAnimation();
                break;
            case R.id.onboarding_startup_sign_in_button:
                toDirectSignin = true;
                getOnboardingActivity().goToSignIn(false, null);
                break;
        }
    }

    /**
     * Uses the default animation only when going directly to sign in.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Returning null gives the new-user path no fragment animation, since the transition
        // view's animation has already played before goToSignUp runs.
        if (toDirectSignin)
            return super.onCreateAnimator(transit, enter, nextAnim);
        else
            return null;
    }

    @Override
    public void onFinished() {

        // Set the status bar to the default color now that transition is complete
        ViewUtil.tintStatusBar(getOnboardingActivity(), getResources().getColor(R.color.nucleus_blue));

        getOnboardingActivity().goToSignUp();
    }
}
