/*
 * A drawable that fills its canvas with a rounded rectangle in a single colour. setBackgroundColor
 * stores the base colour, and setPressed swaps the fill between that colour and a darker shade of
 * it. The fill is white until a colour is set. Alpha and colour filters are ignored.
 */
package com.calnorio.mobileapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.BitmapUtils;

public class SolidButtonDrawable extends Drawable {

    private final int dimensionPixelSize;
    private RectF boxBounds = new RectF();
    private Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cornerRadius;
    private int color;

    public SolidButtonDrawable(Context context) {
        boxPaint.setColor(Color.WHITE);
        dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.dimension_pixel_size);
        // The corner radius is 26 times the dimension resource: if it resolves to 3 px, the radius
        // is 78 px.
        cornerRadius = dimensionPixelSize * 26;
    }

    public void setPressed(boolean pressed) {
        // The shade is always worked out from the stored base colour, so repeated presses do not
        // darken it further; before setBackgroundColor, color is still 0.
        int hexToApply = pressed ? BitmapUtils.shadeHexThreeQuarters(color) : color;
        boxPaint.setColor(hexToApply);
        invalidateSelf();
    }

    public void setBackgroundColor(int hexColor) {
        color = hexColor;
        boxPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The bounds come from the canvas size, not from getBounds(), so the rectangle covers the
        // whole canvas it is drawn into.
        boxBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRoundRect(boxBounds, cornerRadius, cornerRadius, boxPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
