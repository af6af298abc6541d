package com.calnorio.asset.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.calnorio.asset.R;

/**
 * View helpers of the asset library.
 */
public class ViewUtil {

    private static final int FADE_ANIMATION_DURATION = 200;

    /**
     * Tells whether a point, in the view's own coordinates (as MotionEvent.getX/getY give them),
     * lies outside the view's bounds.
     */
    public static boolean isOutsideView(View v, int x, int y) {
        return x < 0 || y < 0 || x > v.getWidth() || y > v.getHeight();
    }

    /**
     * Fades a view in while it slides up into place, or fades it out while it slides further up.
     * Fading in moves translationY from d to 0 and alpha from 0 to 1; fading out moves translationY
     * from -d to -2d and alpha from 1 to 0, d being asset_fade_translation.
     *
     * @param listener optional listener of the animation, may be null
     */
    public static void translationFadeAnimation(Context context, final View view, boolean fadeIn,
                                                Animator.AnimatorListener listener) {
        final float by = fadeIn ? 1 : -1;
        final float translation = by * context.getResources().getDimension(R.dimen.asset_fade_translation);

        final ValueAnimator animator = ValueAnimator.ofFloat(fadeIn ? 0 : 1, fadeIn ? 1 : 0);
        animator.setDuration(FADE_ANIMATION_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                view.setAlpha((Float) animator.getAnimatedValue());
                view.setTranslationY(translation * (1 - by * animator.getAnimatedFraction()));
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
