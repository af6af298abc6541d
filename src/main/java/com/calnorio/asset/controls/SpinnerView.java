package com.calnorio.asset.controls;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * ImageView that spins its image around its centre between startAnimation() and stopAnimation().
 */
public class SpinnerView extends ImageView {

    private static final int TURN_DURATION = 1000;

    private ObjectAnimator spin;

    public SpinnerView(Context context) {
        super(context);
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts turning the image, one turn a second, until stopAnimation(). A running spin goes on.
     */
    public void startAnimation() {
        if (spin == null) {
            spin = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
            spin.setDuration(TURN_DURATION);
            spin.setInterpolator(new LinearInterpolator());
            spin.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!spin.isStarted()) {
            spin.start();
        }
    }

    /**
     * Stops the spin and puts the image back upright.
     */
    public void stopAnimation() {
        if (spin != null) {
            spin.cancel();
        }
        setRotation(0f);
    }
}
