// Stand-in for the WebRTC engine's video source (no media).
package org.webrtc;

public class VideoSource {
    public void dispose() {
    }
}
