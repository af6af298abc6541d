// Stand-in for the WebRTC engine's audio source (no media).
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
