// Stand-in for the WebRTC engine's data channel, carried by its peer connection's loopback TCP
// transport: it opens when the transport is up, send() writes the buffer's bytes as one frame
// (4-byte length, then the bytes) and refuses while it is not open, frames read from the transport
// reach the observer's onMessage, and it closes with the transport.
package org.webrtc;

import java.io.DataOutputStream;
import java.io.IOException;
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
    private volatile Observer observer;
    private volatile DataOutputStream out;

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
        DataOutputStream stream = out;
        if (state != State.OPEN || stream == null) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            synchronized (stream) {
                stream.writeInt(bytes.length);
                stream.write(bytes);
                stream.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void dispose() {
        changeState(State.CLOSED, null);
    }

    /** The transport is up (OPEN, writing to out) or gone (CLOSED, out null). */
    void changeState(State next, DataOutputStream out) {
        this.out = out;
        state = next;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    /** A frame read from the transport. */
    void received(byte[] frame) {
        Observer current = observer;
        if (current != null) {
            current.onMessage(new Buffer(ByteBuffer.wrap(frame), false));
        }
    }
}
