/*
 * Links a photo save to the crop screen: on success the saved file is stored in the crop fragment
 * and uploaded through its photo activity; on failure an error alert is shown and the activity
 * goes back.
 */
package com.calnorio.mobileapp.callbacks;

import com.calnorio.mobileapp.fragments.dialog.NucleusAlertDialog;
import com.calnorio.mobileapp.fragments.photo.CropPhotoFragment;

import java.io.File;

public class SettingsEditProfilePhotoSavePhotoCallback implements SavePhotoCallback {

    private CropPhotoFragment fragment;

    public SettingsEditProfilePhotoSavePhotoCallback(CropPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(File f) {
        fragment.setImgFile(f);
        fragment.getPhotoActivity().uploadPhoto(f);
    }

    @Override
    public void onFailure() {
        NucleusAlertDialog nucleusAlertDialog
                = new NucleusAlertDialog("Edit Profile Photo", "Sorry, something went wrong. Please try again.", "Okay", false, fragment.getPhotoActivity());
        nucleusAlertDialog.show(fragment.getFragmentManager(), "error");
        // Called right after show, so the activity goes back without waiting for the alert to be
        // dismissed.
        fragment.getPhotoActivity().onBackPressed();
    }

}
