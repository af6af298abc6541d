/*
 * Draws a grey mask over the whole view with a round see-through window in it, and a thin
 * translucent white ring around the window. onSizeChanged creates an offscreen bitmap and works
 * out the circle once. onDraw then fills that bitmap with the mask colour, erases the circle from
 * it, copies it onto the screen and strokes the ring on top. setTransparentMask sets the fill
 * paint's alpha to zero and asks for a redraw.
 */
package com.calnorio.mobileapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

public class ProfilePhotoCropMaskView extends View {
    /**
     * A sweep of 360 degrees makes each drawArc call cover the whole circle rather than a slice.
     */
    private static final float MAX_ANGLE = 360;

    Bitmap backgroundBitmap;
    Paint backgroundPaint;
    Paint borderPaint;
    Canvas canvas;

    RectF oval;

    /**
     * CLEAR turns every pixel it covers fully transparent instead of blending a colour, so filling
     * the circle with it cuts the window out of the mask bitmap.
     */
    private final Paint circleWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
        setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }};

    public ProfilePhotoCropMaskView(Context context) {
        super(context);
        init();
    }

    public ProfilePhotoCropMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        canvas = new Canvas();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getResources().getColor(R.color.profile_photo_mask_grey));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(getResources().getColor(R.color.translucent_white));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ViewUtil.dp2px(getResources(), 2));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The bitmap is created only on the first size change, at that size, and is kept
        // afterwards.
        if (backgroundBitmap == null) {
            backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        if (oval == null) {
            // The circle's diameter is three quarters of the width, centred in the view: for w=400
            // and h=800, margin=100, size=(400-100)/2=150, so the oval spans 50..350 across and
            // 250..550 down.
            int margin = w / 4;
            int y = h / 2;
            int x = w / 2;

            int size = (w - margin) / 2;

            oval = new RectF(x - size, y - size, x + size, y + size);
        }

        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Building the mask in the offscreen bitmap means CLEAR erases only mask pixels there, and
        // the hole shows whatever lies under this view once the bitmap is copied.
        this.canvas.setBitmap(backgroundBitmap);
        this.canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        if (oval != null)
            this.canvas.drawArc(oval, 270, MAX_ANGLE, false, circleWindowPaint);

        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        canvas.drawArc(oval, 270, MAX_ANGLE, false, borderPaint);
    }

    public void setTransparentMask() {
        backgroundPaint.setAlpha(0);
        invalidate();
    }
}
