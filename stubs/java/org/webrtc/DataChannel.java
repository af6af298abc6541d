// Stand-in for the WebRTC engine's data channel (no transport): it never opens, so the code sends
// its messages over signaling instead; send() refuses while it is not open.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void dispose() {
        state = State.CLOSED;
        if (observer != null) {
            observer.onStateChange();
        }
    }
}
