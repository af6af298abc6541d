// Stand-in for the WebRTC engine's peer connection (no media; its data channel runs over loopback
// TCP). It runs the offer/answer state machine on its own signaling thread: createOffer/createAnswer
// make a plain SDP text whose audio and video directions follow the nucleusAudioDirection/
// nucleusVideoDirection constraints (an answer mirrors the offer), setting the local description
// opens a listening socket and reports it as the one local host candidate, and setting a remote
// description with media reports the remote stream. Once both descriptions and a remote candidate
// are in, ICE is reported CHECKING, the offerer connects to the remote candidate (the answerer
// accepts), and when the socket is up ICE is reported CONNECTED and the data channels open (the
// local one, and the remote side's one handed to onDataChannel); frames read from the socket go to
// the remote side's channel. When the socket closes the channels close and ICE is reported
// DISCONNECTED (FAILED if it never came up); dispose reports CLOSED.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {

    public enum IceGatheringState { GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum TcpCandidatePolicy { ENABLED }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum KeyType { ECDSA }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public KeyType keyType;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void OnIceCandidateSelected(String selectedConnectionDescription);

        void onTrackAdded(MediaStream stream);
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private final List<RtpSender> senders = new ArrayList<RtpSender>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile String remoteCandidate;
    private MediaStream remoteStream;
    private String iceUfrag;
    private volatile ServerSocket listener;
    private volatile Socket socket;
    private DataChannel localChannel;
    private DataChannel remoteChannel;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (senders) {
            for (AudioTrack track : stream.audioTracks) {
                senders.add(new RtpSender(track));
            }
            for (VideoTrack track : stream.videoTracks) {
                senders.add(new RtpSender(track));
            }
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (senders) {
            // Unlike the engine, which removes only the given stream's senders, this drops every
            // sender, whatever stream is passed.
            senders.clear();
        }
    }

    public List<RtpSender> getSenders() {
        synchronized (senders) {
            return new ArrayList<RtpSender>(senders);
        }
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // The init settings are ignored, and each call replaces the one channel that the transport
        // will open, whereas the engine keeps every channel it creates.
        localChannel = new DataChannel(label);
        return localChannel;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        final String audio = directionAttribute(constraints.find("nucleusAudioDirection"));
        final String video = directionAttribute(constraints.find("nucleusVideoDirection"));
        final boolean iceRestart = "true".equals(constraints.find("IceRestart"));
        run(new Runnable() {
            @Override
            public void run() {
                // An ICE restart here only renews the ufrag. Checks start only while the ICE state
                // is still NEW, so a connection that went DISCONNECTED or FAILED never reconnects,
                // unlike in the engine.
                if (iceUfrag == null || iceRestart) {
                    iceUfrag = UUID.randomUUID().toString().substring(0, 8);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(audio, video)));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        run(new Runnable() {
            @Override
            public void run() {
                SessionDescription offer = remoteDescription;
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER || offer == null) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                    return;
                }
                if (iceUfrag == null) {
                    iceUfrag = UUID.randomUUID().toString().substring(0, 8);
                }
                // Local tracks play no part in the answer, unlike in the engine. Each direction is
                // the offer's mirrored, so sendonly audio in the offer gives recvonly, while
                // sendrecv and inactive stay as they are.
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(
                        mirrored(direction(offer.description, "audio")), mirrored(direction(offer.description, "video")))));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        run(new Runnable() {
            @Override
            public void run() {
                SignalingState next = next(sdp.type, SignalingState.HAVE_LOCAL_OFFER);
                if (next == null) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                boolean firstLocal = localDescription == null;
                localDescription = sdp;
                changeSignalingState(next);
                sdpObserver.onSetSuccess();
                if (firstLocal) {
                    observer.onIceGatheringChange(IceGatheringState.GATHERING);
                    try {
                        // Instead of gathering candidates on the device's interfaces, it listens
                        // on a loopback port that the system picks (port 0) and reports that
                        // single TCP host candidate, so only peers on the same host can reach it.
                        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    } catch (IOException e) {
                        throw new IllegalStateException("cannot listen on loopback", e);
                    }
                    observer.onIceCandidate(new IceCandidate("audio", 0,
                            "candidate:1 1 tcp 1518280447 127.0.0.1 " + listener.getLocalPort() + " typ host"));
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
                checkIceConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        run(new Runnable() {
            @Override
            public void run() {
                SignalingState next = next(sdp.type, SignalingState.HAVE_REMOTE_OFFER);
                if (next == null) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                remoteDescription = sdp;
                changeSignalingState(next);
                // No stream ids are read, unlike in the engine: any audio or video section makes
                // one stream, and only once per connection, so later descriptions never add or
                // remove tracks.
                if (remoteStream == null && (sdp.description.contains("m=audio") || sdp.description.contains("m=video"))) {
                    remoteStream = new MediaStream("remote");
                    if (sdp.description.contains("m=audio")) {
                        remoteStream.addTrack(new AudioTrack("remoteA"));
                    }
                    if (sdp.description.contains("m=video")) {
                        remoteStream.addTrack(new VideoTrack("remoteV"));
                    }
                    observer.onAddStream(remoteStream);
                }
                sdpObserver.onSetSuccess();
                checkIceConnected();
            }
        });
    }

    /** Like the engine, refuses a candidate while no remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
            return false;
        }
        // Only the latest candidate is kept, unlike in the engine, and once checks have started a
        // newer one is never used.
        remoteCandidate = candidate.sdp;
        run(new Runnable() {
            @Override
            public void run() {
                checkIceConnected();
            }
        });
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        // Nothing is removed here; the result only tells whether the connection is still open.
        return signalingState != SignalingState.CLOSED;
    }

    public void dispose() {
        signalingState = SignalingState.CLOSED;
        signalingThread.shutdownNow();
        close(listener);
        close(socket);
        closeChannels();
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    private void run(Runnable task) {
        if (!signalingThread.isShutdown()) {
            signalingThread.execute(task);
        }
    }

    /** The state after applying a description of the given type, or null when not allowed now. */
    private SignalingState next(SessionDescription.Type type, SignalingState offerState) {
        if (type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE || signalingState == offerState ? offerState : null;
        }
        boolean otherSideOffered = signalingState != SignalingState.STABLE && signalingState != offerState
                && signalingState != SignalingState.CLOSED;
        return otherSideOffered ? SignalingState.STABLE : null;
    }

    private void changeSignalingState(SignalingState next) {
        signalingState = next;
        observer.onSignalingChange(next);
    }

    private void checkIceConnected() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && remoteCandidate != null) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            final boolean offerer = localDescription.type == SessionDescription.Type.OFFER;
            final String[] candidate = remoteCandidate.split(" ");
            Thread transport = new Thread(new Runnable() {
                @Override
                public void run() {
                    transport(offerer ? null : listener, candidate[4], Integer.parseInt(candidate[5]));
                }
            }, "peer-connection-transport");
            transport.setDaemon(true);
            transport.start();
        }
    }

    /** Connects (or accepts on the listener), opens the channels and hands them what it reads until it closes. */
    private void transport(ServerSocket accepting, String host, int port) {
        Socket connected = null;
        try {
            connected = accepting != null ? accepting.accept() : new Socket(host, port);
            final Socket up = connected;
            signalingThread.submit(new Runnable() {
                @Override
                public void run() {
                    connected(up);
                }
            }).get();
            DataInputStream in = new DataInputStream(new BufferedInputStream(connected.getInputStream()));
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                remoteChannel.received(frame);
            }
        } catch (IOException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            final Socket gone = connected;
            if (signalingThread.isShutdown()) {
                close(gone);
            }
            run(new Runnable() {
                @Override
                public void run() {
                    if (signalingState != SignalingState.CLOSED) {
                        closeChannels();
                        iceState = gone == null ? IceConnectionState.FAILED : IceConnectionState.DISCONNECTED;
                        observer.onIceConnectionChange(iceState);
                    }
                    // Only now, so the remote end sees this end close once the loss is reported.
                    close(gone);
                }
            });
        }
    }

    private void connected(Socket up) {
        if (signalingState == SignalingState.CLOSED) {
            close(up);
            return;
        }
        socket = up;
        DataOutputStream out;
        try {
            out = new DataOutputStream(new BufferedOutputStream(up.getOutputStream()));
        } catch (IOException e) {
            close(up);
            return;
        }
        iceState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(iceState);
        observer.OnIceCandidateSelected("local: host 127.0.0.1, remote: " + remoteCandidate);
        // No channel-open message crosses the socket, unlike in the engine. The channel given to
        // onDataChannel takes this side's own label (empty if it made none) and appears even when
        // the remote side created no channel.
        remoteChannel = new DataChannel(localChannel != null ? localChannel.label() : "");
        remoteChannel.changeState(DataChannel.State.OPEN, out);
        if (localChannel != null) {
            localChannel.changeState(DataChannel.State.OPEN, out);
        }
        observer.onDataChannel(remoteChannel);
    }

    /** Closes both channels, the local one first, so an observer of the remote one sees both closed. */
    private void closeChannels() {
        for (DataChannel channel : new DataChannel[] {localChannel, remoteChannel}) {
            if (channel != null && channel.state() != DataChannel.State.CLOSED) {
                channel.changeState(DataChannel.State.CLOSED, null);
            }
        }
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private String sdp(String audioDirection, String videoDirection) {
        return "v=0\r\n"
                + "o=- " + Math.abs((long) hashCode()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE audio video data\r\n"
                + "a=ice-ufrag:" + iceUfrag + "\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 0\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:audio\r\n"
                + "a=" + audioDirection + "\r\n"
                + "a=rtpmap:103 ISAC/16000\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100 101 107\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:video\r\n"
                + "a=" + videoDirection + "\r\n"
                + "a=rtpmap:100 VP8/90000\r\n"
                + "a=rtpmap:101 VP9/90000\r\n"
                + "a=rtpmap:107 H264/90000\r\n"
                + "a=fmtp:107 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n"
                + "m=application 9 DTLS/SCTP 5000\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:data\r\n";
    }

    /** SDP attribute for a direction constraint value; no constraint means send and receive. */
    private static String directionAttribute(String direction) {
        if ("SEND_ONLY".equals(direction)) {
            return "sendonly";
        }
        if ("RECEIVE_ONLY".equals(direction)) {
            return "recvonly";
        }
        if ("INACTIVE".equals(direction)) {
            return "inactive";
        }
        return "sendrecv";
    }

    /** The direction attribute of the m-section of the given kind (sendrecv when it has none). */
    private static String direction(String sdp, String kind) {
        String[] sections = sdp.split("\r\nm=");
        for (String section : sections) {
            if (section.startsWith(kind + " ")) {
                for (String attribute : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"}) {
                    if (section.contains("\r\na=" + attribute)) {
                        return attribute;
                    }
                }
            }
        }
        return "sendrecv";
    }

    private static String mirrored(String direction) {
        return "sendonly".equals(direction) ? "recvonly" : "recvonly".equals(direction) ? "sendonly" : direction;
    }
}
