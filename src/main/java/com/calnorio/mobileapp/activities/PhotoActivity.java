/*
 * Runs the profile-photo flow as a stack of photo fragments in one container. The main fragment
 * starts it; importImage and takePhoto first ask for storage and camera permissions; a picked
 * image is decoded off the main thread and passed to the crop step; and uploadPhoto moves on to an
 * upload fragment. Fragments share data through this activity's fields: the bitmap through
 * getPhotoBitmap, the file through getPhotoFile, and the forward flag set by each navigation call.
 * The launching intent's action decides whether the flow is onboarding, which changes the upload
 * fragment, the back behaviour and how onProcessFinished ends.
 */
package com.calnorio.mobileapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.calnorio.communication.NucleusCommunication;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.application.NucleusMobileApplication;
import com.calnorio.mobileapp.controllers.Analytics;
import com.calnorio.mobileapp.fragments.dialog.NucleusAlertDialog;
import com.calnorio.mobileapp.fragments.photo.CropPhotoFragment;
import com.calnorio.mobileapp.fragments.photo.MainPhotoFragment;
import com.calnorio.mobileapp.fragments.photo.OnboardingUploadPhotoFragment;
import com.calnorio.mobileapp.fragments.photo.PhotoFragment;
import com.calnorio.mobileapp.fragments.photo.TakePhotoFragment;
import com.calnorio.mobileapp.fragments.photo.UploadPhotoFragment;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.ViewUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PhotoActivity extends Activity {

	//region CONSTS
	private static final int IMPORT_MEDIA_REQUEST_CODE = 1;
	/**
	 * Request code sent with PHOTO_PERMISSIONS; onRequestPermissionsResult only handles this code.
	 */
	private static final int REQUEST_PHOTO_PERMISSION_CODE = 100;
	/**
	 * All three are requested together by both importImage and takePhoto, and both paths need
	 * every one of them granted before they proceed.
	 */
	private static final String[] PHOTO_PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA
	};

	/**
	 * Screen names sent to Analytics by handleIntent, one for each way of entering the flow.
	 */
	private static final String ANALYTICS_SCREEN_NAME_ONBOARDING = "onboarding_add_photo";
	private static final String ANALYTICS_SCREEN_NAME_SETTINGS = "settings_change_photo";
	//endregion

	//region MEMBER VARIABLES
	private Bitmap photoBitmap;
	/**
	 * Assigned by uploadPhoto just before it pushes an upload fragment, and returned by
	 * getPhotoFile.
	 */
	private File photoFile;
	/**
	 * Direction of the latest navigation. setFragment(PhotoFragment) sets it true and
	 * onBackPressed sets it false before popping; it is exposed through isForward.
	 */
	private boolean forward = true;
	private boolean fromOnboarding = false;
	private boolean shouldFade = false;
	/**
	 * Remembers which action triggered the permission request, so onRequestPermissionsResult
	 * resumes takePhoto (true) or importImage (false) once everything is granted.
	 */
	private boolean takePhotoPressed = false;
	/**
	 * While true, onBackPressed ignores the back key; within this class it is only cleared, in
	 * onProcessFinished.
	 */
	private boolean isUploading = false;
	//endregion

	//region INITIALIZATION
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the enter animation for this launch; onBackPressed uses the reverse pair when
		// leaving from the main fragment.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		setContentView(R.layout.activity_photo);

		// Runs before the first fragment is added, so fromOnboarding is already set before any
		// fragment is attached.
		handleIntent();
		setupInitialFragment();

		ViewUtil.tintStatusBar(this, getResources().getColor(R.color.dark_grey_divider));
	}

	private void setupInitialFragment() {
		MainPhotoFragment mainPhotoFragment = new MainPhotoFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.container, mainPhotoFragment);
		// The main fragment also goes on the back stack, so popping it would empty the container;
		// onBackPressed handles the main fragment separately before that can happen.
		transaction.addToBackStack(mainPhotoFragment.getBackstackFlag());
		// Unlike the plain commit used elsewhere, commitAllowingStateLoss does not throw if the
		// activity state has already been saved.
		transaction.commitAllowingStateLoss();
	}

	private void handleIntent() {
		// A null action, or any other action, is treated as entry from settings.
		if (getIntent().getAction() != null && getIntent().getAction().equals("com.calnorio.mobileapp.action.ONBOARDING_PHOTO")) {
			fromOnboarding = true;
			Analytics.getInstance().trackScreen(ANALYTICS_SCREEN_NAME_ONBOARDING);
		} else {
			fromOnboarding = false;
			Analytics.getInstance().trackScreen(ANALYTICS_SCREEN_NAME_SETTINGS);
		}
	}
	//endregion

	//region ACTIVITY LIFECYCLE
	@Override
	protected void onResume() {
		super.onResume();
		// Communications are only restarted here, or scheduled to close in onPause, once
		// getDidStart reports they were started.
		if (NucleusCommunication.GetGlobal().getDidStart()) {
			((NucleusMobileApplication) getApplication()).restartCommunications();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (NucleusCommunication.GetGlobal().getDidStart()) {
			((NucleusMobileApplication) getApplication()).scheduleCloseCommunications();
		}
	}
	//endregion

	//region FRAGMENT HANDLING
	public void goToTop() {
		// Pushes a fresh main fragment instead of popping back to the existing one, so the back
		// stack grows by one entry.
		setFragment(new MainPhotoFragment());
	}

	/**
	 * Every navigation adds a back-stack entry named by the fragment's getBackstackFlag, and this
	 * overload always marks the move as forward.
	 */
	public void setFragment(PhotoFragment photoFragment) {
		setForward(true);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.container, photoFragment);
		transaction.addToBackStack(photoFragment.getBackstackFlag());
		transaction.commit();
	}

	/**
	 * Same as the overload above, but the caller picks the direction; onProcessFinished passes
	 * false when returning to the main fragment.
	 */
	public void setFragment(PhotoFragment photoFragment, boolean forward) {
		setForward(forward);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.container, photoFragment);
		transaction.addToBackStack(photoFragment.getBackstackFlag());
		transaction.commit();
	}

	public PhotoFragment getCurrentFragment() {
		// Returns null when the container is empty and throws if it holds anything other than a
		// PhotoFragment. Callers such as onBackPressed depend on only PhotoFragments being placed
		// in R.id.container.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.container);

		if (fragment == null) {
			fragment = null;
		} else if (fragment instanceof PhotoFragment) {
			fragment = (PhotoFragment) fragment;
		} else {
			throw new RuntimeException("Wrong Fragment Type!!");
		}
		return (PhotoFragment) fragment;
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed during an upload, so the upload fragment cannot be popped while it is
		// running.
		if(isUploading) {
			Log.e("GifHeaderParser", "onBackPressed() while uploading... ignoring");
		} else if (getCurrentFragment() instanceof MainPhotoFragment) {
			// In onboarding, back on the main fragment does nothing, so leaving the flow goes
			// through onProcessFinished instead.
			if (!isFromOnboarding()) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		} else {
			// Marks the pop as backwards before the framework pops the back stack, then finishes
			// if nothing is left in the container.
			setForward(false);

			super.onBackPressed();
			if (getCurrentFragment() == null) {
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}
	}
	//endregion

	//region INSTANCE STATE (intentionally not saved)
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Neither override calls super, so nothing is written to either bundle and the framework saves
	 * no state for this activity or its fragments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
	}
	//endregion

	//region ON ACTIVITY RESULT
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick, or any result other than RESULT_OK, is ignored and the current
		// fragment stays on screen.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == IMPORT_MEDIA_REQUEST_CODE) {
				prepareImage(data);
			}
		}
	}
	//endregion

	//region PERMISSIONS
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		Log.d("GifHeaderParser", "Permission callback called-------");

		switch (requestCode) {
			case REQUEST_PHOTO_PERMISSION_CODE: {
				// Each permission starts as granted, so one absent from the callback arrays does
				// not count as denied; entries that are present overwrite it.
				Map<String, Integer> perms = new HashMap<>();
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

				// An empty result, which occurs when the request is interrupted, triggers nothing.
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++)
						perms.put(permissions[i], grantResults[i]);

					// Example: with camera denied and storage granted, this test fails. If the
					// system would still show a rationale for camera, the rationale text is shown;
					// otherwise the go-to-settings text is shown.
					if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						// Resumes whichever action asked for the permissions, as recorded in
						// takePhotoPressed.
						if (takePhotoPressed) {
							takePhoto();
						} else {
							importImage();
						}
					} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
						String rationale = getResources().getString(R.string.storage_permissions_rationale_text);
						showPermissionRationale(rationale);
					} else {
						String goToSettings = getResources().getString(R.string.storage_permissions_go_to_settings_text);
						showPermissionRationale(goToSettings);
					}
				}
			}
			break;
		}
	}

	/**
	 * Only informs the user; dismissing the dialog does not request the permissions again.
	 */
	private void showPermissionRationale(String rationale) {
		final NucleusAlertDialog permissionRationaleDialog = new NucleusAlertDialog
				("Required Permissions", rationale, "OK", false, this);

		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				permissionRationaleDialog.dismiss();
			}
		};

		permissionRationaleDialog.setButtonClickListener(buttonClickListener);
		permissionRationaleDialog.show(getFragmentManager(), "permissions");
	}

	public void importImage() {
		// Without every permission, the request is made and the pick is deferred to
		// onRequestPermissionsResult; takePhotoPressed set to false routes the retry back here.
		if (!PhotoActivity.hasPermissions(this, PHOTO_PERMISSIONS)) {
			takePhotoPressed = false;
			ActivityCompat.requestPermissions(this, PHOTO_PERMISSIONS, REQUEST_PHOTO_PERMISSION_CODE);
		} else {
			// Picks from external image media; the result arrives in onActivityResult under
			// IMPORT_MEDIA_REQUEST_CODE.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, IMPORT_MEDIA_REQUEST_CODE);
		}
	}
	//endregion

	//region PHOTO HANDLING
	public void prepareImage(Intent data) {
		// data is the RESULT_OK intent from the picker. Its Uri is resolved to a file path and
		// decoded on an AsyncTask background thread, so decoding does not block the main thread.
		final Uri selectedImage = data.getData();

		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				String path = BitmapUtils.getPath(selectedImage, PhotoActivity.this);
				final Bitmap bitmap = BitmapUtils.decodeFile(path);

				// The fragment transaction runs on the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cropPhoto(bitmap);
					}
				});
			}
		});
	}

	public void onProcessFinished() {
		// Onboarding ends by returning RESULT_OK to the caller; otherwise the flow goes back to a
		// fresh main fragment, marked as backwards navigation.
		if (fromOnboarding) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			setFragment(new MainPhotoFragment(), false);
		}

		// Cleared after navigating so back presses work again; in onboarding the activity is
		// already finishing.
		setUploading(false);
	}

	public void takePhoto() {
		if (!PhotoActivity.hasPermissions(this, PHOTO_PERMISSIONS)) {
			// Records the pending action so the permission callback calls takePhoto again once all
			// permissions are granted.
			takePhotoPressed = true;
			ActivityCompat.requestPermissions(this, PHOTO_PERMISSIONS, REQUEST_PHOTO_PERMISSION_CODE);
		} else {
			setFragment(new TakePhotoFragment());
		}
	}

	public void cropPhoto(Bitmap bitmap) {
		// Stored before the crop fragment is pushed, so that fragment can read it through
		// getPhotoBitmap.
		this.photoBitmap = bitmap;
		setFragment(new CropPhotoFragment());
	}

	public void uploadPhoto(File photoFile) {
		this.photoFile = photoFile;

		// Onboarding and settings use different upload fragments; both can read the stored file
		// through getPhotoFile.
		if (isFromOnboarding()) {
			setFragment(new OnboardingUploadPhotoFragment());
		} else {
			setFragment(new UploadPhotoFragment());
		}
	}
	//endregion

	//region GETTERS & SETTERS
	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public boolean isForward() {
		return forward;
	}

	public boolean isFromOnboarding() {
		return fromOnboarding;
	}

	public void setFromOnboarding(boolean fromOnboarding) {
		this.fromOnboarding = fromOnboarding;
	}

	public void setPhotoBitmap(Bitmap photoBitmap) {
		this.photoBitmap = photoBitmap;
	}

	public Bitmap getPhotoBitmap() {
		return photoBitmap;
	}

	public File getPhotoFile() {
		return photoFile;
	}

	/**
	 * Returns false at the first permission that is not granted. Below Android M, where
	 * permissions are granted at install, it returns true without checking; it also returns true
	 * when context or permissions is null, or when the list is empty.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isShouldFade() {
		return shouldFade;
	}

	public void setShouldFade(boolean shouldFade) {
		this.shouldFade = shouldFade;
	}

	public void setUploading(boolean uploading) {
		// Public so an upload can raise it; while it is true, onBackPressed ignores the back key.
		isUploading = uploading;
	}
	//endregion
}
