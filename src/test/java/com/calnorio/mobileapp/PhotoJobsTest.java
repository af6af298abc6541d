/*
 * Exercises PhotoActivity, the profile-photo flow, for a logged-in user in its two modes:
 * settings, opened with a plain intent, and onboarding, opened with the ONBOARDING_PHOTO action.
 * Tests move through the screens the activity hosts, from the entry screen through permission
 * dialogs, camera capture or gallery pick and crop to upload, by tapping views and idling the main
 * looper, then check the current fragment, the files saved in the shared Download folder and the
 * user's thumb URL. ShadowCamera supplies exactly the cameras each test declares. Upload errors
 * are provoked by swapping the user's id for one the server does not know and restoring it before
 * Try again.
 */
package com.calnorio.mobileapp;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.activities.PhotoActivity;
import com.calnorio.mobileapp.fragments.photo.CropPhotoFragment;
import com.calnorio.mobileapp.fragments.photo.MainPhotoFragment;
import com.calnorio.mobileapp.fragments.photo.OnboardingUploadPhotoFragment;
import com.calnorio.mobileapp.fragments.photo.TakePhotoFragment;
import com.calnorio.mobileapp.fragments.photo.UploadPhotoFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The profile photo: entry, permissions, camera, gallery, crop, save and upload in both modes. */
public class PhotoJobsTest extends LoggedInTest {

    /**
     * The permissions the photo screen asks for, in the order the request carries them;
     * assertArrayEquals depends on that order.
     */
    private static final String[] PERMISSIONS = { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA };
    /** The device's shared Download folder, where the code saves and cleans up the photos. */
    private static final File DOWNLOAD = new File("/sdcard/Download");

    /**
     * Controller of the last opened activity, kept so tests can pause, resume or recreate it.
     */
    private ActivityController<PhotoActivity> screen;

    @Before
    public void sharedStorage() {
        // mkdirs returns false when the folder already exists, so the outcome is checked with
        // isDirectory instead.
        DOWNLOAD.mkdirs();
        assertTrue("no " + DOWNLOAD, DOWNLOAD.isDirectory());
    }

    /**
     * Builds and resumes PhotoActivity, then idles 500 ms so work posted during start-up runs
     * before the test looks at the screen.
     */
    private PhotoActivity open(boolean onboarding) {
        Intent intent = new Intent(app, PhotoActivity.class);
        // The action string is what selects onboarding mode; without it the activity opens in
        // settings mode.
        if (onboarding) {
            intent.setAction("com.calnorio.mobileapp.action.ONBOARDING_PHOTO");
        }
        screen = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        idle(500);
        return screen.get();
    }

    private PhotoActivity openWithPermissions(boolean onboarding) {
        // Granted before the activity is built, so no permission request is made.
        shadowOf(app).grantPermissions(PERMISSIONS);
        return open(onboarding);
    }

    /** Onboarding's upload screen, showing a saved photo. */
    private PhotoActivity onboardingUpload() throws Exception {
        PhotoActivity activity = openWithPermissions(true);
        // The name follows the pattern the saved photos use, with a random UUID so files from
        // different runs do not collide.
        File photo = new File(DOWNLOAD, "nucleus_user_photo" + java.util.UUID.randomUUID() + ".jpg");
        Files.write(photo.toPath(), jpeg(200, 200));
        // uploadPhoto is handed the saved file directly, skipping camera and crop to reach the
        // onboarding upload screen.
        activity.uploadPhoto(photo);
        idle(500);
        return activity;
    }

