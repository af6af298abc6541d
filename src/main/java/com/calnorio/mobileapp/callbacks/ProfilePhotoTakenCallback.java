/*
 * Turns the camera's image bytes into a bitmap downsampled toward a quarter of the screen size,
 * rotates it to the display orientation (mirrored for camera index 1), closes the camera through
 * the fragment and hands the result to the activity for cropping. Null or empty data is only
 * logged, and then the camera is not closed and nothing is cropped.
 */
package com.calnorio.mobileapp.callbacks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;

import com.calnorio.mobileapp.activities.PhotoActivity;
import com.calnorio.mobileapp.fragments.photo.TakePhotoFragment;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.CameraUtils;

public class ProfilePhotoTakenCallback implements Camera.PictureCallback {

    private static final String TAG = ProfilePhotoTakenCallback.class.getSimpleName();

    private PhotoActivity photoActivity;

    private TakePhotoFragment takePhotoFragment;

    private int cameraIndex;

    public ProfilePhotoTakenCallback(PhotoActivity photoActivity, TakePhotoFragment takePhotoFragment, int cameraIndex) {
        this.photoActivity = photoActivity;
        this.takePhotoFragment = takePhotoFragment;
        this.cameraIndex = cameraIndex;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        if (data != null && data.length > 0) {

            // Determine the size of the screen
            Display d = photoActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            d.getSize(size);

            // Use the screen dimensions to resize the bitmap to avoid OutOfMemory exception
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only reads the image dimensions into options, without allocating
            // pixels, so inSampleSize can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Targets are a quarter of each screen dimension; for example a 1080 by 1920 screen
            // gives targets of 270 by 480.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, size.x / 4, size.y / 4);
            options.inJustDecodeBounds = false;
            Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Flip the image if the user is using the front camera
            Matrix matrix = new Matrix();
            if (cameraIndex == 1) {
                matrix.postRotate(CameraUtils.getDisplayOrientation(photoActivity, camera, cameraIndex) + 180);
                // preScale applies before the rotation: flipping y and then rotating by 180 maps
                // (x, y) to (-x, y), a horizontal mirror, after which the display orientation is
                // applied.
                matrix.preScale(1, -1);
            } else {
                matrix.postRotate(CameraUtils.getDisplayOrientation(photoActivity, camera, cameraIndex));
            }

            // Filtering is off; for rotations of 90 or 270 degrees the new bitmap has width and
            // height swapped.
            Bitmap newPic = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, false);

            // The camera is closed before the bitmap is passed on for cropping.
            takePhotoFragment.closeCamera();

            photoActivity.cropPhoto(newPic);

        } else {
            Log.e(TAG, "take photo failed!");
        }

    }
}
