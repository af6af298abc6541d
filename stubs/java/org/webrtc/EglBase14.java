// Stand-in for the WebRTC engine's EGL 1.4 wrapper; only its context type is used.
package org.webrtc;

public class EglBase14 {
    public static class Context extends EglBase.Context {
    }
}
