// Stand-in for Lyft's Scissors CropView (not served by any registry): an ImageView that shows the
// image scaled to cover a centred viewport of the given width/height ratio, and crops the part of
// the image that shows in the viewport.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropView extends ImageView {

    private Bitmap bitmap;
    private float viewportRatio = 1f;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setViewportRatio(float ratio) {
        viewportRatio = ratio > 0 ? ratio : 1f;
        placeImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        placeImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeImage();
    }

    /** The image scaled to cover the viewport (the view's largest centred ratio rectangle), centred. */
    private void placeImage() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }
        float viewportWidth = Math.min(width, height * viewportRatio);
        float viewportHeight = viewportWidth / viewportRatio;
        float scale = Math.max(viewportWidth / bitmap.getWidth(), viewportHeight / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        setImageMatrix(matrix);
    }

    /**
     * The image under the viewport: as the image covers the viewport and is centred on it, that is
     * the image's largest centred rectangle of the viewport's ratio. Null without an image.
     */
    public Bitmap crop() {
        if (bitmap == null) {
            return null;
        }
        int cropWidth = (int) Math.min(bitmap.getWidth(), bitmap.getHeight() * viewportRatio);
        int cropHeight = (int) (cropWidth / viewportRatio);
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2,
                (bitmap.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
    }
}
