// Stand-in for the WebRTC engine's surface texture helper (no media: no texture frames exist).
package org.webrtc;

public class SurfaceTextureHelper {
    public void returnTextureFrame() {
    }
}
