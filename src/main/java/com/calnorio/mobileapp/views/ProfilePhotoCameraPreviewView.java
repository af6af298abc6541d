/*
 * Shows a live camera preview for taking a profile photo, sized to the full screen width.
 * Construction opens the camera and picks a preview size of at most 640 by 480 and a frame rate.
 * It then adds a SurfaceView whose height follows the capture aspect ratio. The surface callbacks
 * bind and start the preview and stop it when the surface goes away. The camera, the
 * isCameraStarted flag and the stored holder are shared across these callbacks and refreshCamera,
 * and closeCamera releases the device.
 */
package com.calnorio.mobileapp.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnorio.mobileapp.callbacks.ProfilePhotoTakenCallback;
import com.calnorio.mobileapp.utils.CameraUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ProfilePhotoCameraPreviewView extends FrameLayout implements SurfaceHolder.Callback {

  private static String TAG = ProfilePhotoCameraPreviewView.class.getSimpleName();

  /**
   * Upper bounds for the preview size search in configureCaptureSize.
   */
  private static final int DEFAULT_HEIGHT = 480;
  private static final int DEFAULT_WIDTH = 640;
  /**
   * Preferred preview rate, used whenever the device lists it or reports no rates.
   */
  private static final int DEFAULT_MAX_FPS = 15;

  private Camera camera;

  /**
   * Set after a successful open and cleared by stopCamera, even when stopping fails.
   */
  private boolean isCameraStarted;

  private final int PIXEL_FORMAT = ImageFormat.NV21;  //default camera format

  private SurfaceHolder holder;

  /**
   * Computed at field initialisation, before the constructor body runs; swapCamera toggles it.
   */
  private int cameraIndex = CameraUtils.getCameraId(CameraInfo.CAMERA_FACING_FRONT);
  /**
   * Held while the preview is stopped and its buffer callback removed.
   */
  private ReentrantLock previewBufferLock = new ReentrantLock();

  private Camera.CameraInfo currentDeviceInfo = null;

  /**
   * Stay at -1 until configureCaptureSize runs on an open camera.
   */
  private int captureWidth = -1;
  private int captureHeight = -1;
  private int captureFPS = -1;

  private SurfaceView photoPreview;

  private Point screenSize;

  private ImageView takePhotoButton;
  private FrameLayout flipCameraButton;
  private FrameLayout backButton;

  public ProfilePhotoCameraPreviewView(Context context) {
    this(context, null);
  }

  public ProfilePhotoCameraPreviewView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ProfilePhotoCameraPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Must run first: it sets captureWidth and captureHeight, which setUpPreviewSurface needs for
    // the ratio.
    initCamera();
    setUpPreviewSurface();
  }

  private void initCamera() {

    screenSize = CameraUtils.getScreenDimension(getContext());

    startCamera();
  }

  private void setUpPreviewSurface() {

    // Width over height; for example, 640 by 480 gives 1.333, so a 1080 px wide screen gets a 1440
    // px tall preview.
    double ratio = getCaptureRatio();

    photoPreview = new SurfaceView(getContext());

    addView(photoPreview);

    photoPreview.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, (int)(screenSize.x * ratio)));

    // From here on the surface callbacks drive starting and stopping the preview.
    photoPreview.getHolder().addCallback(this);
  }

  private void takePhoto(ProfilePhotoTakenCallback profilePhotoTakenCallback) {

    // The callback is passed as the JPEG callback; the shutter, raw and postview callbacks are
    // left null.
    camera.takePicture(null, null, null, profilePhotoTakenCallback);
  }

  public void surfaceCreated(SurfaceHolder holder)
  {
    // Stored so refreshCamera can bind the preview again after switching cameras.
    this.holder = holder;
    try {
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (Exception e) {
      // Any failure, including a camera that never opened, is only logged.
      Log.e(TAG, "Error starting camera preview: " + e.getMessage());
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    // Reopens the camera when closeCamera has set it to null.
    if (camera == null)
      startCamera();

    if (holder.getSurface() != null && camera != null)
      try {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
      } catch (IOException e) {
        Log.e(TAG, "Error starting camera preview: " + e.getMessage());
      }
  }

  public void surfaceDestroyed(SurfaceHolder holder)
  {
    stopCamera();
  }

  private void startCamera() {

      // The camera is opened only once per start, and tried again while it fails to open;
      // parameters are reapplied on every call.
      if (!isCameraStarted)
      {
        try {
          // Camera.open throws a RuntimeException when the device is busy or unavailable, so
          // camera keeps its previous value.
          camera = Camera.open(cameraIndex);
          isCameraStarted = true;
        } catch (RuntimeException e) {
          e.printStackTrace();
        }

        currentDeviceInfo = new CameraInfo();
        // Camera info is read even when the open failed.
        Camera.getCameraInfo(cameraIndex, currentDeviceInfo);

        if (camera != null)
          camera.setDisplayOrientation(CameraUtils.getDisplayOrientation((Activity)getContext(), camera, cameraIndex));
      }

      if (camera != null) {

        Camera.Parameters params = camera.getParameters();

        // Requests 15 fps, or the highest rate the device reports when it does not list 15.
        configureCaptureSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        // params was fetched before configureCaptureSize, which reads its own copy; only the
        // chosen values are copied in here.
        params.setPreviewSize(captureWidth, captureHeight);
        params.setPreviewFormat(PIXEL_FORMAT);
        params.setPreviewFrameRate(captureFPS);

        try {
          camera.setParameters(params);

          camera.setDisplayOrientation(CameraUtils.getDisplayOrientation((Activity)getContext(), camera, cameraIndex));
        }
        catch (RuntimeException e) {
          Log.e(TAG, "Camera.setParameters(parameters) - failed", e);
        }
      }
  }

  private int stopCamera() {

    // Returns -1 when stopping the preview throws and 0 otherwise, including when there was
    // nothing to stop; the camera is not released here.
    if (isCameraStarted && camera != null)
    {
      previewBufferLock.lock();
      try {
        camera.stopPreview();
        camera.setPreviewCallbackWithBuffer(null);
      }
      catch (RuntimeException e)
      {
        Log.e(TAG, "Camera.stopPreview() - failed ", e);

        return -1;
      }
      finally
      {
        isCameraStarted = false;
        previewBufferLock.unlock();
      }
    }

    return 0;
  }

  /**
   * Setting camera to null lets the next surfaceChanged call open it again.
   */
  public void closeCamera() {
    if (camera != null)
    {
      stopCamera();
      camera.release();
    }
    camera = null;
  }

  /**
   * Picks a preview size within the bounds that is no smaller on either axis than the best so far;
   * for example, 320x240, 640x480 and 800x600 yield 640x480. If no listed size fits, it takes the
   * first listed size. For the rate, a list of 10, 24 and 30 without 15 gives 30.
   */
  private void configureCaptureSize(int maxWidth, int maxHeight) {

    Camera.Parameters parameter = camera.getParameters();

    List<Size> sizes = parameter.getSupportedPreviewSizes();

    List<Integer> frameRates = parameter.getSupportedPreviewFrameRates();

    int currentMaxFrameRate = 0;
    int currentMaxWidth = 0;
    int currentMaxHeight = 0;

    if (frameRates != null) {
      for (int frameRate : frameRates) {
        if (frameRate > currentMaxFrameRate) {
          currentMaxFrameRate = frameRate;
        }
      }
    }

    captureFPS = frameRates == null || frameRates.contains(DEFAULT_MAX_FPS) ? DEFAULT_MAX_FPS : currentMaxFrameRate;

    for (Size s : sizes) {

      // Requiring both axes to grow makes the result depend on list order; for example, after
      // 640x360 a later 600x480 is rejected.
      if (s.width >= currentMaxWidth && s.height >= currentMaxHeight &&
              s.width <= maxWidth && s.height <= maxHeight) {

        currentMaxWidth = s.width;
        currentMaxHeight = s.height;
      }
    }

    if (currentMaxWidth == 0 || currentMaxHeight == 0)
    {
      Size s = sizes.get(0);

      currentMaxWidth = s.width;
      currentMaxHeight = s.height;
    }

    captureWidth = currentMaxWidth;
    captureHeight = currentMaxHeight;

    Log.d(TAG, "capture width: " + captureWidth + ", capture height: " + captureHeight);
  }

  /**
   * Toggles between the two facing constants and reopens the camera with the new index.
   */
  private void swapCamera() {

    if (cameraIndex == CameraInfo.CAMERA_FACING_BACK) {
      cameraIndex = CameraInfo.CAMERA_FACING_FRONT;
    } else {
      cameraIndex = CameraInfo.CAMERA_FACING_BACK;
    }

    refreshCamera();
  }

  private void refreshCamera() {

    // Captured before closeCamera, because stopping clears the flag.
    boolean wasCameraStarted = isCameraStarted;

    if (camera != null) {
      closeCamera();
    }

    // Reopens the camera and rebinds the stored holder only if the camera was running before.
    if (wasCameraStarted) {
      startCamera();

      try {
        camera.setPreviewDisplay(holder);
      } catch (IOException e) {
        e.printStackTrace();
      }
      camera.startPreview();
    }
  }

  private double getCaptureRatio() {
    // Only valid after configureCaptureSize has set both capture fields.
    return ((double)captureWidth)/captureHeight;
  }
}
