/*
 * Shows a status bar that slides in from below to report an email being resent, then blends its
 * background to green or to an error colour, swaps the text and slides back out. Vertical
 * translation acts as its state: zero means shown, anything else means moved down out of place.
 * setSendingState only acts when the bar is moved away and brings it up. setSentState and
 * setErrorState only act while it is shown, and both hand off to changeColor, which fades the
 * sending text out and the outcome text in, then schedules hide 2500 ms after the blend ends. Four
 * children share the bar's centre, and visibility plus alpha pick which one is seen.
 */
package com.calnorio.mobileapp.views.onboarding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.NetworkUtil;
import com.calnorio.mobileapp.utils.ViewUtil;

public class OnboardingAdminApprovalSentBar extends FrameLayout {

    /**
     * The checkmark is shown only together with the sent text.
     */
    private ImageView connectedCheckmark;
    private NucleusTextView sendingTextView;
    private NucleusTextView sentTextView;
    private NucleusTextView notSentTextView;
    private ValueAnimator colorBlender;
    private Handler hideHandler;
    /**
     * These colours are resolved from resources during field initialisation, before the
     * constructor body runs. sendingColor and sentColor are public, so callers can change the
     * blend endpoints before a state change.
     */
    private int errorColor = getResources().getColor(R.color.main_screen_no_connection_status_color);
    public int sendingColor = getResources().getColor(R.color.main_screen_loading_status_color);
    public int sentColor = getResources().getColor(R.color.nucleus_success_green);


    public OnboardingAdminApprovalSentBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextViews();
    }

    public OnboardingAdminApprovalSentBar(Context context) {
        this(context, null);
    }

    public OnboardingAdminApprovalSentBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the four children, all GONE at first, in the order sending, checkmark, sent,
     * not-sent. The not-sent text is set again in setErrorState before that view is ever made
     * visible.
     */
    public void initTextViews() {
        sendingTextView = new NucleusTextView(getContext());
        sendingTextView.setText(getResources().getString(R.string.onboarding_admin_email_resending));
        sendingTextView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        sendingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sendingTextView.setTextColor(getResources().getColor(R.color.nucleus_text_grey));
        ViewUtil.wrapContentFL(sendingTextView);
        sendingTextView.setVisibility(View.GONE);
        addView(sendingTextView);

        connectedCheckmark = new ImageView(getContext());
        connectedCheckmark.setImageDrawable(getResources().getDrawable(R.drawable.white_checkmark));
        ViewUtil.wrapContentFL(connectedCheckmark);
        connectedCheckmark.setVisibility(GONE);
        addView(connectedCheckmark);

        sentTextView = new NucleusTextView(getContext());
        sentTextView.setText(getResources().getString(R.string.onboarding_admin_email_sent));
        sentTextView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        sentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sentTextView.setTextColor(getResources().getColor(R.color.white));
        ViewUtil.wrapContentFL(sentTextView);
        sentTextView.setVisibility(View.GONE);
        addView(sentTextView);

        notSentTextView = new NucleusTextView(getContext());
        notSentTextView.setText(getResources().getString(R.string.onboarding_admin_email_sent));
        notSentTextView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        notSentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        notSentTextView.setTextColor(getResources().getColor(R.color.white));
        ViewUtil.wrapContentFL(notSentTextView);
        notSentTextView.setVisibility(GONE);
        addView(notSentTextView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int marginLeft = (getWidth() - sendingTextView.getMeasuredWidth()) / 2;
        int marginTop = (getHeight() - sendingTextView.getMeasuredHeight()) / 2;
        ViewUtil.defaultLayout(sendingTextView, marginLeft, marginTop);


        marginTop = (getHeight() - sentTextView.getMeasuredHeight()) / 2;
        marginLeft = (getWidth() - sentTextView.getMeasuredWidth()) / 2;
        ViewUtil.defaultLayout(sentTextView, marginLeft, marginTop);


        // The checkmark sits to the left of the sent text, one and a half of its own widths before
        // the text's left edge. E.g. with a 400 px bar and 200 px of text, the text starts at 100,
        // and a 20 px checkmark starts at 100 − 30 = 70, leaving a 10 px gap.
        marginLeft = (int) (marginLeft - connectedCheckmark.getMeasuredWidth() * 1.5);
        marginTop = (getHeight() - connectedCheckmark.getMeasuredHeight()) / 2;
        ViewUtil.defaultLayout(connectedCheckmark, marginLeft, marginTop);


        marginTop = (getHeight() - notSentTextView.getMeasuredHeight()) / 2;
        marginLeft = (getWidth() - notSentTextView.getMeasuredWidth()) / 2;
        ViewUtil.defaultLayout(notSentTextView, marginLeft, marginTop);
    }

    public void setSentState() {

        // Only acts while the bar is fully shown. The sent text starts at alpha 0 so the fade
        // started in changeColor can reveal it.
        if (getTranslationY() == 0) {
            sendingTextView.setVisibility(GONE);

            sentTextView.setAlpha(0f);
            sentTextView.setVisibility(View.VISIBLE);
            connectedCheckmark.setVisibility(View.VISIBLE);
            changeColor(sendingColor, sentColor, false);
        }
    }


    public void setErrorState() {

        if (getTranslationY() == 0) {

            // The message is chosen by connectivity at the moment of the call.
            if (NetworkUtil.isNetworkAvailable(getContext())) {
                notSentTextView.setText(getResources().getString(R.string.generic_error_dialog_message));
            } else {
                notSentTextView.setText(getResources().getString(R.string.str_no_internet));
            }

            sendingTextView.setVisibility(GONE);

            notSentTextView.setAlpha(0f);
            notSentTextView.setVisibility(View.VISIBLE);
            changeColor(sendingColor, errorColor, true);
        }
    }

    public void setSendingState() {

        // Only acts while the bar is moved away, so repeated calls while it is shown do nothing.
        // It hides whatever a previous sent or error state left visible, paints the sending colour
        // directly without a blend, and slides the bar in.
        if(getTranslationY() != 0) {
            // Resets the text's own vertical offset, which is separate from the bar's translation.
            sendingTextView.setTranslationY(0);

            connectedCheckmark.setVisibility(GONE);
            sentTextView.setVisibility(GONE);
            notSentTextView.setVisibility(GONE);

            // Only the final value, 1, takes effect: the sending text is fully opaque before it is
            // shown.
            sendingTextView.setAlpha(0f);
            setBackgroundColor(sendingColor);
            sendingTextView.setAlpha(1f);
            sendingTextView.setVisibility(View.VISIBLE);

            show();
        }
    }

    public void show() {
        // Slides back to translation 0 over 450 ms, easing at both ends; does nothing if the bar
        // is already there.
        if(getTranslationY() != 0)
            animate().translationY(0).setDuration(450).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    public void hide() {
        // Moves down by the bar's height as read at the moment of the call, over 450 ms.
        if(getTranslationY() == 0)
            animate().translationY(getHeight()).setDuration(450).start();
    }

    public void changeColor(final int startingColor, final int endColor, final boolean isError) {

        // Runs a 0-to-1 fraction over 750 ms and, on every frame, paints the background with
        // BitmapUtils.blendColors of the two colours at that fraction.
        colorBlender = ValueAnimator.ofFloat(0f, 1f);
        colorBlender.setDuration(750);
        colorBlender.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animFraction = animation.getAnimatedFraction();
                setBackgroundColor(BitmapUtils.blendColors(endColor, startingColor, animFraction));
            }
        });


        colorBlender.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The text swap starts together with the blend, so text and colour change at the
                // same time; isError picks which outcome text fades in.
                ViewUtil.translationFadeAnimation(getContext(), sendingTextView, false, null);
                if (isError) {
                    ViewUtil.translationFadeAnimation(getContext(), notSentTextView, true, null);
                } else {
                    ViewUtil.translationFadeAnimation(getContext(), sentTextView, true, null);
                }


            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Auto-hides 2500 ms after the colour settles, through a new Handler bound to the
                // looper of the thread running the animator callbacks.
                hideHandler = new Handler();
                hideHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 2500);

            }

            // A cancelled blend schedules no hide, because this callback does nothing.
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        colorBlender.start();

    }
}
