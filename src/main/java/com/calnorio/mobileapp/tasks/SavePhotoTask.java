/*
 * Writes a bitmap as a full-quality JPEG to a file in the given directory off the main thread. It
 * then hands that file to the callback on success or signals failure. The target File is fixed at
 * construction.
 */
package com.calnorio.mobileapp.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.calnorio.mobileapp.callbacks.SavePhotoCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SavePhotoTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = SavePhotoTask.class.getSimpleName();

    private Bitmap photoBitmap;
    private String dir;
    private String fileName;
    /**
     * Built once from dir and fileName, so doInBackground and onPostExecute use the same path.
     */
    private File file;

    private SavePhotoCallback savePhotoCallback;

    public SavePhotoTask(Bitmap bitmap, String imageDir, String fileName, SavePhotoCallback callback) {
        this.photoBitmap = bitmap;
        this.fileName = fileName;
        this.dir = imageDir;
        this.file = new File(this.dir, this.fileName);
        this.savePhotoCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        FileOutputStream fos = null;
        boolean saved = false;
        try {

            fos = new FileOutputStream(file);
            saved = photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Once the stream has opened, this return is overridden by the return in finally,
            // which yields saved, or false if closing fails.
            return saved;

        } catch (Exception e) {
            e.printStackTrace();
            // This is reached with fos still null if the file could not be opened; finally then
            // returns nothing, so false stands.
            return false;
        } finally {
            // once the stream was opened, a failure to close it fails the save too
            if (fos != null) {
                try {
                    fos.close();
                    fos.flush();
                    return saved;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        Log.d(TAG, "saved photo: " + result);
        if (result) {
            savePhotoCallback.onSuccess(file);
        } else {
            savePhotoCallback.onFailure();
        }

    }

}
