// Stand-in for the WebRTC engine's EGL wrapper (no rendering): a context handle with no surface.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public boolean hasSurface() {
        return false;
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
