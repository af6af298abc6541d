/*
 * Gives onboarding screens a shared submit and error flow. Subclasses supply the button, error
 * label, scroll view, action and default message, and onViewCreated wires whichever of them exist.
 * Results pass through onSuccess, onFailure, onError or onInvalidInputError, which all end the
 * loading and, except for onSuccess, reach onHandleErrorStates. That method picks the final text,
 * fades the label in and keeps the scroll view at its bottom while the animation runs.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.animation.Animator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ScrollView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.NetworkUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

/**
 * Base for onboarding screens with a single action button. A click hides the error, starts the
 * loading animation and runs performAction. Subclasses report the result through the
 * NucleusCallback methods, which end the loading and show the error text. A failure that comes
 * after the screen closed changes nothing.
 */
public abstract class OnboardingActionFragment extends OnboardingFragment implements View.OnClickListener, NucleusCallback {

    /*
     * ui components
     */
    protected abstract NucleusActionButton getActionButton();

    protected abstract NucleusTextView getErrorMessageTextView();

    protected abstract ScrollView getScrollView();

    /**
     * Runs on click after the loading animation starts; throwing NucleusInputInvalidException
     * sends its code to onInvalidInputError.
     */
    protected abstract void performAction() throws NucleusInputInvalidException;

    /**
     * Used by onError when its message is null, empty or the text "null"; a null result then falls
     * through to the generic message in onHandleErrorStates.
     */
    protected abstract String getDefaultErrorMessage();


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each piece is wired only when the subclass returns it.
        if (getActionButton() != null) {
            getActionButton().setOnClickListener(this);
        }

        if (getErrorMessageTextView() != null) {
            getErrorMessageTextView().setVisibility(View.GONE);
        }

        if (getScrollView() != null) {
            getScrollView().setSmoothScrollingEnabled(true);
        }
    }

    private void onActionButtonClicked() {
        // Hides any earlier error before the new attempt, so a stale message never sits beside the
        // loading state.
        getErrorMessageTextView().setVisibility(View.GONE);
        getActionButton().animateLoading();

        try {
            performAction();
        } catch (NucleusInputInvalidException e) {
            onInvalidInputError(e.getErrorCode());
        }
    }

    @Override
    public void onClick(View v) {
        onActionButtonClicked();
    }

    @Override
    public void onSuccess() {
        getActionButton().onLoadingFinished(NucleusActionButton.ON_SUCCESS);
    }

    @Override
    public void onFailure(String errorMsg) {
        // A detached fragment returns before touching the button or resources.
        if (getOnboardingActivity() == null) {
            return;
        }
        getActionButton().onLoadingFinished(NucleusActionButton.ON_FAILURE);
        // The server text is not shown: with a network the trouble-connection string is used,
        // without one the internet-connection string.
        onHandleErrorStates("" + (NetworkUtil.isNetworkAvailable(getOnboardingActivity()) ? getString(R.string.str_trouble_connection) : getString(R.string.str_internet_connection)));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (getOnboardingActivity() == null) {
            return;
        }
        getActionButton().onLoadingFinished(NucleusActionButton.ON_ERROR);
        // Example: errorMsg "null" shows getDefaultErrorMessage(); when no network is available
        // the internet-connection string replaces any message.
        String displayMsg = errorMsg == null || errorMsg.isEmpty() || errorMsg.equals("null") ? getDefaultErrorMessage() : errorMsg;
        onHandleErrorStates("" + (NetworkUtil.isNetworkAvailable(getOnboardingActivity()) ? displayMsg : getString(R.string.str_internet_connection)));
    }

    public void onInvalidInputError(int errorCode) {
        getActionButton().onLoadingFinished(NucleusActionButton.ON_ERROR);
        // The error code selects a string resource by name, e.g. code 12 looks up
        // "error_message_12" in R.string.
        String resourceName = "error_message_" + errorCode;
        int errorMsgId = ViewUtil.getResId(resourceName, R.string.class);
        String displayMsg = getString(errorMsgId);
        onHandleErrorStates(displayMsg);
    }

    public void onHandleErrorStates(String errorMsg) {
        // Last fallback: a null, empty or "null" message becomes the generic error text.
        String displayMsg = errorMsg == null || errorMsg.isEmpty() || errorMsg.equals("null") ? getString(R.string.generic_error_dialog_message) : errorMsg;
        getErrorMessageTextView().setText(displayMsg);
        getErrorMessageTextView().setBackground(getResources().getDrawable(R.drawable.onboarding_error_message));
        // The label starts transparent and shifted down by the vertical margin, then animates to
        // full opacity and its place over 400 ms.
        getErrorMessageTextView().setAlpha(0);
        getErrorMessageTextView().setTranslationY(getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        getErrorMessageTextView().setVisibility(View.VISIBLE);
        getErrorMessageTextView().animate().alpha(1.0f).translationY(0).setDuration(400).setListener(errorMsgAnimListener).start();
    }

    private Animator.AnimatorListener errorMsgAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Scrolling to the bottom at both start and end keeps the newly shown error in view as
            // the label moves.
            getScrollView().smoothScrollTo(0, getScrollView().getBottom());
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            getScrollView().smoothScrollTo(0, getScrollView().getBottom());
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
}
