/*
 * Draws a button background as a rounded-rectangle outline in a caller-chosen colour, over a fill
 * that stays transparent until the button is pressed. setBackgroundColor sets both the outline
 * colour and the colour that setPressed later uses for the tinted fill.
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

/*
 * A round-corner rect button with transparent fill. Color is specified.
 */
public class ClearButtonDrawable extends Drawable {

  /**
   * Recomputed on every draw from the canvas size, so it always matches the current bounds.
   */
  private RectF boxBounds;

  /**
   * Kept so setPressed can derive the tint from it; it stays 0 until setBackgroundColor is called.
   */
  private int color;

  private Paint boxPaint;
  private Paint pressedPaint;

  private Context context;

  /**
   * Used both as the stroke width and as the inset of the rectangle from each canvas edge.
   */
  private final int dimensionPixelSize;

  private int cornerRadius;

  public ClearButtonDrawable(Context context) {
    super();

    boxBounds = new RectF();

    this.context = context;

    dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.dimension_pixel_size);

    // Radius scales with the same dimension, so corners keep their proportion across screen
    // densities.
    cornerRadius = dimensionPixelSize * 26;

    boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boxPaint.setColor(Color.WHITE);
    boxPaint.setStyle(Paint.Style.STROKE);
    boxPaint.setStrokeWidth(dimensionPixelSize);

    pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    pressedPaint.setColor(Color.TRANSPARENT);
    pressedPaint.setStyle(Paint.Style.FILL);
  }

  public void setPressed(boolean isPressed) {

      // Passes the outline colour through BitmapUtils.adjustAlpha with 0.23 while pressed, and
      // goes back to a fully transparent fill on release.
      int pressedColor = isPressed ? BitmapUtils.adjustAlpha(color, .23f) : Color.TRANSPARENT;

      pressedPaint.setColor(pressedColor);

      invalidateSelf();
  }

  public void setBackgroundColor(int color) {
    this.color = color;

    boxPaint.setColor(color);

    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    // The inset equals the stroke width, so the outline is drawn inside the canvas; for example,
    // with a width of 3 on a 300 by 100 canvas the rectangle spans 3,3 to 297,97.
    boxBounds.set(dimensionPixelSize, dimensionPixelSize, canvas.getWidth() - dimensionPixelSize, canvas.getHeight() - dimensionPixelSize);

    // Fill goes first so the outline is painted over the pressed tint.
    canvas.drawRoundRect(boxBounds, cornerRadius, cornerRadius, pressedPaint);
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
    // Reported as translucent because the fill is transparent or only partly opaque.
    return PixelFormat.TRANSLUCENT;
  }
}
