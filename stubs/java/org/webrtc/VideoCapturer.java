// Stand-in for the WebRTC engine's video capturer interface and its track source observer (no
// media): the observer's frame hooks only hand back the timestamps they were given.
package org.webrtc;

import java.util.List;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    /**
     * Unlike the WebRTC library, where these observer callbacks pass capturer state and frames on
     * to the native video source, this stub drops them all.
     */
    class AndroidVideoTrackSourceObserver {
        AndroidVideoTrackSourceObserver(long nativeSource) {
        }

        public void onCapturerStarted(boolean success) {
        }

        public void onCapturerStopped() {
        }

        public void onCaptureFormatsAvailable(List<CameraEnumerationAndroid.CaptureFormat> formats) {
        }

        public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
        }

        public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix,
                                           int rotation, long timestamp, SurfaceTextureHelper helper) {
        }

        public void onCapturerDisposed() {
        }

        void onTextureFrameCapturedAndNeedsTimestampTranslation(int width, int height, int oesTextureId,
                float[] transformMatrix, int rotation, long timestamp, long[] timestampsOut) {
            timestampsOut[0] = timestamp;
            timestampsOut[1] = timestamp;
        }

        void onByteBufferFrameCapturedAndNeedsConversionToI420(byte[] data, int width, int height, int rotation,
                long timestamp, byte[] i420Out, long[] timestampsOut) {
            timestampsOut[0] = timestamp;
            timestampsOut[1] = timestamp;
        }

        void onByteBufferFrameCapturedAndEncoded(byte[] payload, int width, int height, int rotation,
                long rtpTimestamp, long renderTimestamp, boolean isKeyFrame, int[] qpOut) {
        }
    }
}
