/*
 * Draws a translucent blue circle at the view's centre that grows and turns more opaque over 450
 * ms, then reports completion. The view is its own animator listener: each frame sets the radius
 * and alpha from the animated fraction and invalidates, so onDraw repaints with the new values.
 * setListener must be called before startAnimation, since both the end and cancel callbacks call
 * the listener directly.
 */
package com.calnorio.mobileapp.views.onboarding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calnorio.mobileapp.R;

public class OnboardingStartupTransitionAnimationView extends FrameLayout
        implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    public interface Listener {
        void onFinished();
    }

    private Paint transitionPaint;
    private int circularRevealRadius = 0;
    private ValueAnimator transitionAnimator;
    private Listener listener;

    public OnboardingStartupTransitionAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
        initAnimator();
        setWillNotDraw(false); // Lets this ViewGroup run onDraw
    }

    public OnboardingStartupTransitionAnimationView(Context context) {
        this(context, null);
    }

    public OnboardingStartupTransitionAnimationView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /*
     * Initializes the Paint
     */
    private void initPaint() {
        transitionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transitionPaint.setColor(getResources().getColor(R.color.nucleus_blue));
        // This alpha of 170 only holds until the first update, which sets it from the fraction
        // starting at 120.
        transitionPaint.setAlpha(170);
        circularRevealRadius = 0;
    }

    /*
     * Initializes the animator
     */
    private void initAnimator() {
        transitionAnimator = ValueAnimator.ofFloat(0f, 1f);
        transitionAnimator.addUpdateListener(this);
        transitionAnimator.addListener(this);
        transitionAnimator.setDuration(450);
    }

    /*
     * Starts the animation
     */
    public void startAnimation(){

        transitionAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is 0 before the animation starts, so nothing visible is drawn.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, circularRevealRadius, transitionPaint);
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        listener.onFinished();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancelled animation also reports finished to the listener.
        listener.onFinished();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float animFrac = animation.getAnimatedFraction();
        // E.g. with a measured height of 800 and a fraction of 0.5, the radius is 400 and the
        // alpha is (int) (120 + 67.5) = 187. At fraction 1 the radius equals the full height and
        // the alpha reaches 255.
        circularRevealRadius = (int) (getMeasuredHeight() * animFrac);
        transitionPaint.setAlpha((int) (120 + 135 * animFrac));
        invalidate();
    }

}
