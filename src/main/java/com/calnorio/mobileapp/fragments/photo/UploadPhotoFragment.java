/*
 * Shows the photo being uploaded and drives a two-stage progress arc: a 1.25 s animation fills the
 * first 75%, and when it ends the photo file goes to MyUser for upload, whose progress reports
 * fill the last 25%. The fragment is the animator listener and also the upload's result and
 * progress callback, so the order is view creation, a delayed startUpload, animation end, upload,
 * then onSuccess or an error handler. Success notifies connected peers, starts
 * DeleteOldProfilePhotoTask with the photo file's path and hands control back to the photo
 * activity. Failure shows a try-again button that restarts the whole sequence.
 */
package com.calnorio.mobileapp.fragments.photo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.MyUser;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.data.interfaces.NucleusProgressCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.tasks.DeleteOldProfilePhotoTask;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.ArcProgressBar;

public class UploadPhotoFragment extends PhotoFragment implements View.OnClickListener, NucleusCallback, NucleusProgressCallback, Animator.AnimatorListener {
    //region Constants
    private static final String TAG = UploadPhotoFragment.class.getSimpleName();
    //endregion

    //region Members
    private NucleusCircleImageView profilePhoto;
    private FrameLayout backBtn;
    private NucleusTextView tryAgainBtn;
    private NucleusTextView progressLabel;
    private ArcProgressBar progressBar;
    private ValueAnimator progressAnimator;
    /**
     * Created in onCreate on the calling thread; used to delay the start of the upload and to
     * defer the finishing step.
     */
    private Handler handler;
    //endregion

    //region Overrides

    //region Lifecycle
    //--------------------------------------------------------------------------------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    //endregion

    //--------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_upload_photo, container, false);
        // Views must be found before the delayed startUpload runs, because it writes to the
        // progress bar, the label and the try-again button.
        initViews(view);

