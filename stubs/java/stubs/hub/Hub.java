/*
 * Plain stand-in for one of the family's hub devices (no camera, screen or media). It joins the family room on the
 * signaling server under its DeviceID and takes the far side of what the app's calls layer expects over signaling:
 * it offers or answers with a plain SDP text holding its media directions, trades one ICE candidate, opens the data
 * channel on it (see Channel) and, once that is open, sends there what the app sends there; it sends its properties
 * (privacy, do not disturb, monitor) once connected and when they change, answers, declines or lets ring a call
 * message (after 1 s) as its CallAnswer setting says, declines a ringing call when told, can start a call toward a
 * peer and withdraw it, keeps the last other message a peer sent it (e.g. the night-vision switch) and sends its room
 * readings (temperature, humidity).
 */
package stubs.hub;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hub {

    /** What the hub does with a call (or an invitation to one) it receives. */
    public enum CallAnswer { ANSWER, DECLINE, RING }

    static final String VERSION = "58.3.04.15";

    /** The hub's side of one peer connection, kept by the remote app peer id. */
    private static class Link {
        final String peerId;
        String connectionId;
        boolean initiator;
        boolean haveLocalOffer, offerPending;
        boolean local, remote, remoteCandidate, connected, candidateSent;
        String videoDirection = "INACTIVE", audioDirection = "INACTIVE";
        JSONObject lastMessage;
        String peerCandidate;
        Channel channel;
        boolean channelStarted;
        final Map<String, Boolean> properties = new HashMap<>();

        Link(String peerId, String connectionId) {
            this.peerId = peerId;
            this.connectionId = connectionId;
        }
    }

    private final String deviceId;
    private final URI uri;
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, JSONObject> calls = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hub-timer");
        t.setDaemon(true);
        return t;
    });
    private volatile CallAnswer callAnswer = CallAnswer.ANSWER;
    private boolean privacy = false, doNotDisturb = false, monitor = false;
    private WebSocketClient socket;

    public Hub(String deviceId, String familyId, String host, int port) {
        this.deviceId = deviceId;
        this.uri = URI.create("ws://" + host + ":" + port + "/" + familyId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setCallAnswer(CallAnswer answer) {
        callAnswer = answer;
    }

    public synchronized void start() throws InterruptedException {
        socket = new WebSocketClient(uri) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { receive(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { System.err.println("hub " + deviceId + ": " + e); }
        };
        if (!socket.connectBlocking(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("hub " + deviceId + " cannot reach signaling at " + uri);
        }
    }

    public synchronized void stop() {
        // Its peers see the links drop before they hear it left.
        links.values().stream().filter(link -> link.channel != null).forEach(link -> link.channel.shutDown());
        send("All", "peerConnectionLeft", new JSONObject());
        socket.close();
        links.clear();
    }

    // ---- state read by tests and tools ----

    public synchronized boolean isConnectedTo(String peerId) {
        Link link = links.get(peerId);
        return link != null && link.connected;
    }

    /** A property the peer last reported (isOnPrivacyMode, isOnDoNotDisturb, isOnMonitorMode, activityDetected), or null. */
    public synchronized Boolean propertyOf(String peerId, String name) {
        Link link = links.get(peerId);
        return link == null ? null : link.properties.get(name);
    }

    /** "video/audio" directions of the hub's media with the peer, e.g. "SEND_RECEIVE/SEND_RECEIVE". */
    public synchronized String mediaWith(String peerId) {
        Link link = links.get(peerId);
        return link == null ? null : link.videoDirection + "/" + link.audioDirection;
    }

    /** Last state the hub knows for a call (its own word or the peer's), or null. */
    public synchronized String callState(String callId) {
        JSONObject call = calls.get(callId);
        return call == null ? null : call.optString("state");
    }

    /** The last message from the peer that was neither a call nor its properties, or null. */
    public synchronized String lastMessageFrom(String peerId) {
        Link link = links.get(peerId);
        return link == null || link.lastMessage == null ? null : link.lastMessage.toString();
    }

    // ---- actions ----

    /** Sends the room's readings to a connected peer, as the hub's sensors report them. */
    public synchronized void sendReadings(String peerId, int temperature, String unit, String humidity) {
        try {
            sendUserData(links.get(peerId), new JSONObject().put("com.calnorio.main.user.data.string.TEMPERATURE", temperature)
                    .put("com.calnorio.main.user.data.string.TEMPERATURE_UNIT", unit)
                    .put("com.calnorio.main.user.data.string.HUMIDITY", humidity).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Changes the hub's properties and tells every connected peer. */
    public synchronized void setProperties(boolean privacy, boolean doNotDisturb, boolean monitor) {
        this.privacy = privacy;
        this.doNotDisturb = doNotDisturb;
        this.monitor = monitor;
        for (Link link : links.values()) {
            if (link.connected) {
                sendProperties(link);
            }
        }
    }

    /** Starts a call toward a connected peer; returns the call id. */
    public synchronized String call(String peerId, String callType) {
        Link link = links.get(peerId);
        if (link == null || !link.connected) {
            throw new IllegalStateException("hub " + deviceId + " is not connected to " + peerId);
        }
        JSONObject call = new JSONObject();
        try {
            call.put("nucleusCommunicationType", "call").put("state", "Initiated").put("invitationState", "StandBy")
                    .put("callType", callType).put("id", UUID.randomUUID().toString()).put("hostId", deviceId)
                    .put("participants", new JSONArray().put(peerId)).put("quitedParticipant", "")
                    .put("joinedParticipant", "").put("callStateInitiatorId", deviceId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        calls.put(call.optString("id"), call);
        sendUserData(link, call.toString());
        return call.optString("id");
    }

    /** Withdraws a call it started that is not answered yet. */
    public synchronized void cancel(String callId) {
        try {
            JSONObject cancelled = new JSONObject(calls.get(callId).toString()).put("state", "Cancelled")
                    .put("callStateInitiatorId", deviceId);
            calls.put(callId, cancelled);
            JSONArray participants = cancelled.getJSONArray("participants");
            for (int i = 0; i < participants.length(); i++) {
                Link link = links.get(participants.getString(i));
                if (link != null && link.connected) {
                    sendUserData(link, cancelled.toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Declines a call it let ring. */
    public synchronized void decline(String callId) {
        try {
            JSONObject call = calls.get(callId);
            reply(links.get(call.getString("hostId")), call, false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- signaling ----

    private synchronized void receive(String text) {
        try {
            JSONObject m = new JSONObject(text);
            String type = m.getString("type");
            if (type.equals("getConnections")) {
                JSONArray ids = m.getJSONArray("connectionIds");
                for (int i = 0; i < ids.length(); i++) {
                    send(ids.getString(i), "peerConnectionJoined", new JSONObject());
                }
                return;
            }
            String peerId = m.optString("peerId");
            if (type.equals("ping") || peerId.equals(deviceId)) {
                return;
            }
            String from = m.optString("from");
            Link link = links.get(peerId);
            String linkConnection = link == null ? null : link.connectionId;
            if (link != null && !from.isEmpty()) {
                link.connectionId = from;
            }
            switch (type) {
                case "peerConnectionJoined":
                    if (m.optString("targetPeerId", deviceId).equals(deviceId)) {
                        link = new Link(peerId, from);
                        close(links.put(peerId, link));
                        offer(link);
                    }
                    break;
                case "offer":
                    if (link == null) {
                        link = new Link(peerId, from);
                        links.put(peerId, link);
                    }
                    answer(link, m.has("offer") ? m.getString("offer") : m.getJSONObject("sdp").getString("sdp"));
                    break;
                case "answer":
                    if (link == null || !link.haveLocalOffer) {
                        send(from, "peerConnectionAlreadyClosed", new JSONObject());
                    } else {
                        link.haveLocalOffer = false;
                        link.remote = true;
                        checkConnected(link);
                        if (link.offerPending) {
                            offer(link);
                        }
                    }
                    break;
                case "candidate":
                    if (link != null) {
                        link.peerCandidate = m.getJSONObject("candidate").getString("candidate");
                        link.remoteCandidate = true;
                        checkConnected(link);
                    }
                    break;
                case "peerConnectionLeft":
                    // Only a leave from the connection the link last heard the peer on ends it: relays from two
                    // connections come in any order, so a new connection of the peer may have joined before its
                    // earlier one's leave comes.
                    if (link != null && linkConnection.equals(from)) {
                        close(links.remove(peerId));
                    }
                    break;
                case "peerConnectionAlreadyClosed":
                    if (link != null) {
                        link.haveLocalOffer = false;
                        offer(link);
                    }
                    break;
                case "peerConnectionPlayMedia":
                    if (link != null) {
                        link.videoDirection = m.getString("videoDirection");
                        link.audioDirection = m.getString("audioDirection");
                        offer(link);
                    }
                    break;
                case "userData":
                    if (link != null) {
                        userData(link, new JSONObject(m.getString("userData")));
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            System.err.println("hub " + deviceId + ": bad message " + text + ": " + e.getMessage());
        }
    }

    private void send(String to, String type, JSONObject message) {
        try {
            message.put("to", to).put("type", type).put("peerId", deviceId).put("ver", VERSION);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (socket != null && socket.isOpen()) {
            socket.send(message.toString());
        }
    }

    /** Over the link's data channel when it is open, as the app sends, else over signaling. */
    private void send(Link link, String type, JSONObject message) throws JSONException {
        if (link.channel != null && link.channel.isOpen()) {
            link.channel.send(message.put("type", type));
        } else {
            send(link.connectionId, type, message);
        }
    }

    private static void close(Link link) {
        if (link != null && link.channel != null) {
            link.channel.close();
        }
    }

    private void sendDescription(Link link, String type, String sdp) {
        try {
            boolean open = link.channel != null && link.channel.isOpen();
            send(link, type, open ? new JSONObject().put(type, sdp)
                    : new JSONObject().put("sdp", new JSONObject().put("type", type).put("sdp", sdp)));
            if (!link.candidateSent) {
                link.candidateSent = true;
                link.channel = channel(link);
                JSONObject candidate = new JSONObject().put("type", "candidate").put("label", 0).put("id", "audio")
                        .put("candidate", link.channel.candidate());
                send(link.connectionId, "candidate", new JSONObject().put("candidate", candidate));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        link.local = true;
        checkConnected(link);
    }

    /** Offers the link's media; while an offer is still unanswered the next one waits for the answer. */
    private void offer(Link link) {
        link.offerPending = link.haveLocalOffer;
        if (link.offerPending) {
            return;
        }
        link.initiator = true;
        link.haveLocalOffer = true;
        sendDescription(link, "offer", Sdp.write(deviceId, link.videoDirection, link.audioDirection));
    }

    private void answer(Link link, String offer) {
        link.initiator = false;
        link.haveLocalOffer = false;
        link.remote = true;
        link.videoDirection = Sdp.reverse(Sdp.direction(offer, "video"));
        link.audioDirection = Sdp.reverse(Sdp.direction(offer, "audio"));
        sendDescription(link, "answer", Sdp.write(deviceId, link.videoDirection, link.audioDirection));
    }

    /** Once both descriptions and the peer's candidate are in, the offerer connects the data channel, the other accepts. */
    private void checkConnected(Link link) {
        if (!link.channelStarted && link.local && link.remote && link.remoteCandidate) {
            link.channelStarted = true;
            link.channel.start(link.initiator ? link.peerCandidate : null);
        }
    }

    /** The link's data channel; the link is connected while it is open. */
    private Channel channel(Link link) {
        return new Channel(new Channel.Listener() {
            @Override
            public void opened() {
                synchronized (Hub.this) {
                    link.connected = true;
                    // Sent after the peer has had time to see the connection too, as the app itself does.
                    timer.schedule(() -> {
                        synchronized (Hub.this) {
                            if (links.get(link.peerId) == link && link.connected) {
                                sendProperties(link);
                            }
                        }
                    }, 1000, TimeUnit.MILLISECONDS);
                }
            }

            @Override
            public void received(JSONObject message) {
                try {
                    receive(message.put("peerId", link.peerId).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void closed() {
                synchronized (Hub.this) {
                    link.connected = false;
                }
            }
        });
    }

    /** Media with one peer: the initiator renegotiates, the other side asks it to, with directions as it sees them. */
    private void playMedia(Link link, boolean sendVideo, boolean receiveVideo, boolean sendAudio, boolean receiveAudio) {
        String video = Sdp.directionOf(sendVideo, receiveVideo);
        String audio = Sdp.directionOf(sendAudio, receiveAudio);
        if (link.initiator) {
            link.videoDirection = video;
            link.audioDirection = audio;
            offer(link);
        } else {
            try {
                send(link, "peerConnectionPlayMedia",
                        new JSONObject().put("videoDirection", Sdp.reverse(video)).put("audioDirection", Sdp.reverse(audio)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void sendUserData(Link link, String userData) {
        try {
            send(link, "userData", new JSONObject().put("userData", userData));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendProperties(Link link) {
        try {
            sendUserData(link, new JSONObject().put("nucleusCommunicationType", "properties")
                    .put("isOnPrivacyMode", privacy).put("isOnDoNotDisturb", doNotDisturb)
                    .put("isOnMonitorMode", monitor).put("activityDetected", false).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- messages between the devices' apps ----

    private void userData(Link link, JSONObject data) throws JSONException {
        String kind = data.optString("nucleusCommunicationType");
        if (kind.equals("properties")) {
            for (String name : new String[] {"isOnPrivacyMode", "isOnDoNotDisturb", "isOnMonitorMode", "activityDetected"}) {
                if (data.has(name)) {
                    link.properties.put(name, data.getBoolean(name));
                }
            }
        } else if (kind.equals("call")) {
            onCall(link, data);
        } else {
            link.lastMessage = data;
        }
    }

    private void onCall(Link from, JSONObject call) throws JSONException {
        String id = call.getString("id");
        String state = call.getString("state");
        calls.put(id, call);
        if (state.equals("Initiated") && !call.getString("hostId").equals(deviceId)) {
            // A call, or an invitation to an ongoing one, for this hub.
            if (callAnswer == CallAnswer.RING) {
                call.put("state", "Received");
                return;
            }
            // It picks up after a moment, as a device does; the caller's call screen is up by then.
            boolean answer = callAnswer == CallAnswer.ANSWER;
            timer.schedule(() -> {
                synchronized (Hub.this) {
                    try {
                        reply(from, call, answer);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, 1000, TimeUnit.MILLISECONDS);
        } else if ((state.equals("Ended") || state.equals("Cancelled") || state.equals("TimedOut")
                || (state.equals("PeerQuited") && call.optString("quitedParticipant").equals(from.peerId)))
                && !(from.videoDirection + from.audioDirection).equals("INACTIVEINACTIVE")) {
            playMedia(from, false, false, false, false);
        }
    }

    /** Answers or declines a call message, and tells the others on the call of the join. */
    private void reply(Link from, JSONObject call, boolean answer) throws JSONException {
        String id = call.getString("id");
        JSONObject reply = new JSONObject(call.toString()).put("state", answer ? "Established" : "Rejected")
                .put("callStateInitiatorId", deviceId);
        calls.put(id, reply);
        if (answer) {
            String type = call.getString("callType");
            if (type.equals("Monitor")) {
                playMedia(from, true, false, true, false);
            } else if (!type.equals("Broadcast")) {
                boolean video = type.equals("Video");
                playMedia(from, video, video, true, true);
            }
            // Everyone else on the call hears of the join too.
            JSONArray participants = call.getJSONArray("participants");
            for (int i = 0; i < participants.length(); i++) {
                Link other = links.get(participants.getString(i));
                if (other != null && other != from && other.connected) {
                    sendUserData(other, reply.toString());
                }
            }
        }
        sendUserData(from, reply.toString());
    }
}
