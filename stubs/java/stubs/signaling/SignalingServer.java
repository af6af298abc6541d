/*
 * Replacement for the signaling server (a WebSocket server) the calls layer connects to. Each connection joins the
 * rooms named in its URL path (/<room1>&<room2>&...), is told on connect the ids of the other connections sharing a
 * room with it ("getConnections"), and has every other message relayed, with "from" set to its connection id, to the
 * connection named in "to" or, for "All", to every connection sharing a room. {"type":"ping"} is answered, not relayed.
 */
package stubs.signaling;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalingServer extends WebSocketServer {

    public static final int DEFAULT_PORT = 18089;

    /** One socket: its never-reused id, its rooms, the app peer id it last sent under. */
    private static class Connection {
        final String id = UUID.randomUUID().toString();
        final Set<String> rooms;
        volatile String peerId = "";
        volatile boolean answerPings = true;

        Connection(Set<String> rooms) {
            this.rooms = rooms;
        }
    }

    private final CountDownLatch listening = new CountDownLatch(1);

    public SignalingServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Rooms from the path: leading "/" and any query dropped, URL-decoded, split on "&", empties dropped. */
    static Set<String> roomsOf(String path) {
        String p = path == null ? "" : path;
        int query = p.indexOf('?');
        if (query >= 0) {
            p = p.substring(0, query);
        }
        Set<String> rooms = new LinkedHashSet<>();
        for (String room : p.replaceFirst("^/+", "").split("&")) {
            String name = URLDecoder.decode(room, StandardCharsets.UTF_8).trim();
            if (!name.isEmpty()) {
                rooms.add(name);
            }
        }
        return rooms;
    }

    private static Connection of(WebSocket socket) {
        return socket.getAttachment();
    }

    /** Open connections other than {@code self} that share a room with it. */
    private List<WebSocket> neighbours(WebSocket self) {
        Connection me = of(self);
        List<WebSocket> result = new ArrayList<>();
        for (WebSocket socket : getConnections()) {
            Connection other = of(socket);
            if (socket != self && other != null && socket.isOpen() && !Collections.disjoint(me.rooms, other.rooms)) {
                result.add(socket);
            }
        }
        return result;
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.setAttachment(new Connection(roomsOf(handshake.getResourceDescriptor())));
        JSONArray ids = new JSONArray();
        for (WebSocket other : neighbours(socket)) {
            ids.put(of(other).id);
        }
        try {
            socket.send(new JSONObject().put("type", "getConnections").put("connectionIds", ids).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        Connection me = of(socket);
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            if (type.equals("ping")) {
                if (me.answerPings) {
                    socket.send("{\"type\":\"ping\"}");
                }
                return;
            }
            if (message.has("peerId")) {
                me.peerId = message.optString("peerId");
            }
            message.put("from", me.id);
            String to = message.optString("to");
            String relayed = message.toString();
            for (WebSocket other : neighbours(socket)) {
                if (to.equals("All") || of(other).id.equals(to)) {
                    other.send(relayed);
                }
            }
        } catch (JSONException e) {
            System.err.println("signaling: dropped a message that is not a JSON object: " + e.getMessage());
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        // No peerConnectionLeft is made up: peers announce leaving themselves.
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.err.println("signaling: " + e);
    }

    @Override
    public void onStart() {
        setConnectionLostTimeout(30);
        listening.countDown();
    }

    /** Starts listening and returns once the port is bound. */
    public void startListening() throws InterruptedException {
        start();
        if (!listening.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("signaling server did not start on " + getAddress());
        }
    }

    /** Stops answering the keepalive on the open connections of {@code peerId}, as a dead link would; new ones are answered. */
    public void stopAnsweringPings(String peerId) {
        for (WebSocket socket : getConnections()) {
            if (of(socket) != null && of(socket).peerId.equals(peerId)) {
                of(socket).answerPings = false;
            }
        }
    }
}
