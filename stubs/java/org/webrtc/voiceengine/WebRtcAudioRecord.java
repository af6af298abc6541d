// Stand-in for the WebRTC engine's audio recorder (no audio): nothing is captured, so nothing is
// written to the file asked for.
package org.webrtc.voiceengine;

public class WebRtcAudioRecord {
    public interface WebRtcAudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    private static WebRtcAudioRecordErrorCallback errorCallback;

    public static void setErrorCallback(WebRtcAudioRecordErrorCallback callback) {
        errorCallback = callback;
    }

    public static void recordToFile(String fileName) {
    }

    public static void stopRecordingToFile() {
    }
}
