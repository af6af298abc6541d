/*
 * Unchecked exception tied by name to ping and pong signaling.
 */
package com.calnorio.webrtc;

public class NucleusSignalingPongException extends RuntimeException {
    public NucleusSignalingPongException(String message) {
        super(message);
    }
}
