package com.calnorio.asset.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * ImageView drawn inside a circle (avatars). The image comes from a resource or the xml src, a
 * bitmap, a local file or a URL; files and URLs are loaded in the background and shown on the main
 * thread, and only the latest request is shown.
 */
public class NucleusCircleImageView extends ImageView {

    private static final String TAG = NucleusCircleImageView.class.getSimpleName();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    // Longest side a loaded image is decoded to; camera photos are much larger than an avatar.
    private static final int MAX_DECODED_SIZE = 1024;

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Path clip = new Path();
    // Shown when there is no URL or file to load, or its loading fails: the image from xml, if any.
    private Drawable placeholder;
    // The file or URL asked for last; a load that finishes after another request is dropped.
    private Object requested;

    public NucleusCircleImageView(Context context) {
        super(context);
        init(null);
    }

    public NucleusCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NucleusCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        placeholder = getDrawable();
        // Avatars fill the circle unless the xml asks for another scale type.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public void setImageResource(int resId) {
        requested = null;
        super.setImageResource(resId);
    }

    // setImageBitmap goes through here too.
    @Override
    public void setImageDrawable(Drawable drawable) {
        requested = null;
        super.setImageDrawable(drawable);
    }

    /**
     * Shows the image at a URL (e.g. a thumbnail); null or empty shows the placeholder.
     */
    public void setImageUrl(final String url) {
        if (url == null || url.isEmpty()) {
            setImageDrawable(placeholder);
            return;
        }
        load(url, new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) throws IOException {
                try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    byte[] bytes = response.body().bytes();
                    return decodeSampled(options, bytes, null);
                }
            }
        });
    }

    /**
     * Shows an image file (e.g. a photo just taken); null shows the placeholder.
     */
    public void setImageFile(final File file) {
        if (file == null) {
            setImageDrawable(placeholder);
            return;
        }
        load(file, new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) {
                return decodeSampled(options, null, file.getPath());
            }
        });
    }

    private interface Source {
        Bitmap decode(BitmapFactory.Options options) throws IOException;
    }

    private void load(final Object what, final Source source) {
        requested = what;
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = source.decode(new BitmapFactory.Options());
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Could not load " + what, e);
                }
                final Bitmap result = bitmap;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (what.equals(requested)) {
                            if (result != null) {
                                setImageBitmap(result);
                            } else {
                                setImageDrawable(placeholder);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes bytes or a file, halving the size until the longest side is at most MAX_DECODED_SIZE.
     */
    private static Bitmap decodeSampled(BitmapFactory.Options options, byte[] bytes, String path) {
        options.inJustDecodeBounds = true;
        decode(options, bytes, path);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODED_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(options, bytes, path);
    }

    private static Bitmap decode(BitmapFactory.Options options, byte[] bytes, String path) {
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options)
                : BitmapFactory.decodeFile(path, options);
    }
}
