/*
 * The hub stand-in's end of the data channel of one peer connection, over the loopback TCP transport that the WebRTC
 * engine stand-in uses (each frame: 4-byte length, then the bytes). It listens on the port the hub gives as its
 * candidate, or connects to the peer's candidate; it reassembles the app's messages from their chunks (the first
 * chunk starts with the message's 4-byte total length), answers a ping with a pong, hands the others to the hub, and
 * sends the hub's messages in the same chunks.
 */
package stubs.hub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class Channel {

    /** What the hub hears from the channel, on the channel's thread. */
    interface Listener {
        void opened();

        void received(JSONObject message);

        void closed();
    }

    private static final int CHUNK = 10240;

    private final ServerSocket listener;
    private final Listener hub;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private final CountDownLatch ended = new CountDownLatch(1);

    Channel(Listener hub) {
        this.hub = hub;
        try {
            listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on loopback", e);
        }
    }

    String candidate() {
        return "candidate:1 1 tcp 1518280447 127.0.0.1 " + listener.getLocalPort() + " typ host";
    }

    boolean isOpen() {
        return out != null;
    }

    /** Connects to the peer's candidate line (or, given none, accepts the peer's connection), then reads until it closes. */
    void start(String peerCandidate) {
        Thread thread = new Thread(() -> {
            try {
                if (peerCandidate == null) {
                    socket = listener.accept();
                } else {
                    String[] fields = peerCandidate.split(" ");
                    socket = new Socket(fields[4], Integer.parseInt(fields[5]));
                }
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                hub.opened();
                read(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
            } catch (IOException e) {
                // closed
            } finally {
                ended.countDown();
                close();
                hub.closed();
            }
        }, "hub-channel");
        thread.setDaemon(true);
        thread.start();
    }

    private void read(DataInputStream in) throws IOException {
        ByteBuffer message = null;
        while (true) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            ByteBuffer chunk = ByteBuffer.wrap(frame);
            if (message == null) {
                message = ByteBuffer.allocate(chunk.getInt());
            }
            message.put(chunk);
            if (!message.hasRemaining()) {
                String text = new String(message.array(), StandardCharsets.UTF_8);
                message = null;
                try {
                    JSONObject json = new JSONObject(text);
                    if (json.optString("type").equals("ping")) {
                        send(new JSONObject().put("type", "pong"));
                    } else {
                        hub.received(json);
                    }
                } catch (JSONException e) {
                    System.err.println("hub channel: bad message " + text + ": " + e.getMessage());
                }
            }
        }
    }

    /** Sends a message as the app does: its 4-byte length, then its bytes, in chunks of at most 10240 bytes. */
    synchronized void send(JSONObject message) {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
        DataOutputStream stream = out;
        if (stream == null) {
            return;
        }
        try {
            for (int at = 0; at < all.length; at += CHUNK) {
                int size = Math.min(CHUNK, all.length - at);
                stream.writeInt(size);
                stream.write(all, at, size);
            }
            stream.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Ends the connection as a device switching off does: its end closes first, and the peer (given a second) follows. */
    void shutDown() {
        Socket open = socket;
        try {
            if (open != null && isOpen()) {
                open.shutdownOutput();
                ended.await(1, TimeUnit.SECONDS);
            }
        } catch (IOException e) {
            // closed already
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
    }

    void close() {
        out = null;
        try {
            listener.close();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
