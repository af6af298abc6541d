/*
 * Draws two dots, one yellow and one blue, that slide past each other across a strip of fixed
 * width while loading runs. animateLoading builds a ValueAnimator: its update callback moves the
 * dots and redraws, and its repeat callback puts them back at the edges and swaps their colors.
 * The dot positions are shared by those callbacks, swapColor, stopAnimation and onDraw. The
 * registered LoadListener hears onFinished when a run ends by itself or is cancelled.
 */
package com.calnorio.mobileapp.views.contacts;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.calnorio.mobileapp.R;

public class ContactListItemLoadingView extends FrameLayout {
    private ValueAnimator animator;
    /**
     * Field initializers run before initView, so the dot sizes come straight from this dimension;
     * for a width of 70 px the diameter is (int) 20.0 = 20 and the radius 10.
     */
    private int width = getResources().getDimensionPixelSize(R.dimen.contact_list_item_loading_animation_width);
    private int dotDiameter = (int) (width / 3.5);
    private int dotRadius = dotDiameter / 2;
    /**
     * dotPos0 is the left edge of the first dot and dotPos1 the right edge of the second, so at
     * rest the dots touch opposite ends of the strip.
     */
    private int dotPos0 = 0;
    private int dotPos1 = width;
    private int blue;
    private int yellow;
    private Paint dotPaint0;
    private Paint dotPaint1;
    /**
     * Set only in onAnimationStart; it gates both stopAnimation and the finish call in
     * onAnimationEnd.
     */
    private boolean isAnimating;
    private LoadListener listener;

    public ContactListItemLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ContactListItemLoadingView(Context context) {
        this(context, null);
    }

    public ContactListItemLoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        initPaints();
        // FrameLayout skips onDraw by default, so without this the dots would never be painted.
        setWillNotDraw(false);
        invalidate();
    }

    private void initPaints() {
        blue = getResources().getColor(R.color.nucleus_blue);
        yellow = getResources().getColor(R.color.main_screen_loading_status_color);

        dotPaint0 = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);

        dotPaint0.setColor(yellow);
        dotPaint1.setColor(blue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The second dot is right-aligned to dotPos1 and the first left-aligned to dotPos0; the
        // first is drawn last, so it covers the other where they overlap.
        canvas.drawCircle(dotPos1 - dotRadius, canvas.getHeight() / 2, dotRadius, dotPaint1);
        canvas.drawCircle(dotRadius + dotPos0, canvas.getHeight() / 2, dotRadius, dotPaint0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces the measured width to the dimension so the dot geometry always matches; the
        // height is left to the parent.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    public void animateLoading() {
        // Cancels any active run first, which notifies the current listener through
        // onAnimationCancel.
        stopAnimation();

        setVisibility(VISIBLE);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // 30 repeats give 31 passes of 500 ms, about 15.5 s, before onAnimationEnd fires.
        animator.setRepeatCount(30);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animFraction = animation.getAnimatedFraction();

                // With a width of 70 and a diameter of 20, a fraction of 0.5 gives dotPos0 = 25
                // and dotPos1 = 45, so both dot centers meet at 35.
                dotPos0 = (int) ((getWidth() - dotDiameter) * animFraction);
                dotPos1 = (int) (getWidth() - (getWidth() - dotDiameter) * animFraction);

                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a cancel, onAnimationCancel has already told the listener.
                if (listener != null && isAnimating) {
                    listener.onFinished();
                }

                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;

                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Each new pass starts the dots from the edges again with their colors swapped, so
                // the two colors take turns travelling right.
                swapColor();
            }
        });
        animator.start();
    }

    private void swapColor() {
        dotPos0 = 0;
        dotPos1 = width;

        if (dotPaint0.getColor() == yellow) {
            dotPaint0.setColor(blue);
            dotPaint1.setColor(yellow);
        }
        else {
            dotPaint0.setColor(yellow);
            dotPaint1.setColor(blue);
        }

        invalidate();
    }

    public void stopAnimation() {
        // Acts only between onAnimationStart and the end of the run; clearing the flag before
        // cancel stops onAnimationEnd from sending a second onFinished. The yellow-left,
        // blue-right layout is then restored.
        if (animator != null && isAnimating) {
            isAnimating = false;
            animator.cancel();
            dotPaint0.setColor(yellow);
            dotPaint1.setColor(blue);
            dotPos0 = 0;
            dotPos1 = width;
            invalidate();
        }
    }

    public void setLoadListener(LoadListener listener) {
        this.listener = listener;
    }

    public interface LoadListener {
        void onFinished();
    }
}
