/*
 * A dialog that sends a password reset for the current user's email and shows progress and the
 * result. Tapping accept fades out the buttons. When that animation ends, ButtonsFadeOutListener
 * calls MyUser.resetPassword with this dialog as the NucleusCallback, shows the confirmation
 * container and starts the loading animation. The callback methods post their view changes through
 * runOnUiThread and swap the loading view for the confirmation view. They then schedule
 * dismissRunnable, 1000 ms after success or 2000 ms after a failure or error.
 */
package com.calnorio.mobileapp.fragments.dialog;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorio.data.MyUser;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.LoadingView;
import com.calnorio.mobileapp.views.NucleusButton;

public class ResetPasswordDialog extends DialogFragment implements View.OnClickListener, NucleusCallback {
    private Context context;
    private LoadingView loadingView;
    private View confirmationView;
    private View confirmationContainer;
    private View buttonContainer;
    /**
     * Created in onCreateView and reused for every accept tap.
     */
    private ButtonsFadeOutListener animatorListener;
    private ImageView sentIcon;
    private TextView sentText;
    /**
     * Set in onCreateDialog so the inner listener class can pass this dialog as the reset
     * callback.
     */
    private ResetPasswordDialog self;

    /**
     * Delay in milliseconds before the dialog closes after a successful reset.
     */
    private static final int RESET_PASSWORD_SUCCESS_TIMER = 1000;
    /**
     * Failure delay in milliseconds, twice the success delay, so the error state stays on screen
     * longer.
     */
    private static final int RESET_PASSWORD_FAILURE_TIMER = 2000;

    public ResetPasswordDialog(){

    }

    /**
     * The context must be an Activity, because the callbacks cast it to reach the UI thread.
     * onCreateDialog sets it to the hosting activity, also for a dialog the system recreates
     * through the empty constructor.
     */
    @SuppressLint("ValidFragment")
    public ResetPasswordDialog(Context context){
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        self = this;
        // Overwrites any context given to the constructor with the hosting activity, so the
        // Activity casts in the callbacks hold after recreation too.
        context = getActivity();
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.reset_password_background_color);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reset_password_view, container);
        Typeface gothamMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamNarrow-Medium.otf");
        Typeface gothamBook = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamNarrow-Book.otf");

        TextView title = (TextView) view.findViewById(R.id.reset_password_title);
        TextView subtitle = (TextView) view.findViewById(R.id.reset_password_subtitle);
        // This TextView has the same id as sentText below, so both refer to the same view, whose
        // text handleError replaces on failure.
        TextView sent = (TextView) view.findViewById(R.id.reset_password_sent);

        title.setTypeface(gothamMedium);
        subtitle.setTypeface(gothamBook);
        sent.setTypeface(gothamMedium);

        buttonContainer = view.findViewById(R.id.reset_password_buttons_container);
        confirmationContainer = view.findViewById(R.id.reset_password_confirmation_container);
        loadingView = (LoadingView) view.findViewById(R.id.reset_password_loading);
        confirmationView = view.findViewById(R.id.reset_password_confirmation_icon);
        sentIcon = (ImageView) view.findViewById(R.id.reset_password_icon);
        sentText = (TextView) view.findViewById(R.id.reset_password_sent);

        NucleusButton acceptButton = (NucleusButton) view.findViewById(R.id.reset_password_accept_button);
        NucleusButton cancelButton = (NucleusButton) view.findViewById(R.id.reset_password_cancel_button);

        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        animatorListener = new ButtonsFadeOutListener();
        return view;
    }

    /**
     * Does nothing beyond the default dismissal handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View view) {
        // The reset request is not sent here but in ButtonsFadeOutListener.onAnimationEnd, after
        // the buttons have faded out.
        if (view.getId() == R.id.reset_password_accept_button){
            ViewUtil.translationFadeAnimation(context, buttonContainer,
                        false, animatorListener);
        } else if (view.getId() == R.id.reset_password_cancel_button){
            // Cancel closes the dialog without sending any request.
            this.dismiss();
        }
    }

    @Override
    public void onSuccess() {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                loadingView.stopAnimation();
                ViewUtil.translationFadeAnimation(context, loadingView, false, null);
                ViewUtil.translationFadeAnimation(context, confirmationView, true, null);

                // Created inside the UI-thread runnable, so the Handler uses the main looper and
                // the delayed dismiss runs on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(dismissRunnable, RESET_PASSWORD_SUCCESS_TIMER);
            }
        });
    }

    @Override
    public void onFailure(String errorMsg) {
        // The error message is ignored. Failure and error both lead to the same display.
        handleError();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        handleError();
    }

    private void handleError(){
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // The success icon and text are replaced by error ones before the confirmation
                // view is faded in, so the same container shows either outcome.
                sentIcon.setImageResource(R.drawable.img_error);
                sentText.setText(R.string.reset_password_not_sent);

                loadingView.stopAnimation();
                ViewUtil.translationFadeAnimation(context, loadingView, false, null);
                ViewUtil.translationFadeAnimation(context, confirmationView, true, null);

                Handler handler = new Handler();
                handler.postDelayed(dismissRunnable, RESET_PASSWORD_FAILURE_TIMER);
            }
        });

    }

    /**
     * One shared Runnable serves both the success and failure paths.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            ResetPasswordDialog.this.dismiss();
        }
    };

    /**
     * Only onAnimationEnd does work. It runs when the buttons' fade-out finishes, so the request
     * is sent only after the buttons are gone.
     */
    private class ButtonsFadeOutListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The email comes from the global user, so no input field is involved.
            String email = MyUser.getGlobal().getEmail();

            try {
                MyUser.getGlobal().resetPassword(email, self);
            } catch (NucleusInputInvalidException e) {
                // Invalid input becomes an unchecked exception thrown from the animation callback,
                // and the confirmation container and loading animation below are then never shown.
                throw new RuntimeException(e.getMessage());
            }

            // The container is revealed only after the request has been handed off, and the
            // callbacks later hide its loading view again.
            confirmationContainer.setVisibility(View.VISIBLE);
            loadingView.startAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }
}
