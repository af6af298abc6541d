package com.calnorio.data;

import android.os.Handler;
import android.os.Looper;

import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.data.interfaces.NucleusFamilyInfoCallback;
import com.calnorio.data.interfaces.NucleusProgressCallback;
import com.calnorio.data.interfaces.NucleusRemoteCallback;

/**
 * Class to manage running code on the main UI loop
 */
public class MainLoopHandler extends Handler {

    public MainLoopHandler() {
        // Bound to the main looper, so posted callbacks run on the UI thread whichever thread
        // calls, such as OkHttp worker threads.
        super(Looper.getMainLooper());
    }

    /**
     * Run success on the main UI loop
     * @param callback The NucleusCallback callback
     */
    public void runSuccess(final NucleusCallback callback) {
        // post returns at once; callbacks run later, in the order they were posted. Parameters are
        // final so the anonymous Runnable can capture them.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Run failure on the main UI loop
     * @param callback The NucleusCallback callback
     * @param errorMsg The error message
     */
    public void runFailure(final NucleusCallback callback, final String errorMsg) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(errorMsg);
            }
        });
    }

    /**
     * Run error on the main UI loop
     * @param callback The NucleusCallback callback
     * @param code The error response code
     * @param errorMsg The error message
     */
    public void runError(final NucleusCallback callback, final int code, final String errorMsg) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, errorMsg);
            }
        });
    }

    /**
     * Run remote success on the main UI loop
     * @param callback The NucleusRemoteCallback callback
     * @param remote The remote success passes back
     */
    public void runRemoteSuccess(final NucleusRemoteCallback callback, final Remote remote) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(remote);
            }
        });
    }

    /**
     * Run progress on the main UI loop
     * @param callback The NucleusProgressCallback callback
     * @param percent The percentage returned
     */
    public void runProgress(final NucleusProgressCallback callback, final float percent) {
        post(new Runnable() {
            @Override
            public void run() {
                // The percent is passed through unchanged, with no range check.
                callback.onProgress(percent);
            }
        });
    }

    /**
     * Run family success on the main UI loop
     * @param callback The NucleusFamilyInfoCallback callback
     * @param family The family string
     */
    public void runSuccess(final NucleusFamilyInfoCallback callback, final String family) {
        // This overload is picked by the callback type, NucleusFamilyInfoCallback, and passes the
        // family string through.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(family);
            }
        });
    }

}
