// Stand-in for the WebRTC engine's RTP receiver (no media); the code uses it only as a parameter type.
package org.webrtc;

public class RtpReceiver {
}
