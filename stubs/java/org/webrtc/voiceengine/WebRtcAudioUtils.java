// Stand-in for the WebRTC engine's audio settings (no audio): it keeps the settings it is given.
package org.webrtc.voiceengine;

import android.os.Build;
import android.util.Log;

public class WebRtcAudioUtils {
    private static int defaultSampleRateHz = 16000;
    private static boolean useWebRtcBasedAcousticEchoCanceler;
    private static boolean useWebRtcBasedAutomaticGainControl;
    private static boolean useWebRtcBasedNoiseSuppressor;

    public static void setDefaultSampleRateHz(int sampleRateHz) {
        defaultSampleRateHz = sampleRateHz;
    }

    public static void logDeviceInfo(String tag) {
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", model: " + Build.MODEL + ", sample rate: " + defaultSampleRateHz);
    }

    /**
     * This stub always returns false, whereas WebRTC checks the device model against its own list
     * of models that OpenSL ES should not be used on.
     */
    public static boolean deviceIsBlacklistedForOpenSLESUsage() {
        return false;
    }

    public static boolean runningOnGingerBreadOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
        useWebRtcBasedAutomaticGainControl = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }
}
