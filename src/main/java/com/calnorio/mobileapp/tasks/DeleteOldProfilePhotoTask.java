package com.calnorio.mobileapp.tasks;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes earlier profile photos in the Download folder; only the file at newPhotoPath is
 * kept.
 */
public class DeleteOldProfilePhotoTask extends AsyncTask<Void,Void,Boolean> {

    private String newPhotoPath;

    public DeleteOldProfilePhotoTask(String newPhotoPath){
        super();
        this.newPhotoPath = newPhotoPath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        File downloads = new File("/sdcard/Download");

        File[] contents = downloads.listFiles();

        // listFiles() returns null when the directory is missing or unreadable
        if ( contents == null ){
            return null;
        }

        for ( File content : contents ){
            // Matching is by exact absolute path, so a null or differently written path deletes
            // every matching photo.
            if ( content.getName().startsWith("nucleus_user_photo") && !content.getAbsolutePath().equals(this.newPhotoPath) ){
                content.delete();
            }
        }

        return null;
    }
}
