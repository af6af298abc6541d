// Stand-in for the WebRTC engine's renderer handle (no rendering).
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }

    public void dispose() {
    }
}
