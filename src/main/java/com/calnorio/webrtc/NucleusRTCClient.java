/*
 * Runs one process-wide client that keeps a websocket link to a signaling server and a set of
 * WebRTC peer connections, one per remote peer id, and lays out their video. CreateGlobal must run
 * first: it probes cameras and codecs, registers ICE servers, and creates the peer connection
 * factory and renderer view on the UI thread. connectToRooms records the wanted room list and
 * schedules connectSignalingServer on the thread pool. JSON messages arriving in onMessage create,
 * update or close PeerConnectionClient entries, and those peers call back through
 * PeerConnectionClientEvents to send offers, answers and candidates out through
 * sendSignalingMessage. The peerConnections map and the per-peer reconnect futures are shared
 * between pool threads and callbacks and are guarded by their own monitors; dispose tears
 * everything down and clears the singleton so CreateGlobal can run again.
 */
package com.calnorio.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.NucleusCapturerObserver;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * Acts as the websocket listener for the signaling link, the event sink for every
 * PeerConnectionClient it creates, and the receiver of encoder statistics, forwarding what the
 * application needs to RTCClientEvents.
 */
public class NucleusRTCClient implements WebSocketClient.Listener,
        PeerConnectionClient.PeerConnectionClientEvents,
        NucleusCapturerObserver.NucleusEncoderObserver {

    /**
     * Callbacks into the application; several are invoked from thread-pool threads rather than the
     * UI thread, for example onEncoderStats and the peer-joined processing path.
     */
    public interface RTCClientEvents {
        void onSignalingServerConnectionStateChanged(boolean connected);
        void onPeerConnected(PeerConnectionClient peer);
        void onPeerDisconnected(PeerConnectionClient peer);
        void onPeerClosed(String remotePeerId);
        void onUserMessage(String message, boolean error);
        void onNotCompatibleRemotePeer (String remotePeerId, String remotePeerVersion);
        /**
         * Fired from setEventsCallbacks whenever the constructor's camera probe threw, so it
         * reaches every non-null events object that is set.
         */
        void onCameraAlreadyOpen();
        void onEncoderStats(int potentialEncodeFps, int capturedFps, int framesDropped,
                                          int kbps, int availableKbps,
                                          int width, int height, int qp);
        void onAudioManagerInitialized();
    }

    public static final String SUPPORT_PING_PONG_ENGINE_VERSION = "55.3.04.06";
    /**
     * Compared with String.compareTo, which is lexicographic, against the "ver" field of incoming
     * joined and offer/answer messages; a lower result marks the remote peer incompatible.
     */
    public static final String COMPATIBLE_FROM_ENGINE_VERSION = "1.1.017";
    /**
     * Attached as "ver" to every outgoing signaling message by sendSignalingMessage.
     */
    public static final String WEBRTC_VERSION = "58.3.04.15";

    private static final String TAG = "NucleusRTCClient";

    // the one and only instance of NucleusRTCClient that may exist
    private static NucleusRTCClient instance = null;

    /**
     * Created lazily by connectSignalingServer and then reused with a new URI; onError disposes
     * and nulls it after protocol or pong errors so the next connect builds a fresh one.
     */
    private WebSocketClient signalingServerClient = null;
    /**
     * Filled with five entries in the constructor, beyond the initial capacity of 2, and handed to
     * the factory when it is created.
     */
    private ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>(2);
    /**
     * Keyed by remote peer id, not by the signaling-server connection id; every read and write is
     * synchronized on the map itself.
     */
    private HashMap<String,PeerConnectionClient> peerConnections = new HashMap<String,PeerConnectionClient>();
    private String signalingServerUrl;
    private RendererLayoutView rendererLayoutView;
    /**
     * Room ids joined with '&' and appended as the URL path when connecting, for example "a&b".
     */
    private String rooms;

    private RTCClientEvents events;

    /**
     * Runs reconnects, message processing, camera switches and stats delivery; dispose shuts it
     * down and nulls it, and connectToRooms recreates it with 10 threads.
     */
    private ScheduledThreadPoolExecutor threadPool = null;
    /**
     * The single pending signaling reconnect; guarded by threadForReconnectMutex so a new schedule
     * cancels the previous one.
     */
    private ScheduledFuture<?> pendingThreadForReconnect = null;
    private Object threadForReconnectMutex = new Object();
    /**
     * One scheduled TryReconnectPeerRunnable per remote peer id; guarded by its own monitor and
     * cancelled when the peer sends an offer or answer or is hard restarted.
     */
    private HashMap<String, ScheduledFuture<?>> pendingThreadsForPeerReconnect = new HashMap<String, ScheduledFuture<?>>();
    /**
     * The wanted state, set by connectToRooms and cleared by disconnect;
     * connectedToSignalingServer is the actual state set in onConnect and cleared on disconnect or
     * error.
     */
    private boolean shouldBeConnectedToSignalingServer = false;
    private boolean connectedToSignalingServer = false;
    /**
     * Lets onConnect report the connected state on the very first connect even if the connected
     * flag were already true; onError clears it.
     */
    private boolean firstConnection = true;
    private boolean cameraAlreadyOpen = false;

    /**
     * System.nanoTime of the last signaling disconnect and the count of disconnects in quick
     * succession, both updated only by needToWarnUserAboutSignalingServerConnectivity.
     */
    private long lastDisconnectedOn = 0;
    private int timesDisconnectedRecently = 0;
    /**
     * Read by updateVideoView to decide whether the local track gets a preview rectangle.
     */
    private boolean shouldShowLocalPreview = true;


    /**
     * Probes the cameras and codecs, decides single-encoder mode from hardware H.264 support,
     * registers the ICE servers and creates the thread pool; factory creation happens later in
     * createPeerConnectionFactory.
     */
    private NucleusRTCClient() {

        Log.d(TAG, "Creating NucleusRTCClient - WebRTC Version: " + NucleusRTCClient.WEBRTC_VERSION);

        // try to open camera and release it
        // if exception is thrown, camera is already open in another application
        try {
            // Each camera is opened in turn; Camera.open throws when it cannot get the device,
            // which lands in the catch below and stops probing the remaining cameras.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera c = Camera.open(i);
                Log.d(TAG, "camera : " + i + ", c: " + c);
                if (c != null) {
                    Camera.Parameters parameters = c.getParameters();
                    Log.d (TAG, "camera - got parameters : " + parameters);
                    if (parameters != null) {
                        // Falls back to preview sizes when no video sizes are reported; the sizes
                        // are only logged.
                        List<Camera.Size> resolutions = parameters.getSupportedVideoSizes();
                        if (resolutions == null) {
                            resolutions = parameters.getSupportedPreviewSizes();
                        }
                        Log.d (TAG, "camera - got resolutions: " + resolutions);
                        if (resolutions != null) {
                            for (Camera.Size resolution : resolutions) {
                                if (resolution != null) {
                                    Log.d(TAG, "    camera supported resoltion: " + resolution.width + ", " + resolution.height);
                                }
                            }
                        }
                        // The camera is released right after probing so WebRTC's capturer can open
                        // it later.
                        c.release();
                        Log.d (TAG, "camera - released ");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from open or getParameters is treated as the camera being held
            // elsewhere; the flag is reported through onCameraAlreadyOpen once events are set.
            Log.e(TAG,"CANNOT START WEBRTC - Camera is already open by another application." );
            cameraAlreadyOpen = true;
        }

        // Logs every codec and its MIME types; nothing here changes behaviour.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            Log.d(TAG, "Codec: " + info.getName());
            Log.d(TAG, "   isEncoder: " + info.isEncoder());
            for (String type : info.getSupportedTypes()) {
                Log.d(TAG, "   supported tyes: " + type);
            }
        }
        boolean isH264HWEncoderSupported = MediaCodecVideoEncoder.isH264HwSupported();
        Log.d(TAG, "Hardware h264 Encoder supported: " + isH264HWEncoderSupported);
        // Only ever switches single-encoder mode off; when hardware H.264 is present the existing
        // setting is kept.
        if (!isH264HWEncoderSupported) {
            WebRTCParameters.nucleusSingleEncoderMode = false;
        }

        // Four TURN relays with credentials come first, followed by one STUN server; this list is
        // what the factory receives.
        iceServers.add(new PeerConnection.IceServer("turn:turn.relay-host.example", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:turn1.relay-host.example", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:turn2.relay-host.example", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:turn3.relay-host.example", "TURN_USERNAME", "TURN_PASSWORD"));

        iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));

        // 20 core threads shared by all scheduled and immediate work of this class.
        threadPool = new ScheduledThreadPoolExecutor(20);
    }

    /**
     * Create the single global NucleusRTCClient instance.
     * @param renderView
     * @param events
     * @param peerID
     * @return
     */
    public static NucleusRTCClient CreateGlobal(ViewGroup renderView, RTCClientEvents events, String peerID) {
        // A second call throws; the order matters because setEventsCallbacks may fire
        // onCameraAlreadyOpen immediately and the factory is created afterwards on the UI thread,
        // so the renderer view may not exist yet when this returns on another thread.
        if ( instance != null ) {
            throw new NucleusWebRtcClientException("NucleusRTCClient Global instance already created. Cannot call createGlobal twice.");
        }
        instance = new NucleusRTCClient();
        PeerConnectionClient.SetLocalPeerId(peerID);
        instance.setEventsCallbacks(events);
        Context context = instance.getContextFromView(renderView);
        instance.createPeerConnectionFactory(context, renderView);
        return instance;
    }

    /**
     * Throws until CreateGlobal has run, and again after dispose has cleared the instance.
     */
    public static NucleusRTCClient GetGlobal() {
        if ( instance == null ) {
            throw new NucleusWebRtcClientException("Please call static function NucleusRTCClient.createGlobal before calling static function NucleusRTCClient.GetGlobal().");
        }
        return instance;
    }

    /**
     * Enables setting events callbacks on the already created NucleusRTCClient
     * @param events
     */
    public void setEventsCallbacks(RTCClientEvents events) {
        // Replacing the events object re-reports a failed camera probe to the new listener;
        // passing null reports nothing.
        this.events = events;
        if (cameraAlreadyOpen && (events != null)) {
            events.onCameraAlreadyOpen();
        }
    }

    /**
     * Without an Activity only an error is logged, so no factory and no renderer view are created.
     */
    private void createPeerConnectionFactory(final Context context, final ViewGroup renderView) {
        if((context != null) && (context instanceof Activity)) {
            final NucleusRTCClient client = this;
            // must be called on UI thread
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same EglBase is passed both to the factory and to the renderer view.
                    EglBase sharedEglBase = EglBase.create();
                    Log.d(TAG, "Egl Base: " + sharedEglBase + ", has surface: " + sharedEglBase.hasSurface());
                    PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                    options.networkIgnoreMask = 24;

                    PeerConnectionClient.setPeerConnectionFactoryOptions(options);
                    // This client is registered as the factory's event sink, so encoder stats
                    // reach onEncoderStats.
                    PeerConnectionClient.createPeerConnectionFactory(context, sharedEglBase, iceServers, client);

                    rendererLayoutView = new RendererLayoutView(context, sharedEglBase);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The renderer fills the caller's ViewGroup.
                    renderView.addView(rendererLayoutView, params);
                }
            });
        }
        else {
            Log.e(TAG, "CANNOT FIND ACTIVITY FROM RENDER VIEW - RENDER VIEW NEEDS TO BE ATTACHED TO ACTIVITY!");
        }
    }

    // returns the activity to which this renderView is attached
    private Context getContextFromView(ViewGroup renderView) {
        // Climbs the ContextWrapper chain through getBaseContext until an Activity is found;
        // otherwise it returns the last context reached, which may be a non-Activity or null, and
        // the caller checks for Activity.
        Context activityContext = renderView.getContext();
        while (activityContext!= null) {
            if (activityContext instanceof ContextWrapper)
            {
                if (activityContext instanceof Activity)
                    break;
                activityContext = ((ContextWrapper)activityContext).getBaseContext(); // try to climb down to what might be the activity
            } else
                break;
        }
        return activityContext;
    }

    /**
     * Connect to the list of rooms specified.
     * Call addRoomToConnection(...) to add a room to this connection.
     * NucleusRTCClient will only connect to one list of rooms at a time (calling this function while already connected is ignored).
     * @param roomsIds
     */
    public void connectToRooms (List<String> roomsIds) {
        // For example ["a","b"] becomes "a&b", which connectSignalingServer appends to the base
        // URL.
        String inRooms = TextUtils.join("&", roomsIds);
        Log.i(TAG, "connect To Rooms: " + inRooms);

        // Don't recreate channel if already connected
        if(connectedToSignalingServer) {
            Log.w(TAG, "Already connected to room " + rooms + ", please disconnect before connecting to room "+ inRooms);
        } else {
            rooms = inRooms;
            shouldBeConnectedToSignalingServer = true;

            // Recreates the pool after dispose nulled it.
            if (threadPool == null) {
                threadPool = new ScheduledThreadPoolExecutor(10);
            }

            // The factory is built asynchronously on the UI thread, so the video source is
            // restarted only once it exists.
            if (PeerConnectionClient.isFactoryCreated()) {
                doOnResume();
            }
            // The connect itself runs on a pool thread after 1 ms.
            scheduleReconnectSignalingServer(1, TimeUnit.MILLISECONDS);
        }
    }
    /**
     * Appends to the current room string, which connectToRooms must have set first; for example
     * "a" plus "b" gives "a&b". When connected, the socket is cycled so the new path is used;
     * otherwise the next connect picks it up.
     */
    public void addRoomToConnection (String roomId) {
        Log.i (TAG, "Adding room: "+roomId+", current rooms: "+rooms);
        if (! rooms.contains(roomId)) {
            rooms = rooms + "&" + roomId;
            Log.i (TAG, "Adding room - connected:" + connectedToSignalingServer);
            if (connectedToSignalingServer) {
                Log.i (TAG, "Adding room - threadPool: "+threadPool + ", remaining: "+threadPool.getQueue().remainingCapacity());
                // scheduleReconnectSignalingServer disconnects the current socket before
                // scheduling the new connect 5 ms later.
                scheduleReconnectSignalingServer (5, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void connectSignalingServer() {
        if (!connectedToSignalingServer) {
            signalingServerUrl = System.getProperty("nucleus.signaling.scheme", "wss") + "://" + WebRTCParameters.signalingServerUrl + ":" + WebRTCParameters.signalingServerPort + "/";
            String channelUrl = signalingServerUrl + rooms;
            Log.d (TAG, "Connect to room: "+channelUrl);
            // A fixed Cookie header; it is only handed over when the client is constructed, not
            // when an existing client is pointed at a new URI.
            List<BasicNameValuePair> extraHeaders = Arrays.asList( new BasicNameValuePair ("Cookie", "session=abcd") );

            if ( signalingServerClient == null) {
                signalingServerClient = new WebSocketClient (URI.create(channelUrl), this, extraHeaders );
            }
            else {
                signalingServerClient.setUri(URI.create (channelUrl ));
            }
            // The connected flag is not set here; it changes only when onConnect is called back.
            signalingServerClient.connect();
        }
    }

    /**
     * Does nothing unless a connection is wanted; the flag is cleared before any teardown so a
     * reconnect runnable already scheduled sees it false and does not connect again.
     */
    public void disconnectFromRoom(boolean asynch) {
        Log.i (TAG, "Disconnecting From room - checking if need to be connected: "+shouldBeConnectedToSignalingServer);
        if (shouldBeConnectedToSignalingServer) {
            shouldBeConnectedToSignalingServer = false;
            if (asynch) {
                threadPool.execute (new Runnable() {
                    @Override
                    public void run() {
                        disconnectFromRoomInternal();
                    }
                });
            }
            else {
                disconnectFromRoomInternal();
            }
        }
    }

    /**
     * Clears the renderers, broadcasts peerConnectionLeft while still connected
     * (sendSignalingMessage drops messages once disconnected), closes and forgets every peer, then
     * closes the socket.
     */
    private void disconnectFromRoomInternal() {
        Log.i (TAG, "Disconnecting From room");
        rendererLayoutView.clear();
        rendererLayoutView.updateUI();
        sendPeerConnectionLeftToAll();
        synchronized (peerConnections ) {
            for (PeerConnectionClient peer : peerConnections.values()) {
                peer.close();
            }
            peerConnections.clear();
        }
        // The connection flags are reset only when a socket client exists.
        if (signalingServerClient != null) {
            connectedToSignalingServer = false;
            shouldBeConnectedToSignalingServer = false;
            signalingServerClient.disconnect();
        }
    }

    /**
     * The camera switch runs on a pool thread rather than the caller's thread.
     */
    public void switchCamera() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient.switchCamera();
            }
        });
    }

    /**
     * The front and back variants call switchCamera only when the camera is not already facing the
     * requested way, since switchCamera itself just toggles.
     */
    public void switchCameraToFront() {
        if (PeerConnectionClient.isCameraFacingFront()) {
            Log.i(TAG,"Camera switch ignored: already facing front");
        } else {
            switchCamera();
        }
    }

    public void switchCameraToBack() {
        if (!PeerConnectionClient.isCameraFacingFront()) {
            Log.i(TAG, "Camera switch ignored: already facing back");
        } else {
            switchCamera();
        }
    }

    public void doOnPause() {
        Log.i(TAG, "WebRTC on Pause");
        PeerConnectionClient.stopVideoSource();
    }

    public void doOnResume() {
        Log.i(TAG, "WebRTC on Resume");
        PeerConnectionClient.startVideoSource();
    }

    /**
     * Order matters: the room teardown still needs rendererLayoutView and the socket, shutdownNow
     * cancels pending reconnect futures, and clearing instance lets CreateGlobal run again.
     */
    public void dispose() {
        Log.w(TAG, "DISPOSING WEBRTC");
        disconnectFromRoomInternal();
        PeerConnectionClient.disposeFactory();
        if (threadPool != null) {
            threadPool.shutdownNow();
        }
        threadPool = null;
        if (signalingServerClient != null) {
            signalingServerClient.dispose();
            signalingServerClient = null;
        }
        // Setting null events fires no camera callback, and later callbacks that reach events
        // after this point find it null.
        setEventsCallbacks (null);

        rendererLayoutView.dispose();
        rendererLayoutView = null;

        instance = null;
    }

    public void onNetworkDisconnected() {
        Log.w(TAG, "onNetworkDisconnected");
        //TODO handle network disconnection - leave room and show reconnecting
    }

    /**
     * Flags every current peer as coming back from a network drop, then reconnects the signaling
     * socket if a connection is wanted.
     */
    public void onNetworkConnected() {
        Log.i(TAG, "onNetworkConnected");

        // mark all existing peer connections as coming back from a network disconnect
        synchronized (peerConnections) {
            for (PeerConnectionClient peer : peerConnections.values()) {
                peer.SetAfterNetworkDisconnect(true);
            }
        }

        scheduleReconnectSignalingServer (1, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null when no peer with that remote id is known.
     */
    public PeerConnectionClient getPeerConnectionClientByRemotePeerId (String remotePeerId){
        PeerConnectionClient returnPeer = null;
        synchronized (peerConnections) {
            if (peerConnections.containsKey(remotePeerId)) {
                returnPeer = peerConnections.get(remotePeerId);
            }
        }

        return returnPeer;
    }

    /**
     * Delegates to the static recorder in WebRtcAudioRecord; the audio recording state is not
     * tracked here.
     */
    public void startRecordingCapturedAudioToFile (String filename){
        WebRtcAudioRecord.recordToFile (filename);
    }

    public void stopRecordingCapturedAudioToFile () {
        WebRtcAudioRecord.stopRecordingToFile ();
    }

    public boolean getShouldShowLocalPreview () {
        return shouldShowLocalPreview;
    }

    public void setShouldShowLocalPreview (boolean value)  {
        shouldShowLocalPreview = value;
    }

    //############################################################
    // Begin Internal Functions
    //############################################################
    class TryReconnectPeerRunnable implements Runnable {
        private String signalingServerRemotePeerId;
        private String remotePeerId;
        private NucleusRTCClient me;

        public TryReconnectPeerRunnable (String forSignalingServerPeerId, String forRemotePeerId, NucleusRTCClient me) {
            this.signalingServerRemotePeerId = forSignalingServerPeerId;
            this.remotePeerId = forRemotePeerId;
            this.me = me;
        }

        @Override
        public void run () {
            boolean alreadyExists;
            // Only the existence check is done under the lock; the peer may appear right after it.
            synchronized (peerConnections) {
                alreadyExists = peerConnections.containsKey(remotePeerId);
            }
            Log.i (TAG, "TryReconnectPeerRunnable - peer: "+remotePeerId+" already exists: "+alreadyExists);
            if (!alreadyExists) {
                // The joined message goes to "All" with targetPeerId set, and the onMessage joined
                // handling makes every receiver except the target ignore it.
                threadPool.execute(new Runnable(){
                    @Override
                    public void run() {
                        Log.i (TAG, "TryReconnectPeerRunnable - sending Joined for peer: "+remotePeerId+"/"+ signalingServerRemotePeerId);
                        sendPeerConnectionJoinedToAll(remotePeerId);
                    }
                });

                int delay = 2000;
                Log.w(TAG, "Scheduling reconnect for peer: " + remotePeerId+"/"+signalingServerRemotePeerId + " in " + delay + " milliseconds.");
                ScheduledFuture<?>tryReconnectPeerThread = threadPool.schedule (new TryReconnectPeerRunnable(signalingServerRemotePeerId, remotePeerId, me), delay, TimeUnit.MILLISECONDS);
                synchronized (pendingThreadsForPeerReconnect) {
                    // Overwrites the entry with the new future so a later cancel stops the current
                    // round.
                    pendingThreadsForPeerReconnect.put (remotePeerId, tryReconnectPeerThread);
                }
            }
        }
    }

    /**
     * Does nothing unless a connection is wanted. Otherwise it drops the current socket, cancels
     * any reconnect already pending (interrupting it) and schedules a new one, so rapid calls
     * collapse into the last; for example a 5 s retry from onError is replaced by a later 1 ms
     * request.
     */
    private void scheduleReconnectSignalingServer(long delay, TimeUnit unit) {
        Log.d (TAG, "reconnectSignalingServer -  shouldBeConnectedToSignalingServer: "+shouldBeConnectedToSignalingServer);
        if (shouldBeConnectedToSignalingServer) {

            if (signalingServerClient != null) {
                signalingServerClient.disconnect();
                connectedToSignalingServer = false;
            }

            Log.d (TAG, "reconnectSignalingServer -  waiting for "+delay + " "+unit.name());

            synchronized(threadForReconnectMutex) {
                if (pendingThreadForReconnect != null) {
                    pendingThreadForReconnect.cancel(true);
                    pendingThreadForReconnect = null;
                }

                pendingThreadForReconnect = threadPool.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "reconnectSignalingServer -  connecting again to signaling server - connectedToSignalingServer: " + connectedToSignalingServer);
                        // Both flags are rechecked when the task runs, because disconnect or
                        // onConnect may have changed them during the delay.
                        if (!connectedToSignalingServer && shouldBeConnectedToSignalingServer) {
                            connectSignalingServer();
                        }
                    }
                }, delay, unit);
            }
        }
    }

    /**
     * Linear scan over all peers by signaling-server connection id; if several match, the last one
     * iterated wins, and null is returned when none match.
     */
    private PeerConnectionClient getPeerConnectionClientBySignalingServerRemoteId(String signalingServerRemoteId) {
        PeerConnectionClient returnPeerConnectionClient = null;

        Log.d(TAG, "getPeerConnectionClientBySignalingServerRemoteId - synchronized Begin (peerConnections)");

        synchronized (peerConnections) {
            for (PeerConnectionClient peer : peerConnections.values()) {
                if (peer.GetSignalingServerRemotePeerId().equals(signalingServerRemoteId)) {
                    returnPeerConnectionClient = peer;
                }
            }
        }
        Log.d(TAG, "getPeerConnectionClientBySignalingServerRemoteId - synchronized End (peerConnections)");
        return returnPeerConnectionClient;
    }

    //############################################################
    // Signaling Server Messages Functions
    //############################################################

    /*
     * sendSignalingMessage
     * sends a new signaling server message (includes local peerId and version) to the signaling server.
     */
    private void sendSignalingMessage (String to, String type, JSONObject message) {
        try {
            if (connectedToSignalingServer && (signalingServerClient != null)) {
                message.put("to", to);
                message.put("type", type);
                message.put("peerId", PeerConnectionClient.GetLocalPeerId().toString());
                message.put("ver", NucleusRTCClient.WEBRTC_VERSION);

                signalingServerClient.send(message.toString());
            } else {
                Log.e(TAG, "Not Connected to Signaling Server - can't send message: "+ message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * sendPeerConnectionJoined
     * send a peerConnectionJoined signaling server message to signalingServerRemotePeerId with this peer id.
     */
    private void sendPeerConnectionJoined (String signalingServerRemotePeerId, String targetPeerId) {
        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("peerId", PeerConnectionClient.GetLocalPeerId().toString());
            messageJson.put("targetPeerId", targetPeerId);
            messageJson.put("ver", NucleusRTCClient.WEBRTC_VERSION);

            sendSignalingMessage(signalingServerRemotePeerId, "peerConnectionJoined", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without targetPeerId, the receiver defaults the target to its own id and accepts the
     * message; getConnections replies use this form.
     */
    private void sendPeerConnectionJoined (String signalingServerRemotePeerId) {
        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("peerId", PeerConnectionClient.GetLocalPeerId().toString());
            messageJson.put("ver", NucleusRTCClient.WEBRTC_VERSION);

            sendSignalingMessage(signalingServerRemotePeerId, "peerConnectionJoined", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * sendPeerConnectionJoinedToAll
     * send a peerConnectionJoined signaling server message to all with this peer id.
     */
    private void sendPeerConnectionJoinedToAll() {
        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("peerId", PeerConnectionClient.GetLocalPeerId().toString());
            messageJson.put("ver", NucleusRTCClient.WEBRTC_VERSION);

            sendSignalingMessage("All", "peerConnectionJoined", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by TryReconnectPeerRunnable to ask one specific peer, wherever it is connected, to join
     * again.
     */
    private void sendPeerConnectionJoinedToAll(String targetPeerId) {
        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("peerId", PeerConnectionClient.GetLocalPeerId().toString());
            messageJson.put("targetPeerId", targetPeerId);
            messageJson.put("ver", NucleusRTCClient.WEBRTC_VERSION);

            sendSignalingMessage("All", "peerConnectionJoined", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * sendPeerConnectionLeftToAll
     * send a peerConnectionLeft signaling server message to all with this peer id.
     */
    private void sendPeerConnectionLeftToAll() {
        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("peerId", PeerConnectionClient.GetLocalPeerId().toString());

            sendSignalingMessage("All", "peerConnectionLeft", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * sendPeerConnectionLeft
     * send a peerConnectionLeft signaling server message to signalingServerRemotePeerId with this peer id.
     */
    private void sendPeerConnectionLeft (String signalingServerRemotePeerId) {
        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("peerId", PeerConnectionClient.GetLocalPeerId().toString());

            sendSignalingMessage(signalingServerRemotePeerId, "peerConnectionLeft", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * sendPeerConnectionAlreadyClosed
     * send a peerConnectionAlreadyClosed signaling server message to signalingServerRemotePeerId with this peer id.
     */
    private void sendPeerConnectionAlreadyClosed (String signalingServerRemotePeerId) {
        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("peerId", PeerConnectionClient.GetLocalPeerId().toString());

            sendSignalingMessage(signalingServerRemotePeerId, "peerConnectionAlreadyClosed", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * sendSdp
     * send a offer/answer signaling server message to signalingServerRemotePeerId with this peer id and the sdp.
     */
    private Boolean sendSdp (String signalingServerRemotePeerId, SessionDescription sdp) {
        Boolean didSend = false;

        if (connectedToSignalingServer && (signalingServerClient != null)) {
            try {
                JSONObject sdpJson = new JSONObject();
                sdpJson.put("type", sdp.type.canonicalForm());
                sdpJson.put("sdp", sdp.description);

                JSONObject data = new JSONObject();
                data.put("sdp", sdpJson);

                sendSignalingMessage(signalingServerRemotePeerId, (sdp.type == SessionDescription.Type.OFFER) ? "offer" : "answer", data);
                didSend = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "sending Sdp of type: " + sdp.type.name() + ", did send: " + didSend);

        return didSend;
    }

    /*
     * sendLocalIceCandidate
     * send a local candidate signaling server message to signalingServerRemotePeerId with it details
     */
    private void sendLocalIceCandidate (IceCandidate candidate, String signalingServerRemotePeerId) {
        try {
            Log.i(TAG, "sendLocalIceCandidate");
            JSONObject candidateJson = new JSONObject();
            candidateJson.put("type", "candidate");
            candidateJson.put("label", candidate.sdpMLineIndex);
            candidateJson.put("id", candidate.sdpMid);
            candidateJson.put("candidate", candidate.sdp);

            JSONObject message = new JSONObject();
            message.put("candidate", candidateJson);

            sendSignalingMessage(signalingServerRemotePeerId, "candidate", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * sendLocalIceCandidatesRemoved
     * send a candidates Removed signaling server message to signalingServerRemotePeerId with it details
     */
    private void sendLocalIceCandidatesRemoved(IceCandidate[] candidates, String signalingServerRemotePeerId) {
        try {
            Log.i(TAG, "sendLocalIceCandidatesRemoved");
            JSONObject message = new JSONObject();
            JSONArray jsonCandidatesArray = new JSONArray();
            for ( IceCandidate candidate : candidates) {
                JSONObject candidateJson = new JSONObject();
                candidateJson.put("label", candidate.sdpMLineIndex);
                candidateJson.put("id", candidate.sdpMid);
                candidateJson.put("candidate", candidate.sdp);
                jsonCandidatesArray.put(candidateJson);
            }
            message.put("candidates", jsonCandidatesArray);
            sendSignalingMessage(signalingServerRemotePeerId, "candidatesRemoved", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //############################################################
    // Signaling Server Messages helper Functions
    //############################################################
    /*
     * createAndAddPeerConnection
     * create a new PeerConnectionClient (with it remote and signaling server id's)
     */
    private PeerConnectionClient createAndAddPeerConnection(String remotePeerId, String signalingServerRemotePeerId) {
        PeerConnectionClient newPeerConnection = new PeerConnectionClient (this, remotePeerId, signalingServerRemotePeerId);
        synchronized (peerConnections) {
            peerConnections.put (remotePeerId, newPeerConnection);
        }
        return newPeerConnection;
    }

    /**
     * The removal happens under the lock and close is called after the lock is released; an
     * unknown id is a no-op.
     */
    private void closeAndRemovePeerConnection (String remotePeerId) {
        Log.i (TAG, "NucleusRTCClient - closeAndRemovePeerConnection: "+remotePeerId);
        PeerConnectionClient peerConnection = null;
        synchronized (peerConnections) {
            if (peerConnections.containsKey(remotePeerId)) {
                peerConnection = peerConnections.get(remotePeerId);
                peerConnections.remove(remotePeerId);
            }
        }
        if (peerConnection != null) {
            peerConnection.close();
        }
    }

    /*
     * processRemoteDescription
     * Applies a remote offer/answer to the matching peer connection.
     * A new peer connection is created for an offer from an unknown peer; an answer for an unknown peer
     * is answered with a peerConnectionAlreadyClosed message.
     */
    private void processRemoteDescription (String remotePeerId, String signalingServerRemotePeerId, SessionDescription sdp, String descriptionType) {
        PeerConnectionClient peerConnection = null;
        Boolean peerExists = false;
        synchronized (peerConnections) {
            peerExists = peerConnections.containsKey(remotePeerId);
        }
        if (!peerExists && (sdp.type== SessionDescription.Type.OFFER))
        {
            Log.i (TAG, "processRemoteDescription - new peer");
            peerConnection = createAndAddPeerConnection(remotePeerId, signalingServerRemotePeerId);
        }
        else if (peerExists){
            Log.i (TAG, "processRemoteDescription - existing peer");
            synchronized (peerConnections) {
                peerConnection = peerConnections.get(remotePeerId);
            }
            // The remote side may have reconnected to the signaling server under a new connection
            // id, so replies are redirected there.
            peerConnection.SetSignalingServerRemotePeerId (signalingServerRemotePeerId);
        }

        if (peerConnection != null) {
            peerConnection.setRemoteSessionDescription (sdp);
        }
        else
        {
            Log.w (TAG, "processRemoteDescription - Received Answer for a non exisitng peer that probably already closed");
            sendPeerConnectionAlreadyClosed (signalingServerRemotePeerId);
        }
    }

    /*
     * processPeerConnectionJoined
     * this function handles peer connection joined message. this means to handle the new peer according to the given details -
     * handle according to if we already have peer connection with that remote peer, if it's connected, etc..
     */
    private synchronized void processPeerConnectionJoined (String remotePeerId, String signalingServerRemotePeerId, String remoteVersion) {
        Log.i(TAG, String.format("processPeerConnectionJoined - signalingServerRemotePeerId: %s - remotePeerId: %s", signalingServerRemotePeerId, remotePeerId));

        PeerConnectionClient peerConnection = getPeerConnectionClientByRemotePeerId(remotePeerId);
        if (peerConnection != null) {
            if (peerConnection.GetIsIceConnected() || peerConnection.isAlreadyPerformingJoin()) {
                peerConnection.SetSignalingServerRemotePeerId (signalingServerRemotePeerId);
            }
            else {
                if (peerConnection.canContinueJoin()) {
                    peerConnection.continueJoin();
                }
                else {
                    closeAndRemovePeerConnection(remotePeerId);
                    peerConnection = createAndAddPeerConnection(remotePeerId, signalingServerRemotePeerId);
                    peerConnection.performNegotiation(true);
                }
            }
        }
        else {
            peerConnection = createAndAddPeerConnection(remotePeerId, signalingServerRemotePeerId);
            peerConnection.performNegotiation(true);
        }

        // Runs for every branch above, since each leaves a non-null peer.
        peerConnection.SetRemoteWebRTCEngineVersion(remoteVersion);
    }

    /**
     * Collects the peers currently rendering video under the lock and then updates the renderer
     * outside it; with no rendering peers the whole view, including the local preview, is cleared.
     */
    private void updateVideoView() {

        Log.i(TAG, "updateVideoView");
        List<PeerConnectionClient> layoutPeers = new ArrayList<PeerConnectionClient>();
        List<String> layoutPeerIds = new ArrayList<String>();
        synchronized (peerConnections) {
            for (PeerConnectionClient peer : peerConnections.values()) {
                Log.i(TAG, "updateVideoView - checking peer "+peer.GetRemotePeerId()+", IsRenderingVideo: "+peer.IsRenderingVideo());
                if (peer.IsRenderingVideo()) {
                    layoutPeers.add(peer);
                    layoutPeerIds.add(peer.GetRemotePeerId());
                }
            }
        }

        if (layoutPeers.size() > 0) {
            //clear all unneeded renderers
            rendererLayoutView.removeRemoteVideosNotInList(layoutPeerIds);

            //translate peers to VideoTracks
            int layoutIndex = 1;
            for (PeerConnectionClient peer : layoutPeers) {
                VideoTrack track = peer.GetVideoTrack();
                rendererLayoutView.addRemoteVideo(peer.GetRemotePeerId(), track, RendererRect.getRect(layoutPeers.size(), layoutIndex++));
            }

            Log.i(TAG, "updateVideoView - shouldShowLocalPreview: " + shouldShowLocalPreview);
            if (shouldShowLocalPreview) {
                // The preview rectangle depends only on how many remote peers are shown.
                rendererLayoutView.addLocalVideo(PeerConnectionClient.GetLocalVideoTrack(), RendererRect.getPreviewRect(layoutPeers.size()));
            } else {
                rendererLayoutView.removeLocalVideo();
            }
        }
        else {
            rendererLayoutView.clear();
        }
    }

    /**
     * Tells the peer it has left, drops the local connection and cancels any pending reconnect for
     * it. Only when this side was not the initiator is a new TryReconnectPeerRunnable scheduled
     * for 2000 ms later, so that side sends joined messages and the other side creates the peer
     * and negotiates.
     */
    private void hardRestartPeerConnection(String remotePeerId, String signalingServerRemotePeerId, boolean wasInitiator) {
        Log.w(TAG, "hardRestartPeerConnection - Peer " + signalingServerRemotePeerId + "/" + remotePeerId);

        sendPeerConnectionLeft(signalingServerRemotePeerId);

        closeAndRemovePeerConnection (remotePeerId);

        synchronized (pendingThreadsForPeerReconnect) {
            if (pendingThreadsForPeerReconnect.containsKey(remotePeerId)) {
                Log.w(TAG, "Reconnect Thread for Peer: " + remotePeerId + "Already exists. Canceling...");
                pendingThreadsForPeerReconnect.get(remotePeerId).cancel(true);
                pendingThreadsForPeerReconnect.remove(remotePeerId);
            }

            if (!wasInitiator) {
                int delay = 2000;
                Log.w(TAG, "Scheduling reconnect for peer: " + remotePeerId + "/" + signalingServerRemotePeerId + " in " + delay + " milliseconds.");
                ScheduledFuture<?>tryReconnectPeerThread = threadPool.schedule (
                        new TryReconnectPeerRunnable(signalingServerRemotePeerId, remotePeerId, instance),
                        delay,
                        TimeUnit.MILLISECONDS);

                pendingThreadsForPeerReconnect.put(remotePeerId, tryReconnectPeerThread);
            }
        }
    }

    //############################################################
    // WebSocketClient.Listener implementation
    //############################################################
    /**
     * Callback fired once the connection is made.
     */
    @Override
    public void onConnect () {
        Log.i (TAG, "WebSocketClient - onConnect");
        if(!connectedToSignalingServer || firstConnection) {
            // report the connection once, for the first connection or after being disconnected
            firstConnection = false;
            connectedToSignalingServer = true;
            events.onSignalingServerConnectionStateChanged(true);
        }

        events.onUserMessage("Connected to rooms " + rooms, false);
    }

    /**
     * Callback fired once when the server sends us a message.
     *
     * @param message string containing message data.
     */
     @Override
    public void onMessage(String message) {
        Log.i(TAG, String.format("onMessage - Got string message! %s", message));

        try {
            JSONObject jsonObject = new JSONObject(message);

            String type = jsonObject.getString("type");
            String signalingServerRemotePeerId = "";
            PeerConnectionClient peerConnection = null;
            // The version assumed when a message has no "ver"; it compares below
            // COMPATIBLE_FROM_ENGINE_VERSION, so such peers are reported as incompatible.
            String remoteVersion = "1.0.000";

            /** Begin Ping **/
            if (type.equals("ping")) {
                Log.d (TAG, "onMessage - ping from signaling server");
                // A server ping is recorded on the socket client as a pong.
                signalingServerClient.setPongReceived();
            }

            /** Begin GetConnections **/
            else if (type.equals("getConnections")) {
                JSONArray connectionIds = jsonObject.getJSONArray("connectionIds");
                Log.i(TAG, "onMessage - getConnections - number of connections " + connectionIds.length());

                for (int connectionIndex = 0; connectionIndex < connectionIds.length(); connectionIndex++) {

                    signalingServerRemotePeerId = connectionIds.get(connectionIndex).toString();

                    PeerConnectionClient knownPeer = getPeerConnectionClientBySignalingServerRemoteId(signalingServerRemotePeerId);
                    Log.d (TAG, "onMessage - getConnections - peer with id "+signalingServerRemotePeerId+" found as "+knownPeer);
                    if ((knownPeer == null) || (knownPeer != null && !knownPeer.GetIsIceConnected())) {
                        sendPeerConnectionJoined (signalingServerRemotePeerId);
                    }
                }
            }

            /** Begin PeerConnectionJoined **/
            else if (type.equals("peerConnectionJoined")) {
                signalingServerRemotePeerId = jsonObject.getString("from");
                String remotePeerId = jsonObject.getString("peerId");
                String targetPeerId = PeerConnectionClient.GetLocalPeerId();
                try {
                    targetPeerId = jsonObject.getString ("targetPeerId");
                } catch (JSONException e) {
                    Log.w (TAG, "No Target Peer Id on joined message");
                }

                if (!remotePeerId.equals(PeerConnectionClient.GetLocalPeerId()) && targetPeerId.equals(PeerConnectionClient.GetLocalPeerId())) {
                    if (jsonObject.has("ver")) {
                        remoteVersion = jsonObject.getString("ver");
                    }
                    Log.d(TAG, "onMessage - peerConnectionJoind - remoteVersion: " + remoteVersion + " ,compatible version: " + NucleusRTCClient.COMPATIBLE_FROM_ENGINE_VERSION);
                    // The comparison is lexicographic, character by character.
                    if (remoteVersion.compareTo(NucleusRTCClient.COMPATIBLE_FROM_ENGINE_VERSION) < 0) {
                        Log.e(TAG, "PEERS VERSIONS NOT COMPATIBLE.");
                        events.onNotCompatibleRemotePeer(remotePeerId, remoteVersion);
                    } else {

                        final String rPeerId = remotePeerId;
                        final String ssPeerId = signalingServerRemotePeerId;
                        final String rVersion = remoteVersion;
                        // Processing moves to the pool, where processPeerConnectionJoined's lock
                        // serializes concurrent joins.
                        threadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                processPeerConnectionJoined(rPeerId, ssPeerId, rVersion);
                            }
                        });
                    }
                }
            }
            /** Begin PeerConnectionLeft **/
            else if (type.equals("peerConnectionLeft")) {
                String remotePeerId = jsonObject.getString("peerId");

                Log.d (TAG, "onMessage - peerConnectionLeft: "+remotePeerId);

                Boolean wasInitiator = true;
                peerConnection = getPeerConnectionClientByRemotePeerId(remotePeerId);
                if (peerConnection != null) {
                    wasInitiator = peerConnection.GetIsInitiator();
                }
                closeAndRemovePeerConnection (remotePeerId);

                Log.d (TAG, "onMessage - peerConnectionLeft - wasInitiator"+wasInitiator);
                if (!wasInitiator) {
                    synchronized (pendingThreadsForPeerReconnect) {
                        if (!pendingThreadsForPeerReconnect.containsKey(remotePeerId)) {
                            int delay = 2000;
                            Log.w(TAG, "Scheduling reconnect for peer: " + remotePeerId + "/" + signalingServerRemotePeerId + " in " + delay + " milliseconds.");
                            ScheduledFuture<?>tryReconnectPeerThread = threadPool.schedule (
                                    new TryReconnectPeerRunnable(signalingServerRemotePeerId, remotePeerId, instance),
                                    delay,
                                    TimeUnit.MILLISECONDS);

                            pendingThreadsForPeerReconnect.put(remotePeerId, tryReconnectPeerThread);
                        }
                    }
                }
            }
            /** Begin  offer/answer **/
            else if (type.equals("offer") || type.equals("answer")) {
                signalingServerRemotePeerId = jsonObject.getString("from");
                String remotePeerId = jsonObject.getString("peerId");
                if(jsonObject.has("ver")) {
                    remoteVersion = jsonObject.getString("ver");
                }
                Log.d (TAG, "onMessage - received offer/answer - remoteVersion: " + remoteVersion + " ,compatible version: " + NucleusRTCClient.COMPATIBLE_FROM_ENGINE_VERSION);
                if (remoteVersion.compareTo(NucleusRTCClient.COMPATIBLE_FROM_ENGINE_VERSION) < 0) {
                    Log.e(TAG, "PEERS VERSIONS NOT COMPATIBLE.");
                    events.onNotCompatibleRemotePeer(remotePeerId, remoteVersion);
                }
                else {
                    Log.i(TAG, String.format("onMessage - received offer/answer from - signalingServerRemotePeerId: %s - remotePeerId: %s", signalingServerRemotePeerId, remotePeerId));

                    synchronized (pendingThreadsForPeerReconnect) {
                        if (pendingThreadsForPeerReconnect.containsKey(remotePeerId)) {
                            ScheduledFuture<?> peerReconnectThread = pendingThreadsForPeerReconnect.get(remotePeerId);
                            peerReconnectThread.cancel(true);
                            pendingThreadsForPeerReconnect.remove(remotePeerId);
                        }
                    }

                    JSONObject sdpJson = jsonObject.getJSONObject("sdp");
                    String sdpDesc = sdpJson.getString("sdp");
                    SessionDescription remoteSdp = new SessionDescription (
                            SessionDescription.Type.fromCanonicalForm(sdpJson.getString("type")),
                            sdpDesc
                    );
                    Log.i (TAG, "Calling processRemoteDescription");
                    processRemoteDescription(remotePeerId, signalingServerRemotePeerId, remoteSdp, type);
                }
            }

            /** Begin ICE Candidate Message **/
            else if (type.equals("candidate")) {
                String remotePeerId = jsonObject.getString("peerId");

                synchronized (peerConnections) {
                    if (peerConnections.containsKey(remotePeerId)) {
                        peerConnection = peerConnections.get(remotePeerId);
                    }
                }
                if (peerConnection != null) {
                    JSONObject candidateJson = jsonObject.getJSONObject("candidate");
                    IceCandidate candidate = new IceCandidate(
                            candidateJson.getString("id"),
                            candidateJson.getInt("label"),
                            candidateJson.getString("candidate"));
                    peerConnection.addRemoteIceCandidate(candidate);
                }
            }

            /** Begin CandidatesRemoved Message **/
            else if (type.equals("candidatesRemoved")) {
                String remotePeerId = jsonObject.getString("peerId");

                synchronized (peerConnections) {
                    if (peerConnections.containsKey(remotePeerId)) {
                        peerConnection = peerConnections.get(remotePeerId);
                    }
                }
                if (peerConnection != null) {
                    JSONArray jsonCandidates = jsonObject.getJSONArray("candidates");
                    IceCandidate[] candidates = new IceCandidate[jsonCandidates.length()];

                    for (int candidateIndex = 0; candidateIndex < jsonCandidates.length(); candidateIndex++) {
                        JSONObject jsonCandidate = jsonCandidates.getJSONObject(candidateIndex);
                        candidates[candidateIndex] = new IceCandidate(
                                jsonCandidate.getString("id"),
                                jsonCandidate.getInt("label"),
                                jsonCandidate.getString("candidate"));
                    }
                    peerConnection.removeRemoteIceCandidates(candidates);
                }
            }

            /** Begin PeerConnectionAlreadyClosed **/
            else if (type.equals("peerConnectionAlreadyClosed")) {
                String remotePeerId = jsonObject.getString("peerId");
                peerConnection = getPeerConnectionClientByRemotePeerId(remotePeerId);
                if (peerConnection != null) {
                    peerConnection.SetIsInitiator(true);
                    onPeerConnectionNeedsHardReset (peerConnection);
                }
            }

            /** Begin PeerConnectionPlayMedia Message **/
            else if (type.equals("peerConnectionPlayMedia")) {
                String remotePeerId = jsonObject.getString("peerId");

                peerConnection = getPeerConnectionClientByRemotePeerId(remotePeerId);
                if (peerConnection != null) {
                    peerConnection.playMedia (jsonObject);
                }
            }

            /** Begin User Data Message **/
            else if (type.equals("userData")) {
                String remotePeerId = jsonObject.getString("peerId");

                peerConnection = getPeerConnectionClientByRemotePeerId(remotePeerId);
                if (peerConnection != null) {
                    peerConnection.receiveUserDataFromPeer (jsonObject.getString("userData"));
                }
                else {
                    Log.w (TAG, "onMessage - got user data message for but peer does not exists yet - "+jsonObject.toString());
                }
            }

            /** Begin Unhandled Message **/
            else {
                Log.w (TAG, String.format("onMessage - unhandled message type: %s", type));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback fired once when the server sends us a message.
     *
     * @param data a byte array containing message data.
     */
    @Override
    public void onMessage(byte[] data) {
        Log.i(TAG, String.format("Got binary message! %s", Arrays.toString(data)));
    }

    /**
     * Counts disconnects that come less than 6000 ms after the previous one and resets the count
     * otherwise; the warning fires from the third such quick disconnect on. For example, three
     * disconnects each 2 s after the last give counts 1, 2 and 3, and only the third returns true.
     * Both onDisconnect and onError update the count.
     */
    private boolean needToWarnUserAboutSignalingServerConnectivity () {
        long timeDiffFromLastDisconnect = (System.nanoTime() - lastDisconnectedOn)/1000000;
        Log.d (TAG, "Signaling server disconencted - milliseconds from last disconnect: "+timeDiffFromLastDisconnect);
        timesDisconnectedRecently = (timeDiffFromLastDisconnect < 6000) ? timesDisconnectedRecently + 1 : 0;

        lastDisconnectedOn = System.nanoTime();
        Log.d (TAG, "Signaling server disconencted - connect tries recently: "+timesDisconnectedRecently);
        return timesDisconnectedRecently >= 3;
    }
    /**
     * Callback fired once when the connection is closed.
     */
    @Override
    public void onDisconnect (int code, String reason) {
        Log.w (TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));

        //TODO - HANDLE DISCONNECTS
        if (connectedToSignalingServer) {
            if (needToWarnUserAboutSignalingServerConnectivity()) {
                events.onSignalingServerConnectionStateChanged(false);
            }
        }

        connectedToSignalingServer = false;
    }

    /**
     * Callback fired once an error occurs normally this is also
     * fired due to disconnections.
     *
     * @param error
     */
    @Override
    public synchronized void onError(Exception error) {
        Log.e(TAG, String.format("WebSocketClient - onError: %s", error.getMessage()));

        firstConnection = false; //this is an error that's probably not the first connection

        //TODO - HANDLE ERROR from websocket

        connectedToSignalingServer = false;

        if (needToWarnUserAboutSignalingServerConnectivity() && (events != null)) {
            events.onSignalingServerConnectionStateChanged(false);
        }

        // Nulling the client makes connectSignalingServer construct a new WebSocketClient instead
        // of reusing the failed one.
        if (((error instanceof HybiParser.ProtocolError) || (error instanceof NucleusSignalingPongException)) && (signalingServerClient != null)) {
            signalingServerClient.dispose();
            signalingServerClient = null;
        }

        scheduleReconnectSignalingServer (5, TimeUnit.SECONDS); //TODO - this might create a loop on some errors between connects and still need to check that error is socket error or any error
    }

    //############################################################
    // PeerConnectionClient.PeerConnectionClientEvents implementation
    //############################################################
    @Override
    public Boolean onOfferIsReady(SessionDescription sdp, PeerConnectionClient peerConnectionClient) {
        // The send result is returned so the peer client knows whether its offer left.
        Log.i(TAG, "NucluesRTCClient - On Offer Is Ready");
       return sendSdp(peerConnectionClient.GetSignalingServerRemotePeerId(), sdp);
    }

    @Override
    public Boolean onAnswerIsReady(SessionDescription sdp, PeerConnectionClient peerConnectionClient) {
        Log.i(TAG, "NucluesRTCClient - On Answer Is Ready");
        return sendSdp(peerConnectionClient.GetSignalingServerRemotePeerId(), sdp);
    }

    /**
     * Callback fired once local Ice candidate is generated.
     *
     * @param candidate
     * @param peer
     */
    @Override
    public void onIceCandidate(IceCandidate candidate, PeerConnectionClient peer) {
        // Candidates go to the peer's current signaling connection id, which
        // processRemoteDescription and processPeerConnectionJoined keep up to date.
        sendLocalIceCandidate(candidate, peer.GetSignalingServerRemotePeerId());
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates, PeerConnectionClient peer) {
        sendLocalIceCandidatesRemoved(candidates, peer.GetSignalingServerRemotePeerId());
    }

    @Override
    public void onIceConnected(PeerConnectionClient peer) {
        events.onPeerConnected(peer);
    }

    @Override
    public void onIceDisconnected(PeerConnectionClient peer) {
        events.onPeerDisconnected(peer);
    }

    /**
     * The id, signaling id and initiator flag are read now, before the restart closes the peer,
     * and the restart itself runs on the pool.
     */
    @Override
    public void onIceFailed(PeerConnectionClient peer) {
        final String remotePeerId = peer.GetRemotePeerId();
        final String signalingServerRemotePeerId = peer.GetSignalingServerRemotePeerId();
        final boolean isInitiator = peer.GetIsInitiator();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Log.w (TAG, "Peer "+remotePeerId+" Connection failed. Hard Restarting Peer.");
                hardRestartPeerConnection (remotePeerId, signalingServerRemotePeerId, isInitiator);
            }
        });
    }

    @Override
    public void onPeerConnectionClosed(String peerId, Boolean currentlyRendering) {
        Log.i (TAG, "onPeerConnectionClosed");
        events.onPeerClosed (peerId);
        if (shouldBeConnectedToSignalingServer && currentlyRendering) {
            updateVideoView();
        }
    }

    @Override
    public void onPeerConnectionError(String description, PeerConnectionClient peer) {
        events.onUserMessage (description, false);
    }

    @Override
    public void onPeerConnectionMessage(String message, PeerConnectionClient peerConnectionClient) {
        events.onUserMessage (message, false);
    }

    private void onAudioManagerChangedState() {
    }

    @Override
    public void onPeerConnectionNeedsHardReset(PeerConnectionClient peerConnection) {
        Log.i (TAG, "onPeerConnectionNeedsHardReset");
        final String remotePeerId = peerConnection.GetRemotePeerId();
        final String signalingServerRemotePeerId = peerConnection.GetSignalingServerRemotePeerId();
        final boolean isInitiator = peerConnection.GetIsInitiator();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                hardRestartPeerConnection (remotePeerId, signalingServerRemotePeerId, isInitiator);
            }
        });
    }

    @Override
    public void onPeerConnectionSendMessage(String to, String type, JSONObject data) {
        Log.i (TAG, "onPeerConnectionSendMessage - to: "+to + ", type: " + type + ", data: " + data.toString());
        sendSignalingMessage(to, type, data);
    }

    @Override
    public void onRenderingLayoutNeedsToChange() {
        updateVideoView();
    }

    //############################################################
    // NucleusCapturerObserver.NucleusEncoderObserver implementation
    //############################################################
    @Override
    public void onEncoderStats(final int potentialEncodeFps, final int capturedFps, final int framesDropped, final int kbps, final int availableKbps, final int width, final int height, final int qp) {
        threadPool.execute (new Runnable() {
            @Override
            public void run() {
                events.onEncoderStats(potentialEncodeFps, capturedFps, framesDropped, kbps, availableKbps, width, height, qp);
            }
        });
    }

}
