/*
 * Runs the onboarding upload of the activity's photo file and shows its progress on an arc bar.
 * Pressing done starts a 1250 ms animation that fills the bar to 75%, and when that animation ends
 * it calls uploadPhoto with this fragment as both the result and the progress callback; progress
 * then fills the last 25%. On success the local file is deleted in the background, the bar plays
 * its finish animation, a badge pops in, and after 1.5 s the activity finishes, with admins first
 * completing their first-time login. Any failure leads to handleError, which shows the try-again
 * button. The activity's uploading flag and the handler are the shared state across these steps.
 */
package com.calnorio.mobileapp.fragments.photo;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.MainLoopHandler;
import com.calnorio.data.MyUser;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.data.interfaces.NucleusProgressCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.tasks.DeleteOldProfilePhotoTask;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.ArcProgressBar;
import com.calnorio.mobileapp.views.NucleusButton;

public class OnboardingUploadPhotoFragment extends PhotoFragment implements
        View.OnClickListener, NucleusCallback, NucleusProgressCallback, Animator.AnimatorListener {

    private static final String TAG = OnboardingUploadPhotoFragment.class.getSimpleName();
    private FrameLayout backBtn;
    private NucleusButton tryAgainBtn;
    private NucleusButton takeAnotherBtn;
    private NucleusButton doneBtn;
    private ArcProgressBar progressBar;
    private NucleusTextView progressLabel;
    private ValueAnimator progressAnimator;
    private Handler handler;
    private NucleusCircleImageView successBadge;
    private NucleusCircleImageView profilePhoto;

    /**
     * Posted 1500 ms after the finish animation ends. An admin must complete the first-time login
     * before the activity finishes, and a failure there shows the same error state as a failed
     * upload.
     */
    private Runnable onFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            if (MyUser.getGlobal().getIsAdmin()) {
                MyUser.getGlobal().completeAdminFirstTimeLogin(adminFirstTimeSignInCallback);
            } else {
                getPhotoActivity().onProcessFinished();
            }
        }
    };

    private NucleusCallback adminFirstTimeSignInCallback = new NucleusCallback() {
        @Override
        public void onSuccess() {
            getPhotoActivity().onProcessFinished();
        }

        @Override
        public void onFailure(String errorMessage) {
            handleError();
        }

        @Override
        public void onError(int code, String message) {
            handleError();
        }
    };


    /**
     * Passed to progressBar.animateFinish; only the end event is used, to swap the bar for the
     * success badge.
     */
    private Animator.AnimatorListener finishAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The badge is set to zero scale and alpha before it becomes visible, so it grows from
            // nothing; the overshoot interpolator lets it briefly pass full size.
            successBadge.setScaleX(0f);
            successBadge.setScaleY(0f);
            successBadge.setAlpha(0f);
            successBadge.setVisibility(View.VISIBLE);
            successBadge.animate().alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(250)
                    .setInterpolator(new OvershootInterpolator())
                    .start();

            progressBar.setVisibility(View.GONE);
            progressLabel.setText(getResources().getString(R.string.onboarding_upload_photo_success));
            // Posted on the fragment's handler so that onDestroy can remove it if the fragment
            // goes away during the delay.
            handler.postDelayed(onFinishedRunnable, 1500);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transitions leaving this screen slide instead of fading.
        getPhotoActivity().setShouldFade(false);
        handler = new MainLoopHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_photo_onboarding, container, false);
        // Views are bound and wired here in onCreateView, not in onViewCreated as the other photo
        // screens do.
        initViews(view);
        registerListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving during the progress animation starts no upload.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // ValueAnimator.cancel also calls onAnimationEnd on its listeners, so removing this
            // fragment first keeps that callback from calling uploadPhoto.
            progressAnimator.removeListener(this);
            progressAnimator.cancel();
            getPhotoActivity().setUploading(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(onFinishedRunnable);
    }

    private void initViews(View view) {
        profilePhoto = (NucleusCircleImageView) view.findViewById(R.id.photo_upload_preview_imageview);
        profilePhoto.setImageFile(getPhotoActivity().getPhotoFile());
        backBtn = (FrameLayout) view.findViewById(R.id.photo_upload_fragment_back_button_container);
        tryAgainBtn = (NucleusButton) view.findViewById(R.id.photo_upload_onboarding_try_again_btn);
        doneBtn = (NucleusButton) view.findViewById(R.id.photo_upload_onboarding_done_btn);
        takeAnotherBtn = (NucleusButton) view.findViewById(R.id.photo_upload_onboarding_take_another_btn);
        progressLabel = (NucleusTextView) view.findViewById(R.id.photo_upload_progress_label);
        progressBar = (ArcProgressBar) view.findViewById(R.id.photo_upload_loader_onboarding);
        successBadge = (NucleusCircleImageView) view.findViewById(R.id.photo_upload_onboarding_success_badge);
        progressLabel.setText(getResources().getString(R.string.upload_photo_success_msg));
    }

    private void registerListeners() {
        backBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        backBtn.setOnClickListener(this);
        tryAgainBtn.setOnClickListener(this);
        doneBtn.setOnClickListener(this);
        takeAnotherBtn.setOnClickListener(this);
    }

    private void startUpload() {
        // In this class, the uploading flag is only cleared again in handleError, or when the
        // screen is left during the progress animation.
        getPhotoActivity().setUploading(true);
        doneBtn.setVisibility(View.GONE);
        takeAnotherBtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The colour is reset on each start because handleError switches the bar to the error
        // colour.
        progressBar.setFinishedStrokeColor(getResources().getColor(R.color.main_screen_load_complete_status_color));
        progressLabel.setText(getResources().getString(R.string.photo_activity_uploading_photo));
        // The bar runs from 0 to 100: the animation covers 0 to 75 and upload progress covers 75
        // to 100.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        tryAgainBtn.setVisibility(View.GONE);
        // Disabled along with being hidden, so a second start can't begin while this one runs.
        tryAgainBtn.setEnabled(false);
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(1250);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // For example, a fraction of 0.5 gives 37 after truncation, and the end of the
                // animation gives 75.
                progressBar.setProgress((int)(animation.getAnimatedFraction() * 75f));
            }
        });

        // This fragment's onAnimationEnd is where the upload begins.
        progressAnimator.addListener(this);
        progressAnimator.start();
    }

    private void resetView() {
        progressLabel.setText(getResources().getString(R.string.upload_photo_success_msg));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_upload_fragment_back_button_container:
            case R.id.photo_upload_onboarding_take_another_btn:
                getPhotoActivity().setFragment(new MainPhotoFragment(), false);
                break;
            case R.id.photo_upload_onboarding_try_again_btn:
                // resetView restores the default label, then startUpload replaces it with the
                // uploading text.
                resetView();
                // falls through to restart the upload
            case R.id.photo_upload_onboarding_done_btn:
                startUpload();
                break;
        }
    }

    @Override
    public void onSuccess() {
        // The local photo file is deleted only after a successful upload, and only if one exists.
        // The thread pool executor lets the deletion run alongside other AsyncTasks instead of
        // waiting behind them.
        if (getPhotoActivity().getPhotoFile() != null) {
            DeleteOldProfilePhotoTask task = new DeleteOldProfilePhotoTask(getPhotoActivity().getPhotoFile().getAbsolutePath());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        doneBtn.setVisibility(View.GONE);
        takeAnotherBtn.setVisibility(View.GONE);

        // The rest of the success path happens in finishAnimationListener when this animation
        // ends.
        progressBar.animateFinish(finishAnimationListener);
    }

    @Override
    public void onFailure(String errorMessage) {
        handleError();
    }

    @Override
    public void onError(int code, String message) {
        handleError();
    }

    private void handleError() {
        getPhotoActivity().setUploading(false);
        doneBtn.setVisibility(View.GONE);
        takeAnotherBtn.setVisibility(View.GONE);
        tryAgainBtn.setVisibility(View.VISIBLE);
        tryAgainBtn.setEnabled(true);
        progressLabel.setText(getResources().getString(R.string.photo_activity_error_uploading));
        // The whole arc is filled and drawn in the error colour, so the bar shows the failure.
        progressBar.setProgress(100);
        progressBar.setFinishedStrokeColor(getResources().getColor(R.color.main_screen_no_connection_status_color));
    }

    @Override
    public void onProgress(float fraction) {
        Log.d(TAG, "progress: " + (int)(100f * fraction));
        // Upload progress maps onto the last quarter of the bar: a fraction of 0.4 gives 10 + 75 =
        // 85, and a fraction of 1 gives 100.
        progressBar.setProgress((int)(25f * fraction) + 75);
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Reached only when the progress animation ends normally, because onDestroyView detaches
        // this listener before it cancels.
        MyUser.getGlobal().uploadPhoto(getPhotoActivity().getPhotoFile(), this, this);
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

}
