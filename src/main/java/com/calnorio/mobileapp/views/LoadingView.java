/*
 * A spinner that reuses ArcProgressBar as a fixed arc in the app's blue and spins by rotating the
 * whole view.
 */
package com.calnorio.mobileapp.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.calnorio.mobileapp.R;

/**
 * Indeterminate loading: a quarter ring that spins until stopAnimation.
 */
public class LoadingView extends ArcProgressBar {

    private ObjectAnimator spinAnimator;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFinishedStrokeColor(getResources().getColor(R.color.nucleus_blue));
        // 25 of the default max of 100 is a 90-degree arc.
        setProgress(25);
    }

    public void startAnimation() {
        // Cancels any earlier animator, so repeated calls never leave two animations driving the
        // rotation.
        stopAnimation();
        // Animates the view's rotation property through one full turn per second at constant
        // speed, with no end.
        spinAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        spinAnimator.setDuration(1000);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.start();
    }

    public void stopAnimation() {
        if (spinAnimator != null) {
            // Cancelling leaves the view at the angle it had reached; it is not set back to 0.
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }
}