    /** The device's cameras, by id: the way each faces, with a phone's sensor orientation. */
    private static void cameras(int... facings) {
        // Earlier cameras are cleared so the list is exactly the facings given, indexed from 0.
        // For example cameras(BACK, FRONT) gives id 0 facing back at 90 degrees and id 1 facing
        // front at 270.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            // A landscape shot is turned upright through these orientations, which the
            // front-camera test relies on.
            info.orientation = facings[id] == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Runs the main looper for a while of real time, while replies may come in. */
    private static void runFor(long millis) throws InterruptedException {
        // Unlike waitUntil there is no condition: the looper runs in 20 ms steps for the whole
        // span, so delayed work gets its chance to happen.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle(20);
            Thread.sleep(5);
        }
    }

    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid fill gives the JPEG encoder real content at the given size; only the dimensions
        // matter to the tests.
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String shownText(DialogFragment dialog, int id) {
        // A DialogFragment's content lives in its Dialog's window, so the text is looked up there.
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static byte[] download(String url) throws Exception {
        // Fetches the uploaded photo from its URL so its bytes can be compared with the local
        // file.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits for the upload error (the server knows no user under the id sent), then puts the user's id
     *  back and taps Try again. */
    private static void retriesAfterTheError(PhotoActivity activity, int tryAgainId, String userId)
            throws InterruptedException {
        // The error must show with the uploading-error label; the real id is restored before the
        // tap so the retry reaches a known user.
        View tryAgain = activity.findViewById(tryAgainId);
        waitUntil("the error", () -> tryAgain.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.photo_activity_error_uploading),
                ((TextView) activity.findViewById(R.id.photo_upload_progress_label)).getText().toString());
        MyUser.getGlobal().setId(userId);
        tap(tryAgain);
    }

    @Test
    public void entryScreenKeepsOnboardingUsersAndLetsSettingsUsersLeave() {
        // In onboarding the back container is hidden and system back is ignored, so the user
        // cannot leave the entry screen.
        PhotoActivity onboarding = open(true);
        assertTrue(onboarding.getCurrentFragment() instanceof MainPhotoFragment);
        assertEquals(View.GONE, onboarding.findViewById(R.id.photo_fragment_back_button_container).getVisibility());
        onboarding.onBackPressed();
        idle(500);
        assertFalse(onboarding.isFinishing());

        // Settings mode offers the back container, and tapping it finishes the activity.
        PhotoActivity settings = open(false);
        assertTrue(settings.getCurrentFragment() instanceof MainPhotoFragment);
        tap(settings.findViewById(R.id.photo_fragment_back_button_container));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void refusedPermissionsExplainThemselvesAndOkOnlyCloses() {
        PhotoActivity activity = open(false);
        // Take photo without permissions triggers one request for all three.
        tap(activity.findViewById(R.id.photo_fragment_take_photo_button));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        int[] denied = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };

        // With a rationale allowed for storage, a denial shows the rationale text, and OK only
        // dismisses the dialog, leaving the entry screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, denied);
        idle(500);
        DialogFragment rationale = (DialogFragment) activity.getFragmentManager().findFragmentByTag("permissions");
        assertEquals(activity.getString(R.string.storage_permissions_rationale_text), shownText(rationale, R.id.dialog_message));
        tap(rationale.getDialog().findViewById(R.id.dialog_okay_button));
        assertFalse(rationale.isAdded());
        assertTrue(activity.getCurrentFragment() instanceof MainPhotoFragment);

        // With no rationale allowed, the same denial shows the go-to-settings text instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        tap(activity.findViewById(R.id.photo_fragment_import_photo_button));
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, denied);
        idle(500);
        DialogFragment settings = (DialogFragment) activity.getFragmentManager().findFragmentByTag("permissions");
        assertEquals(activity.getString(R.string.storage_permissions_go_to_settings_text), shownText(settings, R.id.dialog_message));
    }

    @Test
    public void takenPhotoFromTheFrontCameraGoesUprightToTheCropScreen() throws Exception {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        PhotoActivity activity = openWithPermissions(false);

        // Ids and facing constants coincide here because the back camera is listed first. Taking a
        // photo opens the front camera; each flip reopens the other, so two flips end on the front
        // again.
        tap(activity.findViewById(R.id.photo_fragment_take_photo_button));
        TakePhotoFragment screen = (TakePhotoFragment) activity.getCurrentFragment();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        tap(activity.findViewById(R.id.frame_flip_camera_button));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        tap(activity.findViewById(R.id.frame_flip_camera_button));
        // Read after the last flip, so this is the front camera whose callback receives the
        // picture.
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        tap(activity.findViewById(R.id.take_photo_fragment_take_photo_btn));
        // The shutter disables right after the tap, so a second shot cannot start while the first
        // is pending.
        assertFalse("one shot at a time", activity.findViewById(R.id.take_photo_fragment_take_photo_btn).isEnabled());
        // The camera hands its JPEG to the callback takePicture registered.
        Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(camera, "mJpegCallback");
        // A 640 by 480 landscape JPEG from the front camera at 270 degrees must reach the crop
        // screen as portrait, and the camera must be released when the screen is left.
        jpegCallback.onPictureTaken(jpeg(640, 480), camera);
        idle(600);

        assertTrue(activity.getCurrentFragment() instanceof CropPhotoFragment);
        assertTrue(shadowOf(camera).isReleased());
        Bitmap photo = activity.getPhotoBitmap();
        assertTrue("portrait, as held", photo.getHeight() > photo.getWidth());
    }