        //start the upload after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after the view is created, on the handler's thread.
                startUpload();
            }
        }, 500);

        return view;
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    //endregion

    //--------------------------------------------------------------------------------

    //endregion

    //region Private Methods

    //region View-related
    //--------------------------------------------------------------------------------

    private void initViews(View view){
        profilePhoto = (NucleusCircleImageView) view.findViewById(R.id.photo_upload_preview_imageview);
        // Shows the file the activity holds; onAnimationEnd uploads this same file.
        profilePhoto.setImageFile(getPhotoActivity().getPhotoFile());

        backBtn = (FrameLayout) view.findViewById(R.id.photo_upload_fragment_back_button_container);
        backBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        backBtn.setOnClickListener(this);

        tryAgainBtn = (NucleusTextView) view.findViewById(R.id.photo_upload_fragment_try_again_button);
        tryAgainBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        tryAgainBtn.setOnClickListener(this);

        progressLabel = (NucleusTextView) view.findViewById(R.id.photo_upload_progress_label);
        progressBar = (ArcProgressBar) view.findViewById(R.id.photo_upload_progress_bar);
    }

    //--------------------------------------------------------------------------------

    private void startUpload() {
        // Marks the activity as uploading; handleError clears the flag.
        getPhotoActivity().setUploading(true);
        // Restores the normal stroke color that handleError replaces on failure, which matters
        // when retrying.
        progressBar.setFinishedStrokeColor(getResources().getColor(R.color.main_screen_load_complete_status_color));
        progressLabel.setText(getResources().getString(R.string.photo_activity_uploading_photo));
        progressBar.setProgress(0);
        progressBar.setMax(100);

        //hide try again button
        tryAgainBtn.setVisibility(View.GONE);
        tryAgainBtn.setEnabled(false);

        //start the animation
        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setDuration(1250);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Example: at fraction 0.5 the bar shows (int) (0.5 * 75) = 37; at the end it reaches
            // 75.
            public void onAnimationUpdate(ValueAnimator animation) {
                //progress is from 0 to 75, the rest is filled by the upload progress
                progressBar.setProgress((int) ((animation.getAnimatedFraction() * 75)));
            }
        });
        // With the fragment as listener, onAnimationEnd starts the real upload once this fill
        // completes.
        progressAnimator.addListener(this);
        progressAnimator.start();
    }

    //endregion

    //--------------------------------------------------------------------------------

    @Override
    public String getBackstackFlag() {
        // The simple class name serves as this fragment's back-stack flag.
        return TAG;
    }

    //--------------------------------------------------------------------------------

    //endregion

    //region OnClick Methods
    //--------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.photo_upload_fragment_back_button_container:
                back();
                break;
            case R.id.photo_upload_fragment_try_again_button:
                // A retry repeats the full sequence: progress reset, fill animation, then a new
                // upload.
                startUpload();
                break;
        }
    }

    //--------------------------------------------------------------------------------

    //endregion

    //region NucleusCallback Methods
    //--------------------------------------------------------------------------------
    @Override
    public void onSuccess() {
        //make the device requery the peers to display changes
        NucleusCommunication.GetGlobal().sendDeviceDataChangedToAllConnectedPeers();

        //delete old profile photo if necessary
        if(getPhotoActivity().getPhotoFile() != null){
            // Given the path of the photo file just uploaded; executeOnExecutor runs its
            // background work on the shared AsyncTask thread pool rather than the default serial
            // executor.
            DeleteOldProfilePhotoTask deleteOldProfilePhotoTask = new DeleteOldProfilePhotoTask(getPhotoActivity().getPhotoFile().getAbsolutePath());
            deleteOldProfilePhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        //finish the photo process
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted with zero delay, so onProcessFinished runs as a later message on the
                // handler's thread rather than inside this callback.
                getPhotoActivity().onProcessFinished();
            }
        }, 0);
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onFailure(String message) {
        // Both failure callbacks share handleError; neither the message nor the HTTP code is used.
        handleError();
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onError(int httpResponseCode, String message) {
        handleError();
    }

    //--------------------------------------------------------------------------------
    //endregion

    //region NucleusProgressCallback Methods
    //--------------------------------------------------------------------------------

    @Override
    public void onProgress(final float progress) {
        // Moves the update onto the UI thread before any view is touched.
        getPhotoActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // progress is a fraction: 0.4 logs 40 and, on the next line, sets the bar to (int)
                // (0.4 * 25) + 75 = 85.
                Log.d(TAG, "photo upload progress: " + ((int) (progress * 100)));

                //set progress to 75% (already finished) + upload progress * difference between 100% and 75% done with the upload
                progressBar.setProgress((int) ((progress * 25)) + 75);
            }
        });
    }

    //--------------------------------------------------------------------------------
    //endregion

    //region AnimatorListener Methods
    //--------------------------------------------------------------------------------
    @Override
    public void onAnimationStart(Animator animation) {}

    //--------------------------------------------------------------------------------

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs when the fill animation ends; a cancel ends here too, because Animator.cancel calls
        // onAnimationEnd after onAnimationCancel. This fragment receives both the result and the
        // progress callbacks.
        MyUser.getGlobal().uploadPhoto(getPhotoActivity().getPhotoFile(), this, this);
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    //--------------------------------------------------------------------------------
    //endregion

    //region Public methods
    //--------------------------------------------------------------------------------

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Slides along x by one screen width: going forward, an entering fragment starts at +width
        // (1080 on a 1080-wide screen), and going back it starts at -width, both ending at 0; an
        // exiting fragment animates from 0 to 0, so it does not move.
        final ObjectAnimator slideAnim = ObjectAnimator.ofFloat(this, "translationX", getPhotoActivity().isForward() ? enter ? size.x : 0 : enter ? -size.x : 0, 0);
        slideAnim.setDuration(400);
        return slideAnim;
    }

    //--------------------------------------------------------------------------------
    //endregion
    //endregion

    //region Private Methods
    //--------------------------------------------------------------------------------

    private void handleError(){
        // Clears the uploading flag that startUpload set.
        getPhotoActivity().setUploading(false);
        tryAgainBtn.setVisibility(View.VISIBLE);
        tryAgainBtn.setEnabled(true);
        progressLabel.setText(getResources().getString(R.string.photo_activity_error_uploading));
        // Fills the arc and recolors it to show the error state; startUpload resets both on retry.
        progressBar.setProgress(100);
        progressBar.setFinishedStrokeColor(getResources().getColor(R.color.main_screen_no_connection_status_color));
    }
    //endregion
}
