/*
 * Draws a progress ring inside the view's padding: a full faint track, then a finished arc of
 * progress/max of a turn on top. Each setter clamps and redraws. animateFinish drives progress up
 * to max through setProgress, so every frame takes the same clamp and redraw path.
 */
package com.calnorio.mobileapp.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top: the finished part of progress/max in the finished
 * colour over a faint track.
 */
public class ArcProgressBar extends View {

    /**
     * Fixed length in milliseconds of the finishing animation, however much of the ring is left.
     */
    private static final int FINISH_DURATION = 400;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * progress stays within 0..max, and max stays above 0, so the division in onDraw never divides
     * by zero.
     */
    private int progress = 0;
    private int max = 100;

    public ArcProgressBar(Context context) {
        this(context, null);
    }

    public ArcProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Four density-independent pixels in real pixels, e.g. 8 px at density 2.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[] { finishedPaint, unfinishedPaint }) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        finishedPaint.setColor(Color.WHITE);
        // White at alpha 60 of 255 makes the track faint.
        unfinishedPaint.setColor(Color.argb(60, 255, 255, 255));
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamps to 0..max, e.g. 150 with max 100 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            // Re-clamps the current progress so it never exceeds a smaller max, e.g. 80 falls to
            // 50 when max becomes 50; a max of 0 or less is ignored.
            setProgress(progress);
        }
    }

    /**
     * Fills the rest of the ring, then tells the listener.
     */
    public void animateFinish(Animator.AnimatorListener listener) {
        // Starts at the current progress, so a bar already at max shows no change but still runs
        // the full duration before the listener hears the end.
        ValueAnimator animator = ValueAnimator.ofInt(progress, max);
        animator.setDuration(FINISH_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setProgress, which clamps it and calls invalidate.
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc path, so insetting by half its width keeps it inside
        // the padding, e.g. 4 px for an 8 px stroke.
        float inset = finishedPaint.getStrokeWidth() / 2;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(arcBounds, 0, 360, false, unfinishedPaint);
        // -90 puts the start at the top and a positive sweep runs clockwise; 360f is float, so
        // progress 25 of 100 sweeps exactly 90 degrees.
        canvas.drawArc(arcBounds, -90, 360f * progress / max, false, finishedPaint);
    }
}
