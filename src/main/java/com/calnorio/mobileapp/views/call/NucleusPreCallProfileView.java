package com.calnorio.mobileapp.views.call;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

/**
 * Centres the peer avatar and draws four expanding, thinning rings behind it while animateRings
 * runs.
 */
public class NucleusPreCallProfileView extends FrameLayout
        implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private NucleusCircleImageView peerAvatarView;

    private ValueAnimator ringAnimator;

    private Paint circlePaint0, circlePaint1, circlePaint2, circlePaint3, placeHolderPaint;

    private int radius0 = 0, radius1 = 0, radius2 = 0, radius3 = 0;

    /**
     * Stroke width in pixels that each ring starts with. It shrinks linearly to zero as the ring
     * grows.
     */
    private int initialStrokeWidth = 8;

    public NucleusPreCallProfileView(Context context) {
        this(context, null);
    }

    public NucleusPreCallProfileView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NucleusPreCallProfileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundColor(getResources().getColor(R.color.call_view_background_color));

        initPeerAvatar(context);
        initAnimCircle();

        // A FrameLayout skips onDraw by default. Without this line the rings would never be drawn.
        setWillNotDraw(false);

        invalidate();
    }

    private void initPeerAvatar(Context context) {
        peerAvatarView = new NucleusCircleImageView(context);
        addView(peerAvatarView);
    }

    private void initAnimCircle() {
        placeHolderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        placeHolderPaint.setColor(getResources().getColor(R.color.txt_dialog_message));

        circlePaint0 = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint0.setColor(getResources().getColor(R.color.nucleus_text_light_grey));
        circlePaint0.setStyle(Paint.Style.STROKE);
        circlePaint0.setStrokeWidth(initialStrokeWidth);

        circlePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint1.setColor(getResources().getColor(R.color.nucleus_text_light_grey));
        circlePaint1.setStyle(Paint.Style.STROKE);
        circlePaint1.setStrokeWidth(initialStrokeWidth);

        circlePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint2.setColor(getResources().getColor(R.color.nucleus_text_light_grey));
        circlePaint2.setStyle(Paint.Style.STROKE);
        circlePaint2.setStrokeWidth(initialStrokeWidth);

        circlePaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint3.setColor(getResources().getColor(R.color.nucleus_text_light_grey));
        circlePaint3.setStyle(Paint.Style.STROKE);
        circlePaint3.setStrokeWidth(initialStrokeWidth);
    }

    public void setPeerAvatarImageUrl(String peerAvatarImageUrl) {
        peerAvatarView.setImageUrl(peerAvatarImageUrl);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rings are drawn in onDraw, before the children, so they appear beneath the avatar. All
        // of them share the view centre.
        canvas.drawCircle(canvas.getWidth() / 2,
                canvas.getHeight() / 2,
                radius0,
                circlePaint0);
        canvas.drawCircle(canvas.getWidth() / 2,
                canvas.getHeight() / 2,
                radius1,
                circlePaint1);
        canvas.drawCircle(canvas.getWidth() / 2,
                canvas.getHeight() / 2,
                radius2,
                circlePaint2);
        canvas.drawCircle(canvas.getWidth() / 2,
                canvas.getHeight() / 2,
                radius3,
                circlePaint3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-measures the avatar at exactly the diameter dimension after super, so its size
        // ignores the parent's specs.
        peerAvatarView.measure(
                MeasureSpec.makeMeasureSpec(
                        getResources().getDimensionPixelSize(R.dimen.call_profile_view_avatar_diameter),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        getResources().getDimensionPixelSize(R.dimen.call_profile_view_avatar_diameter),
                        MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the avatar. For example, a width of 400 and a diameter of 120 give marginLeft
        // 140.
        int marginLeft = (getWidth() - peerAvatarView.getMeasuredWidth()) / 2;
        int marginTop = (getHeight() - peerAvatarView.getMeasuredHeight()) / 2;
        ViewUtil.defaultLayout(peerAvatarView, marginLeft, marginTop);
    }

    public void animateRings() {
        peerAvatarView.setAlpha(1f);
        ringAnimator = ValueAnimator.ofFloat(0, 1f);
        ringAnimator.setDuration(1750L);
        ringAnimator.setInterpolator(new LinearInterpolator());
        ringAnimator.addUpdateListener(this);
        ringAnimator.addListener(this);
        // Restarts from 0 forever. Only stopAnimatingRings cancels it.
        ringAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ringAnimator.setRepeatMode(ValueAnimator.RESTART);
        ringAnimator.start();
    }

    public void stopAnimatingRings() {
        // Must follow animateRings, which creates ringAnimator. Cancelling triggers
        // onAnimationCancel, which hides all rings.
        ringAnimator.cancel();
        peerAvatarView.animate()
                .alpha(0.5f)
                .setDuration(400L)
                .start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each ring has its own window of the cycle: 0–0.7, 0.15–0.8, 0.3–0.9 and 0.45–1. Within
        // its window, progress p = (fraction − start) / length drives radius and stroke.
        float animFraction = animation.getAnimatedFraction();
        // first ring
        if (animFraction <= 0.7f) {
            // The maximum radius uses integer division. For a width of 400, 400*3/4 = 300, so at
            // fraction 0.35 (p = 0.5) the radius is 150 and the stroke is 4.
            radius0 = (int) ((animFraction / 0.7f) * (getWidth() * 3 / 4));
            circlePaint0.setStrokeWidth((1f - (animFraction / 0.7f)) * initialStrokeWidth);
            circlePaint0.setAlpha((int) (255f - 255f * animFraction / 0.7f));
        } else if (animFraction > 0.7f) {
            circlePaint0.setAlpha(0);
        }
        // second ring
        if (animFraction > 0.15f && animFraction <= 0.8f) {
            // For a width of 400 the maximum is 400*11/16 = 275. At fraction 0.35, p ≈ 0.31,
            // giving a radius of about 84.
            radius1 = (int) (((animFraction - 0.15f) / 0.65f) * (getWidth() * 11 / 16));
            circlePaint1.setStrokeWidth((1f - ((animFraction - 0.15f) / 0.65f)) * initialStrokeWidth);
            circlePaint1.setAlpha((int) (255f - 255f * ((animFraction - 0.15f) / 0.65f)));
        } else if (animFraction > 0.8f) {
            circlePaint1.setAlpha(0);
        }
        // third ring
        if (animFraction > 0.3f && animFraction <= 0.9f) {
            radius2 = (int) (((animFraction - 0.3f) / 0.6f) * (getWidth() * 10 / 16));
            circlePaint2.setStrokeWidth((1f - ((animFraction - 0.3f) / 0.6f)) * initialStrokeWidth);
            circlePaint2.setAlpha((int) (255f - 255f * ((animFraction - 0.3f) / 0.6f)));
        } else if (animFraction > 0.9f) {
            circlePaint2.setAlpha(0);
        }
        // fourth ring
        if (animFraction > 0.45f) {
            radius3 = (int) (((animFraction - 0.45f) / 0.55f) * (getWidth() * 9 / 16));
            circlePaint3.setStrokeWidth((1f - ((animFraction - 0.45f) / 0.55f)) * initialStrokeWidth);
            circlePaint3.setAlpha((int) (255f - 255f * ((animFraction - 0.45f) / 0.55f)));
        }
        // Hides the last ring just before the cycle restarts. The other rings hide on leaving
        // their windows and reappear when their window comes round again.
        if (animFraction > 0.985f) {
            circlePaint3.setAlpha(0);
        }
        invalidate();
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {

    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Radii keep their last values. Zero alpha is what makes the rings disappear.
        circlePaint0.setAlpha(0);
        circlePaint1.setAlpha(0);
        circlePaint2.setAlpha(0);
        circlePaint3.setAlpha(0);
        invalidate();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
