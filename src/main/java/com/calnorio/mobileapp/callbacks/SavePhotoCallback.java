/*
 * Reports the outcome of saving a photo: the written file on success, no detail on failure.
 */
package com.calnorio.mobileapp.callbacks;

import java.io.File;

public interface SavePhotoCallback {

    void onSuccess(File f);

    void onFailure();

}
