package com.calnorio.mobileapp.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.calnorio.mobileapp.utils.BitmapUtils;

/**
 * Downloads an avatar and crops it to a circle in the background, then reports on the UI thread.
 */
public class GenerateCircularAvatarBitmapTask extends AsyncTask<String, Void, Bitmap> {

    public interface BitmapCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure();
    }

    private final BitmapCallback callback;

    public GenerateCircularAvatarBitmapTask(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        return BitmapUtils.generateNotificationAvatarBitmap(urls[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            callback.onFailure();
        } else {
            callback.onSuccess(bitmap);
        }
    }
}
