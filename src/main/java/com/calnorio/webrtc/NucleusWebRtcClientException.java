/*
 * Unchecked exception for the WebRTC client, carrying only a message.
 */
package com.calnorio.webrtc;

public class NucleusWebRtcClientException extends RuntimeException {
    public NucleusWebRtcClientException(String message) {
        super(message);
    }
}
