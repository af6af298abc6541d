/*
 * Runs the camera capture screen: it opens a camera when created, sizes a SurfaceView to that
 * camera's preview aspect, draws the live preview into it and hands each shot to a
 * ProfilePhotoTakenCallback. startCamera must run before the view is laid out, because
 * setUpPreviewSurface reads the capture size that startCamera stores through configureCaptureSize.
 * The camera field, the isCameraStarted flag and the saved SurfaceHolder are shared by the
 * lifecycle methods, the surface callbacks and the flip button, and each of them reopens or
 * restarts the preview from whatever state the others left. onPause releases the camera, and
 * onResume or surfaceChanged opens it again.
 */
package com.calnorio.mobileapp.fragments.photo;

import android.animation.Animator;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.callbacks.ProfilePhotoTakenCallback;
import com.calnorio.mobileapp.utils.CameraUtils;
import com.calnorio.mobileapp.utils.ViewUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class TakePhotoFragment extends PhotoFragment implements View.OnClickListener, SurfaceHolder.Callback{
    //region Constants
    private static final String TAG = "SettingsTakePhoto";
    /**
     * Preview frame rate used when the camera lists it or lists no rates at all; otherwise
     * configureCaptureSize falls back to the highest listed rate.
     */
    private static final int DEFAULT_MAX_FPS = 15;
    /**
     * Upper bounds in pixels for the preview size chosen by configureCaptureSize; a supported size
     * qualifies only if its width is at most 960 and its height at most 1280.
     */
    private static final int DEFAULT_WIDTH = 960;
    private static final int DEFAULT_HEIGHT = 1280;
    //endregion

    //region Members
    private Point screenSize;

    //region Views
    private SurfaceView photoPreview;
    private FrameLayout backButton;
    private FrameLayout flipCameraButton;
    private ImageView takePhotoButton;
    //endregion

    //region Camera-related
    private final int PIXEL_FORMAT = ImageFormat.NV21;
    private Camera camera;
    /**
     * Starts on the front-facing camera; swapCamera replaces this index, and startCamera opens
     * whatever index is current.
     */
    private int cameraIndex = CameraUtils.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    private ReentrantLock previewBufferLock = new ReentrantLock();
    /**
     * True from a successful Camera.open until the next stopCamera; refreshCamera reads it to
     * decide whether to reopen after a swap.
     */
    private boolean isCameraStarted;
    private ProfilePhotoTakenCallback profilePhotoTakenCallback;


    /**
     * Describes the camera at cameraIndex as of the last open attempt; swapCamera reads its facing
     * to choose the opposite camera.
     */
    private Camera.CameraInfo currentDeviceInfo = null;
    /**
     * These stay -1 until configureCaptureSize runs on an opened camera; if no camera opened,
     * getCaptureRatio gives -1 / -1.0 = 1.0.
     */
    private int captureWidth = -1;
    private int captureHeight = -1;
    private int captureFPS = -1;
    /**
     * Surface saved by surfaceCreated, reused by onResume and refreshCamera to reattach the
     * preview without waiting for a new surface callback.
     */
    private SurfaceHolder holder;
    //endregion
    //endregion

    //region Overrides

    //region Lifecycle
    //--------------------------------------------------------------------------------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen size and the camera configuration must exist before onViewCreated, since
        // setUpPreviewSurface reads both.
        screenSize = CameraUtils.getScreenDimension(getPhotoActivity());
        startCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the shutter that takePhoto disabled, so coming back to this fragment allows
        // another shot.
        takePhotoButton.setEnabled(true);
        // Reopens the camera onPause released, for a surface that outlived the pause.
        if (camera == null) {
            startCamera();
            surfaceCreated(holder);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera. onResume reopens it, and surfaceChanged when the surface comes back.
        closeCamera();
    }
    //endregion

    //--------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_take_photo, container, false);
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        registerListeners();
        // Needs initViews first so that photoPreview is set before it is resized and given this
        // fragment as its surface callback.
        setUpPreviewSurface();
    }

    //endregion

    //--------------------------------------------------------------------------------


    //endregion

    //region Private Methods

    //region View-related
    //--------------------------------------------------------------------------------

    private void initViews(View view){
        photoPreview = (SurfaceView) view.findViewById(R.id.capture_preview_surface);
        backButton = (FrameLayout) view.findViewById(R.id.frame_back_button);
        flipCameraButton = (FrameLayout) view.findViewById(R.id.frame_flip_camera_button);
        takePhotoButton = (ImageView) view.findViewById(R.id.take_photo_fragment_take_photo_btn);
    }

    //--------------------------------------------------------------------------------

    private void registerListeners(){
        backButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backButton.setOnClickListener(this);
        flipCameraButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        flipCameraButton.setOnClickListener(this);
        takePhotoButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        takePhotoButton.setOnClickListener(this);
    }

    //--------------------------------------------------------------------------------

    private void setUpPreviewSurface(){
        //size the preview to the capture ratio at full screen height and center it horizontally
        double ratio = getCaptureRatio();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (screenSize.y * ratio), screenSize.y);
        // Example: a 960x720 capture gives a ratio of 0.75; on a 1080x1920 screen the preview is
        // 1440 wide, marginLeft is (1440 - 1080) / 2 = 180, and the negative margin shifts it 180
        // px left so equal strips are cropped on both sides.
        int marginLeft = (int)((((screenSize.y * ratio) - screenSize.x) / 2.0));
        lp.setMargins(-marginLeft, 0, 0, 0);
        photoPreview.setLayoutParams(lp);
        photoPreview.getHolder().addCallback(this);
    }

    //--------------------------------------------------------------------------------

    private void takePhoto(){
        if (camera == null) {
            // The camera did not open, e.g. another app holds it.
            return;
        }
        // Tells the activity to skip the transition animation; onCreateAnimator returns null while
        // this flag is set.
        getPhotoActivity().setShouldFade(true);
        // Stays disabled until onResume, so the shot in progress is not followed by another
        // takePicture.
        takePhotoButton.setEnabled(false);

        profilePhotoTakenCallback = new ProfilePhotoTakenCallback(getPhotoActivity(), this, cameraIndex);
        // Only the JPEG callback, the last argument, is given; shutter, raw and postview are
        // skipped. The callback also receives cameraIndex, the camera the shot came from.
        camera.takePicture(null, null, null, profilePhotoTakenCallback);

    }

    //--------------------------------------------------------------------------------

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Saved before the null check so that onResume and refreshCamera can attach a camera
        // opened later to this surface.
        this.holder = holder;
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();

            }

        } catch (Exception ex) {
            Log.e(TAG, "Error starting camera preview: " + ex.getMessage());
        }
    }

    //--------------------------------------------------------------------------------

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(camera == null){
            // Covers the surface coming back after onPause closed the camera.
            startCamera();
        }

        if (holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        try {
            if(camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Error starting camera preview: " + ex.getMessage());
        }
    }

    //--------------------------------------------------------------------------------

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the preview but keeps the camera open; only closeCamera releases it.
        stopCamera();
    }

    //--------------------------------------------------------------------------------

    //endregion

    //region OnClick Methods
    //--------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Dispatches by view id to back navigation, the camera swap or the capture.
        switch (v.getId()){
            case R.id.frame_back_button:
                getPhotoActivity().onBackPressed();
                break;
            case R.id.frame_flip_camera_button:
                swapCamera();
                break;
            case R.id.take_photo_fragment_take_photo_btn:
                takePhoto();
                break;
        }
    }

    //--------------------------------------------------------------------------------

    //endregion

    //region Camera methods
    //--------------------------------------------------------------------------------

    private void startCamera() {
        // The flag limits opening to once per start/stop cycle. It is set only when Camera.open
        // succeeded, so a failed open is tried again by the next call.
        if (!isCameraStarted) {
            try {
                // Camera.open throws a RuntimeException when the camera cannot be opened; camera
                // then stays null and the configuration block below is skipped.
                camera = Camera.open(cameraIndex);
                isCameraStarted = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Filled even when opening failed, so swapCamera can still read the facing of the
            // selected index.
            currentDeviceInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, currentDeviceInfo);
        }

        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Runs on every call, also when the camera was already started, and stores the
            // captureWidth, captureHeight and captureFPS that the next lines apply.
            configureCaptureSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
            parameters.setPreviewSize(captureWidth, captureHeight);
            parameters.setPreviewFormat(PIXEL_FORMAT);

            parameters.setPreviewFrameRate(captureFPS);
            try {
                // Preview size, NV21 format and frame rate are applied together; if the device
                // rejects them, the failure is logged and the display orientation is left unset
                // because it shares this try block.
                camera.setParameters(parameters);
                camera.setDisplayOrientation(CameraUtils.getDisplayOrientation(getPhotoActivity(), camera, cameraIndex));
            } catch (RuntimeException exception) {
                Log.e(TAG, "Camera.setParameters(parameters) - failed", exception);
            }
        }
    }

    //--------------------------------------------------------------------------------

    private int stopCamera() {
        if (isCameraStarted && camera != null) {
            // Holds previewBufferLock while the preview and its buffer callback are torn down.
            previewBufferLock.lock();
            try {
                camera.stopPreview();
                // Clears any buffered preview callback so no frame is delivered after the preview
                // stops.
                camera.setPreviewCallbackWithBuffer(null);
            } catch (RuntimeException exception) {
                // Log error and return
                Log.e(TAG, "Camera.stopPreview() - failed ", exception);
                // -1 reports the failed stop; 0 is returned otherwise, including when nothing was
                // started.
                return -1;
            } finally {
                // Cleared in finally, so even a failed stopPreview lets the next startCamera open
                // a camera again.
                isCameraStarted = false;
                previewBufferLock.unlock();
            }
        }
        return 0;
    }

    //--------------------------------------------------------------------------------

    public void closeCamera() {
        if (camera != null) {
            stopCamera();
            // release follows stopCamera, and camera is nulled afterwards so startCamera and the
            // null checks elsewhere treat it as closed.
            camera.release();
        }
        camera = null;
    }

    //--------------------------------------------------------------------------------

    private void configureCaptureSize(int width, int height) {
        Camera.Parameters parameter = camera.getParameters();
        int currentMaxFPS = 0;
        List<Camera.Size> sizes = parameter.getSupportedPreviewSizes();
        List<Integer> frameRates = parameter.getSupportedPreviewFrameRates();
        // Finds the highest listed rate; currentMaxFPS stays 0 when the list is null.
        if (frameRates != null) {
            for (Integer frameRate : frameRates) {
                if (frameRate > currentMaxFPS) {
                    currentMaxFPS = frameRate;
                }
            }
        }
        // Example: rates [15, 24, 30] give 15, rates [24, 30] give 30, and a null list gives 15.
        captureFPS = frameRates == null || frameRates.contains(DEFAULT_MAX_FPS) ? DEFAULT_MAX_FPS : currentMaxFPS;
        int maxw = 0, maxh = 0;
        for (Camera.Size s : sizes) {
            // Skips sizes above the bounds and sizes smaller than the best kept so far in either
            // dimension; the last accepted size wins. With bounds 960x1280 and sizes 1280x720,
            // 960x720, 640x480: 1280x720 is too wide, 960x720 is kept, and 640x480 is smaller, so
            // the result is 960x720.
            if (s.width < maxw || s.height < maxh || s.width > width || s.height > height) {
                continue;
            }
            maxw = s.width;
            maxh = s.height;
        }
        // When no listed size fits the bounds, the first listed size is used as it is.
        if (maxw == 0 || maxh == 0) {
            Camera.Size s = sizes.get(0);
            maxw = s.width;
            maxh = s.height;
        }
        captureWidth = maxw;
        captureHeight = maxh;
        Log.d(TAG, "capture width: " + captureWidth + ", capture height: " + captureHeight);
    }

    //--------------------------------------------------------------------------------

    private void swapCamera() {
        // Swap camera IDs
        if (currentDeviceInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // Chooses the facing opposite to that of the camera last opened, then refreshCamera
            // opens the new index.
            cameraIndex = CameraUtils.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            cameraIndex = CameraUtils.getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        refreshCamera();
    }

    //--------------------------------------------------------------------------------

    private void refreshCamera(){
        // Read before closeCamera, which clears the flag through stopCamera; a camera is reopened
        // only if one was running.
        boolean wasStarted = isCameraStarted;
        if (camera != null) {
            closeCamera();
        }
        if (wasStarted) {
            startCamera();
            if (camera == null) {
                // The other camera did not open; onResume or surfaceChanged tries again.
                return;
            }

            try {
                // Reattaches the holder saved in surfaceCreated, which the new camera needs before
                // startPreview.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }

            camera.startPreview();

        }
    }

    //endregion
    //--------------------------------------------------------------------------------

    //endregion

    //region Public methods
    //--------------------------------------------------------------------------------

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        //no transition animation once a photo has been taken
        return getPhotoActivity().isShouldFade() ? null : super.onCreateAnimator(transit, enter, nextAnim);
    }

    //--------------------------------------------------------------------------------
    //endregion

    //region Getters/Setters
    //--------------------------------------------------------------------------------

    private double getCaptureRatio(){
        // Height over width of the chosen preview size; setUpPreviewSurface multiplies the screen
        // height by it to get the preview width.
        return captureHeight / (double) captureWidth;
    }
    //--------------------------------------------------------------------------------
    //endregion
}
