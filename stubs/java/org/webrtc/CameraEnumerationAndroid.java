// Stand-in for the WebRTC engine's camera format holder.
package org.webrtc;

public class CameraEnumerationAndroid {
    /**
     * The engine's CaptureFormat also carries a framerate range.
     */
    public static class CaptureFormat {
        public final int width;
        public final int height;

        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
