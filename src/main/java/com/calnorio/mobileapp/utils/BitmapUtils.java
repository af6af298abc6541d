/*
 * Static helpers with no shared state: each method takes its inputs and returns a new bitmap,
 * colour, size or path. The avatar download feeds getCircularBitmap. calculateInSampleSize expects
 * Options whose outWidth and outHeight a bounds-only decode has already filled.
 */
package com.calnorio.mobileapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.calnorio.mobileapp.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap decoding, avatar and confetti drawing, and colour arithmetic.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * The PNG bytes that IntentUtil puts into its notification broadcasts; null when absent.
     */
    public static Bitmap decodeBitmapFromIntent(Intent intent) {
        byte[] bytes = intent.getByteArrayExtra(SharedConstants.INTENT_EXTRA_PROFILE_BITMAP_EXTRA);
        // decodeByteArray also gives null when the bytes are not an image.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static int shadeHexHalf(int color) {
        return shade(color, 0.5f);
    }

    public static int shadeHexThreeQuarters(int color) {
        return shade(color, 0.75f);
    }

    /**
     * Scales each colour channel and keeps alpha. The cast truncates, so 255 at 0.75 gives 191,
     * and 128 at 0.5 gives 64.
     */
    private static int shade(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    public static int adjustAlpha(int color, float factor) {
        // Rounds rather than truncates: alpha 255 at 0.5 becomes 128.
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * ratio 1 gives color1, 0 gives color2.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        // Each channel is mixed on its own and truncated; red 200 and 40 at ratio 0.25 give
        // 200*0.25 + 40*0.75 = 80.
        return Color.argb((int) (Color.alpha(color1) * ratio + Color.alpha(color2) * inverse),
                (int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }

    /**
     * Downloads the image and crops it to a circle. Blocks, so it must run off the UI thread.
     * Returns null when there is no URL or the download or decoding fails.
     */
    public static Bitmap generateNotificationAvatarBitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both waits are capped at five seconds, so a stalled server ends in the catch and
            // null instead of blocking the background thread indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // An error status makes getInputStream throw, which also ends in null. The stream is
            // closed before the finally disconnects.
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : getCircularBitmap(bitmap);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "avatar download failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The centred square of the bitmap, clipped to a circle.
     */
    private static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle is drawn first; SRC_IN then keeps the image's pixels only where that circle
        // is opaque, which leaves the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A 400 by 300 image gives size 300, left 50 and top 0, which cuts out the centred 300
        // square.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // For 4000 by 3000 with 1000 by 1000 requested, 2 passes (2000 by 1500), but 4 would give
        // only 750 rows, so 2 is returned.
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The file path of a picked gallery image, or null if the provider has none.
     */
    public static String getPath(Uri uri, Context context) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // try-with-resources accepts a null cursor and simply skips closing it.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                // With no cursor or no row, the URI's own path is returned instead.
                return uri.getPath();
            }
            // getColumnIndexOrThrow throws if the provider has no DATA column.
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
    }

    public static Bitmap decodeFile(String path) {
        // Decodes at full size with no sampling, and gives null if the file can't be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Five confetti pieces (circles and bars) in the app's colours.
     */
    public static List<Bitmap> generateConfetti(Context context) {
        Resources res = context.getResources();
        // Eight density-independent pixels, so at density 2 each piece is 16 by 16.
        int size = Math.round(8 * res.getDisplayMetrics().density);
        int[] colors = { res.getColor(R.color.nucleus_blue), res.getColor(R.color.main_screen_loading_status_color),
                res.getColor(R.color.main_screen_load_complete_status_color), res.getColor(R.color.nucleus_success_green),
                Color.WHITE };
        List<Bitmap> confetti = new ArrayList<>();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < colors.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            paint.setColor(colors[i]);
            Canvas canvas = new Canvas(bitmap);
            // Even indices 0, 2 and 4 give circles, and odd indices 1 and 3 give bars; the single
            // Paint only changes colour between pieces.
            if (i % 2 == 0) {
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            } else {
                // A bar fills the middle half of the height: at size 16 it runs from y 4 to 12.
                canvas.drawRect(0, size / 4f, size, size * 3 / 4f, paint);
            }
            confetti.add(bitmap);
        }
        return confetti;
    }

    /**
     * The drawable at its own size with every visible pixel in the given colour.
     */
    public static Bitmap getColorMaskedBitmapRawColor(Resources res, int drawableId, int color) {
        // mutate gives this drawable its own state, so the colour filter doesn't reach other
        // drawables loaded from the same resource.
        Drawable drawable = res.getDrawable(drawableId).mutate();
        // Drawables without an intrinsic size report -1; the floor of 1 keeps createBitmap from
        // getting a size it rejects.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        // SRC_IN keeps each pixel's alpha and replaces its colour, so transparent areas stay
        // transparent.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