    @Test
    public void aPhoneWithOnlyABackCameraUsesIt() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        PhotoActivity activity = openWithPermissions(false);
        tap(activity.findViewById(R.id.photo_fragment_take_photo_button));
        // With a single back camera, id 0 opens and flipping keeps it, leaving the camera screen
        // in place.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        tap(activity.findViewById(R.id.frame_flip_camera_button));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.getCurrentFragment() instanceof TakePhotoFragment);
    }

    @Test
    public void aCameraAnotherAppHoldsIsTakenOnceFreeWhenTheScreenResumes() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Camera 1 is opened first so the screen cannot get it; the shutter then stays enabled
        // because no shot is possible.
        Camera held = Camera.open(1);
        PhotoActivity activity = openWithPermissions(false);
        tap(activity.findViewById(R.id.photo_fragment_take_photo_button));
        View shutter = activity.findViewById(R.id.take_photo_fragment_take_photo_btn);
        tap(shutter);
        assertTrue("no shot without a camera", shutter.isEnabled());
        held.release();
        // Pausing and resuming makes the screen try the camera again now that it is free.
        screen.pause().resume();

        // Now camera 0 is held, so flipping to it fails while the camera screen stays; after
        // release and a resume the shutter takes a shot and disables itself.
        held = Camera.open(0);
        tap(activity.findViewById(R.id.frame_flip_camera_button));
        assertTrue(activity.getCurrentFragment() instanceof TakePhotoFragment);
        held.release();
        screen.pause().resume();
        tap(shutter);
        assertFalse("the shot is taken", shutter.isEnabled());
    }

    @Test
    public void galleryPickGoesToTheCropScreen() throws Exception {
        PhotoActivity activity = openWithPermissions(false);
        tap(activity.findViewById(R.id.photo_fragment_import_photo_button));
        // Import starts a pick for images, and the result comes back as a file URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        File picked = File.createTempFile("gallery", ".jpg");
        // The temporary file is removed when the JVM exits.
        picked.deleteOnExit();
        Files.write(picked.toPath(), jpeg(300, 200));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop screen may appear only after several looper turns, so the test polls for it.
        waitUntil("the crop screen", () -> activity.getCurrentFragment() instanceof CropPhotoFragment);

        // The picked 300 by 200 picture reaches the crop screen at its full size.
        assertEquals(300, activity.getPhotoBitmap().getWidth());
        assertEquals(200, activity.getPhotoBitmap().getHeight());
    }

    @Test
    public void settingsCropSavesASquareUploadsItRetriesAfterAnErrorAndDropsOldPhotos() throws Exception {
        // An older saved photo in the same folder; the test expects it gone once the upload
        // succeeds while the new file stays.
        File old = new File(DOWNLOAD, "nucleus_user_photo-old.jpg");
        Files.write(old.toPath(), jpeg(50, 50));
        PhotoActivity activity = openWithPermissions(false);
        // Retake returns to the entry screen.
        activity.cropPhoto(picture(300, 200));
        idle(500);
        tap(activity.findViewById(R.id.crop_photo_retake_btn));
        assertTrue(activity.getCurrentFragment() instanceof MainPhotoFragment);

        String userId = MyUser.getGlobal().getId();
        // An id the server does not know makes the first upload fail.
        MyUser.getGlobal().setId("nobody");
        activity.cropPhoto(picture(300, 200));
        idle(500);
        tap(activity.findViewById(R.id.crop_photo_done_btn));
        waitUntil("the upload screen", () -> activity.getCurrentFragment() instanceof UploadPhotoFragment);
        File saved = activity.getPhotoFile();
        assertEquals(DOWNLOAD, saved.getParentFile());
        // The saved file is nucleus_user_photo followed by a 36-character UUID, and the crop from
        // 300 by 200 came out square.
        assertTrue(saved.getName().matches("nucleus_user_photo[-0-9a-f]{36}\\.jpg"));
        Bitmap square = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(square.getWidth(), square.getHeight());

        // Back pressed while the upload is underway keeps the upload screen up.
        idle(600);
        activity.onBackPressed();
        assertTrue("back waits for the upload", activity.getCurrentFragment() instanceof UploadPhotoFragment);
        retriesAfterTheError(activity, R.id.photo_upload_fragment_try_again_button, userId);
        waitUntil("the photo screen again", () -> activity.getCurrentFragment() instanceof MainPhotoFragment);
        // After the retry, the user's thumb URL serves exactly the bytes of the saved file.
        String thumb = MyUser.getGlobal().getThumb();
        assertArrayEquals(Files.readAllBytes(saved.toPath()), download(thumb));
        waitUntil("the old photo gone", () -> !old.exists());
        assertTrue(saved.exists());
    }

    @Test
    public void onboardingUploadWaitsForDoneRetriesAfterAnErrorAndFinishesTheAdminSetUp() throws Exception {
        PhotoActivity activity = onboardingUpload();
        File photo = activity.getPhotoFile();
        // After 2.5 s on the onboarding upload screen nothing has been sent: the thumb is unset or
        // not an http URL until Done is tapped.
        idle(2500);
        assertTrue(activity.getCurrentFragment() instanceof OnboardingUploadPhotoFragment);
        assertTrue("nothing sent before Done", MyUser.getGlobal().getThumb() == null
                || !MyUser.getGlobal().getThumb().startsWith("http"));

        String userId = MyUser.getGlobal().getId();
        MyUser.getGlobal().setId("nobody");
        // Done starts the upload with the unknown id, which fails and shows the onboarding Try
        // again button.
        tap(activity.findViewById(R.id.photo_upload_onboarding_done_btn));
        retriesAfterTheError(activity, R.id.photo_upload_onboarding_try_again_btn, userId);
        // A successful retry finishes with RESULT_OK, stores the uploaded bytes under the thumb
        // URL and clears the user's new flag.
        waitUntil("the end of the photo step", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(MyUser.getGlobal().getThumb());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(MyUser.getGlobal().getThumb()));
        assertFalse("admin set-up complete", MyUser.getGlobal().getIsNew());
    }

    @Test
    public void backDuringTheOnboardingUploadsProgressSendsNothing() throws Exception {
        PhotoActivity activity = onboardingUpload();
        // Back before the progress animation ends (the host runs an animation to its end on the next idle).
        activity.findViewById(R.id.photo_upload_onboarding_done_btn).performClick();
        tap(activity.findViewById(R.id.photo_upload_fragment_back_button_container));
        assertTrue(activity.getCurrentFragment() instanceof MainPhotoFragment);
        // Three seconds of real looper time give any pending upload its chance; the activity stays
        // open and the thumb is still not an http URL.
        runFor(3000);
        assertFalse(activity.isFinishing());
        assertTrue("nothing sent", MyUser.getGlobal().getThumb() == null
                || !MyUser.getGlobal().getThumb().startsWith("http"));
    }

    @Test
    public void turningThePhoneRightAfterTheOnboardingUploadLeavesTheNewScreenBe() throws Exception {
        PhotoActivity activity = onboardingUpload();
        tap(activity.findViewById(R.id.photo_upload_onboarding_done_btn));
        View badge = activity.findViewById(R.id.photo_upload_onboarding_success_badge);
        waitUntil("the success badge", () -> badge.getVisibility() == View.VISIBLE);
        // The activity is recreated after the success badge, as a rotation would; the new activity
        // must show the entry screen and stay open through three seconds of looper time.
        screen.recreate();
        runFor(3000);
        assertTrue(screen.get().getCurrentFragment() instanceof MainPhotoFragment);
        assertFalse(screen.get().isFinishing());
    }
}
