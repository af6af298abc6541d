/*
 * Runs a device's real-time session: it starts and stops the WebRTC client, keeps a registry of
 * remote peers keyed by peer id, and handles calls as a state machine. Call events from local
 * actions and from peers enter through handleCall. handleCall picks a handler by the call's state
 * and runs it on one call-handler looper thread, so the call-tracking fields change on that
 * thread. One field holds the call being set up and one holds the ongoing call; calls that arrive
 * while another is being set up wait in a FIFO queue that is drained once setup ends.
 * startCommunication must run first, because it starts the call-handler thread; dispose tears
 * everything down and clears the global instance.
 */
package com.calnorio.communication;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.calnorio.communication.interfaces.FamilyDataEventsListener;
import com.calnorio.communication.interfaces.NucleusCallEventsListener;
import com.calnorio.communication.interfaces.NucleusCallStatsListener;
import com.calnorio.webrtc.NucleusRTCClient;
import com.calnorio.webrtc.PeerConnectionClient;
import com.calnorio.webrtc.Util.LooperExecutor;
import com.calnorio.webrtc.WebRTCParameters;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives connection, signaling, audio and encoder callbacks from the RTC client and connectivity
 * callbacks from the network receiver, and turns them into peer updates, call-state handling and
 * listener notifications.
 */
public class NucleusCommunication implements NucleusRTCClient.RTCClientEvents, NetworkChangeReceiver.NetworkEvents {
    private static final String TAG = "NucleusCommunication";

    /**
     * Lazily created shared instance returned by GetGlobal; dispose sets it back to null only when
     * a client had been created.
     */
    private static NucleusCommunication instance = null;

    public static final String COMMUNICATION_VERSION = "1.1.058";
    public static final int WEBRTC_MIN_VIDEO_BITRATE = 30;
    public static final int WEBRTC_MAX_VIDEO_BITRATE = 2000;
    public static final int WEBRTC_AUTO_BITRATE = -1;
    /**
     * Both looper executors are static and are created on demand by their start methods. The stop
     * methods set them to null, so the next start builds a fresh thread instead of reusing a
     * stopped one.
     */
    private static LooperExecutor networkChangeReceiverExecutor = null;
    private static LooperExecutor callHandlerExecutor = null;

    private Context context = null;
    private boolean isStarted = false;

    /**
     * Rooms the client connects to: the family room id comes first, followed by any remote
     * connections. startCommunication appends to it, restartCommunication rebuilds it, and
     * stopCommunication empties it.
     */
    private ArrayList<String> rooms = new ArrayList<>(10);

    private NucleusRTCClient webrtc = null;

    private NetworkChangeReceiver networkChangeReceiver = null;
    /**
     * Remote peers by peer id; readers and writers here lock the map itself, and getPeers hands
     * out a copy.
     */
    private HashMap<String, NucleusPeer> peers = new HashMap<>();
    /**
     * Runs the 100 ms delayed tasks: re-dispatching the next queued call and sending end-of-call
     * state to peers. It is also exposed through GetThreadPool.
     */
    private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(4);
    /**
     * Calls that arrived while a different call was being set up, kept in arrival order; each
     * access locks the deque, and handleNextCallInQueue takes them out one at a time.
     */
    private ArrayDeque<NucleusCall> preEstablishedCallsQueue = new ArrayDeque<>(20);
    /**
     * The call being set up (initiated or received but not yet established). It is cleared when
     * that call is cancelled, times out, is rejected, fails or becomes established, and each
     * clearing is followed by a look at the queue.
     */
    private NucleusCall currentlyPreEstablishedHandledCall = null;
    /**
     * Cleared whenever a call becomes established; onInvite only returns the ongoing call to
     * Established after a cancelled invitation while this is null.
     */
    private NucleusCall currentInvitationClone = null;
    /**
     * The established call; getActiveCall prefers it over the call being set up, and it is cleared
     * by cancelOngoinCall and endOngoinCall.
     */
    private NucleusCall ongoinCall = null;

    private ArrayList<NucleusCommunicationEventsListener> nucleusCommunicationEventsListeners = new ArrayList<>();
    private ArrayList<FamilyDataEventsListener> familyDataEventsListeners = new ArrayList<>();
    private ArrayList<NucleusCallEventsListener> nucleusCallEventsListeners = new ArrayList<>();
    /**
     * Single stats receiver, replaced by each setNucleusCallStatsListener call; while it is null,
     * encoder stats are dropped.
     */
    private NucleusCallStatsListener callStatsListener = null;

    /**
     * Mode flags reported to peers; privacy mode starts on, the others start off. Each setter
     * pushes the new values to connected peers straight away.
     */
    private Boolean isOnPrivacyMode = true;
    private Boolean isOnDoNotDisturbMode = false;
    private Boolean isOnMonitorMode = false;
    private Boolean activityDetected = false;

    /**
     * One handler per call state, filled by the constructor. A state with no entry, such as
     * Interrupting, is logged and dropped by handleCall.
     */
    private HashMap<NucleusCall.CallState, CallStateHandler> CallStateHandlerMap = new HashMap<>();

    /**
     * Returns the shared instance and creates it on first use. After dispose has cleared it, the
     * next call builds a new instance with empty peer, listener and queue state.
     */
    public static NucleusCommunication GetGlobal()
    {
        if (instance == null)
        {
            instance = new NucleusCommunication();
        }

        return instance;
    }

    /**
     * Public, so an instance can also be built directly; such an instance is separate from the one
     * GetGlobal returns and keeps its own peers and listeners.
     */
    public NucleusCommunication()
    {
        initCallStateHandlerMap();
    }

    /**
     * A single dispatch target per call state; the boolean tells whether the change came from this
     * device or from a peer's call message.
     */
    private interface CallStateHandler {
        void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent);
    };

    /**
     * Each registered handler forwards to the matching private on... method. TimedOut gets its own
     * entry, but onTimedOut passes straight to the cancellation logic, so a timeout and a cancel
     * are handled the same way.
     */
    private void initCallStateHandlerMap() {
        CallStateHandlerMap.put(NucleusCall.CallState.Initiated, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onInitiated(nucleusCall,triggeredByLocalEvent);
            }
        });
        CallStateHandlerMap.put(NucleusCall.CallState.Received, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onReceived(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.Cancelled, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onCancelled(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.TimedOut, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onTimedOut(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.Rejected, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onRejected(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.Established, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onEstablished(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.Invite, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onInvite(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.Ended, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onEnded(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.PeerQuited, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onPeerQuited(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.PeerDisconnected, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onPeerDisconnected(nucleusCall,triggeredByLocalEvent);
            }
        });

        CallStateHandlerMap.put(NucleusCall.CallState.Failed, new CallStateHandler() {
            @Override
            public void handle(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
                onFailed(nucleusCall,triggeredByLocalEvent);
            }
        });
    }

    public enum VideoRenderScaleType
    {
        MaintainAspectRatio,
        FillAndCrop,
        Balanced
    }



    /**
     * Listeners are compared with contains, that is with equals, so adding the same listener twice
     * only logs an error. The list lock is the same one held while events are delivered.
     */
    public void addNucleusCommunicationEventsListener(NucleusCommunicationEventsListener nucleusCommunicationEventsListener) {
        Log.d(TAG, "Adding Event Handler: " + nucleusCommunicationEventsListener);
        synchronized (nucleusCommunicationEventsListeners) {
            if (!nucleusCommunicationEventsListeners.contains(nucleusCommunicationEventsListener)) {
                nucleusCommunicationEventsListeners.add(nucleusCommunicationEventsListener);
            } else {
                Log.e(TAG, "This Events Handler already added.");
            }
        }
    }

    /**
     * Removing a listener that was never added only logs; nothing is thrown.
     */
    public void removeNucleusCommunicationEventsListener(NucleusCommunicationEventsListener nucleusCommunicationEventsListener) {
        synchronized (nucleusCommunicationEventsListeners) {
            if (nucleusCommunicationEventsListeners.contains(nucleusCommunicationEventsListener))
                nucleusCommunicationEventsListeners.remove(nucleusCommunicationEventsListener);
            else
                Log.e(TAG, "Cannot remove Events Handler that was never added.");
        }
    }


    /**
     * Same duplicate check as the other listener lists, guarded by the family-data list's own
     * lock.
     */
    public void addFamilyDataEventsListener(FamilyDataEventsListener familyDataEventsListener) {
        Log.d(TAG, "Adding Event Handler: " + familyDataEventsListener);
        synchronized (familyDataEventsListeners) {
            if (!familyDataEventsListeners.contains(familyDataEventsListener))
                familyDataEventsListeners.add(familyDataEventsListener);
            else
                Log.e(TAG, "This FamilyDataEventsListener already added.");
        }
    }

    public void removeFamilyDataEventsListener(FamilyDataEventsListener familyDataEventsListener) {
        synchronized (familyDataEventsListeners) {
            if (familyDataEventsListeners.contains(familyDataEventsListener))
                familyDataEventsListeners.remove(familyDataEventsListener);
            else
                Log.e(TAG, "Cannot remove FamilyDataEventsListener that was never added.");
        }
    }


    /**
     * Call listeners receive onCall from notifyCall on the call-handler thread, and the
     * offline-peer callbacks on whichever thread calls those methods.
     */
    public void addNucleusCallEventsListener(NucleusCallEventsListener nucleusCallEventsListener) {
        Log.d(TAG, "Adding eventsListener: "+nucleusCallEventsListener);
        synchronized (nucleusCallEventsListeners) {
            if (!nucleusCallEventsListeners.contains(nucleusCallEventsListener))
                nucleusCallEventsListeners.add(nucleusCallEventsListener);
            else
                Log.e(TAG, "This NucleusCallEventsListener already added.");
        }
    }

    public void removeNucleusCallEventsListener(NucleusCallEventsListener nucleusCallEventsListener) {
        synchronized (nucleusCallEventsListeners) {
            if (nucleusCallEventsListeners.contains(nucleusCallEventsListener))
                nucleusCallEventsListeners.remove(nucleusCallEventsListener);
            else
                Log.e(TAG, "Cannot remove NucleusCallEventsListener that was never added.");
        }
    }

    /**
     * Replaces any earlier stats listener; passing null stops onEncoderStats forwarding.
     */
    public void setNucleusCallStatsListener(NucleusCallStatsListener statsListener)
    {
        callStatsListener = statsListener;
    }

    public String getVersion()
    {
        return COMMUNICATION_VERSION;
    }

    public String getWebRTCVersion()
    {
        return NucleusRTCClient.WEBRTC_VERSION;
    }

    /**
     * True from a successful startCommunication until dispose, or whatever setStarted last stored;
     * stopCommunication leaves it true.
     */
    public Boolean getDidStart()
    {
        return isStarted;
    }

    public Boolean getIsOnPrivacyMode()
    {
        return isOnPrivacyMode;
    }

    public Boolean getIsOnMonitorMode()
    {
        return isOnMonitorMode;
    }

    /**
     * Sends all three mode flags, not only privacy, to every connected peer in one properties
     * message.
     */
    public void setIsOnPrivacyMode( Boolean value)
    {
        isOnPrivacyMode = value;
        sendModeChangeToAllConnectedPeers();
    }

    /**
     * Unlike the privacy and do-not-disturb setters, only the monitor flag goes into the
     * properties message sent to peers.
     */
    public void setIsOnMonitorMode( Boolean value)
    {
        isOnMonitorMode = value;
        sendMonitorModeToAllConnectedPeers();
    }

    public Boolean getIsOnDoNotDisturbMode()
    {
        return isOnDoNotDisturbMode;
    }

    /**
     * Shares the message builder with the privacy setter, so peers receive privacy, do-not-disturb
     * and monitor values together.
     */
    public void setIsOnDoNotDisturbMode( Boolean value)
    {
        isOnDoNotDisturbMode = value;
        sendModeChangeToAllConnectedPeers();
    }

    public Boolean getActivityDetected()
    {
        return activityDetected;
    }

    public NucleusCall getOngoingCall()
    {
        return ongoinCall;
    }

    public NucleusCall getCurrentlyPreEstablishedHandledCall() { return currentlyPreEstablishedHandledCall; }

    /**
     * Returns the ongoing call if there is one, else the call being set up, else null.
     */
    public NucleusCall getActiveCall()
    {
        if (ongoinCall != null)
            return ongoinCall;

        return currentlyPreEstablishedHandledCall;
    }

    /**
     * Copies the map under its lock so the caller can iterate without holding it; HashMap.clone is
     * shallow, so the NucleusPeer objects themselves are shared with this registry.
     */
    public HashMap<String,NucleusPeer> getPeers()
    {
        synchronized(peers) {
            return (HashMap<String, NucleusPeer>) peers.clone();
        }
    }

    /**
     * Safe to repeat: it only creates the executor when none exists and only starts it when it is
     * not running.
     */
    private void startCallHandler() {
        if (callHandlerExecutor == null)
            callHandlerExecutor = new LooperExecutor();

        if (!callHandlerExecutor.isRunning())
            callHandlerExecutor.requestStart();
    }


    /**
     * Setting the field to null makes handleCall drop later events with a log. The peer-closed,
     * media-state and invite paths call execute on this field without that check.
     */
    private void stopCallHandler() {
        if (callHandlerExecutor != null && callHandlerExecutor.isRunning())
            callHandlerExecutor.requestStop();

        callHandlerExecutor = null;
    }


    /**
     * Needs context to be set already; startCommunication assigns it just before calling this. The
     * receiver listens for the connectivity-change action, and its broadcasts are delivered on the
     * dedicated looper's Handler instead of the main thread.
     */
    private void startNetworkChangeReceiver()
    {
        if (networkChangeReceiver != null){
            Log.e(TAG,"Network Change receiver already started.");
        }
        else
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            networkChangeReceiver = new NetworkChangeReceiver(NucleusCommunication.this);
            if (networkChangeReceiverExecutor == null)
                networkChangeReceiverExecutor = new LooperExecutor();

            if (!networkChangeReceiverExecutor.isRunning())
                networkChangeReceiverExecutor.requestStart();

            context.registerReceiver(networkChangeReceiver,intentFilter,null,networkChangeReceiverExecutor.handler());
        }
    }

    /**
     * Unregisters only when both receiver and context exist, then stops the looper and drops it so
     * a later start creates a new one.
     */
    private void stopNetworkChangeReceiver() {
        if (networkChangeReceiver != null && context!= null) {
            context.unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }

        if (networkChangeReceiverExecutor != null && networkChangeReceiverExecutor.isRunning())
            networkChangeReceiverExecutor.requestStop();

        networkChangeReceiverExecutor = null;
    }


    /**
     * Validation runs before any state changes, so a rejected call leaves rooms empty and nothing
     * started. The static WebRTCParameters are filled before the client is created, and the
     * call-handler thread starts before rooms are connected, so call events can be dispatched from
     * the first connection. Example: roomId "F1" with remote connections ["R1","R2"] makes rooms
     * [F1, R1, R2]. A null deviceID or roomId throws NullPointerException from isEmpty.
     */
    public void startCommunication(String deviceID, String roomId,List<String> remoteConnections,ViewGroup videoCompositeRenderView, JSONObject webrtcParameters) throws NucleusCommunicationException {
        if (isStarted) {
            String errorMsg = "Nucleus Communication Already Started!! ";
            Log.e(TAG, errorMsg);
            throw new NucleusCommunicationException(NucleusCommunicationException.Reason.COMMUNICATION_ALREADY_STARTED,errorMsg);
        }

        if (deviceID.isEmpty()) {
            String errorMsg = "Start Communication is called with invalid device Id: " + deviceID;
            Log.e(TAG, errorMsg);
            throw new NucleusCommunicationException(NucleusCommunicationException.Reason.INVALID_DEVICE_ID,errorMsg);
        }

        if (roomId.isEmpty()) {
            String errorMsg = "Start Communication is called with invalid family Id: " + roomId;
            Log.e(TAG, errorMsg);
            throw new NucleusCommunicationException(NucleusCommunicationException.Reason.INVALID_FAMILY_ID, errorMsg);
        }

        Log.i(TAG, "Nucleus Communication Version: " + getVersion());
        Log.i(TAG, "Nucleus WebRTC Version: " + getWebRTCVersion());

        rooms.add(roomId);
        if (remoteConnections != null && remoteConnections.size() > 0)
            rooms.addAll(remoteConnections);

        setWebrtcParameters(webrtcParameters);
        webrtc = NucleusRTCClient.CreateGlobal(videoCompositeRenderView, this, deviceID);
        // Keeps the application context rather than the view's context, so registering and
        // unregistering the receiver is not tied to the view's activity.
        context = videoCompositeRenderView.getContext().getApplicationContext();
        startNetworkChangeReceiver();
        startCallHandler();
        isStarted = true;

        Log.i(TAG, "Connecting to rooms: " + rooms.toString());
        webrtc.connectToRooms(rooms);

        // onVideoRenderReady runs on the thread that called startCommunication, while the listener
        // list is locked.
        synchronized (nucleusCommunicationEventsListeners){
            for (NucleusCommunicationEventsListener nucelusCommunicationEventsListener: nucleusCommunicationEventsListeners)
                nucelusCommunicationEventsListener.onVideoRenderReady();
        }

    }

    /**
     * Disconnects and pauses the client but leaves isStarted, the receiver and the call-handler
     * thread in place, so restartCommunication can reconnect later.
     */
    public void stopCommunication() {
        if (webrtc != null) {
            webrtc.disconnectFromRoom(false);
            webrtc.doOnPause();
        } else Log.w(TAG, "webrtc is null");
        rooms.clear();
    }

    /**
     * Needs an earlier startCommunication (isStarted true); it rebuilds the room list the same way
     * startCommunication does, resumes the client and reconnects.
     */
    public void restartCommunication(String roomId, List<String> remoteConnections) throws NucleusCommunicationException {
        if (!isStarted) {
            String errorMsg = "Nucleus Communication Never started. Cannot use Method restartCommunication. Use startCommunication instead!";
            Log.e(TAG, errorMsg);
            throw new NucleusCommunicationException(NucleusCommunicationException.Reason.COMMUNICATION_STOPPED,errorMsg);
        }

        rooms.clear();
        rooms.add(roomId);
        if (remoteConnections != null && remoteConnections.size() > 0)
            rooms.addAll(remoteConnections);

        if (webrtc != null) {
            webrtc.doOnResume();
            webrtc.connectToRooms(rooms);
        } else Log.w(TAG, "webrtc is null");
    }


    /**
     * Passes the room straight to the client without adding it to rooms, so a later restart only
     * connects to the rooms passed to it. The client must already exist.
     */
    public void addRemoteConnection(String roomId) {
        webrtc.addRoomToConnection(roomId);
    }

    /**
     * The network receiver and call-handler thread stop first, so no new events are queued while
     * the client shuts down. isStarted and the global instance are reset only when a client
     * existed.
     */
    public void dispose() {
        stopNetworkChangeReceiver();
        stopCallHandler();

        if (webrtc != null) {
            webrtc.disconnectFromRoom(false);
            webrtc.doOnPause();
            webrtc.dispose();
            webrtc = null;
            isStarted = false;
            instance = null;
        }
    }

    public void pauseWebRTC() {
        if (webrtc != null) {
            webrtc.doOnPause();
        } else Log.w(TAG, "webrtc is null");
    }

    public void resumeWebRTC() {
        if (webrtc != null) {
            webrtc.doOnResume();
        } else Log.w(TAG, "webrtc is null");
    }

    /**
     * Defaults to true when no client has been created yet.
     */
    public boolean getShouldShowLocalVideoPreview()
    {
        if (webrtc != null)
            return webrtc.getShouldShowLocalPreview();

        return true;
    }

    public void setShouldShowLocalVideoPreview(boolean value)
    {
        if (webrtc != null)
            webrtc.setShouldShowLocalPreview(value);
    }

    /**
     * Always logs an error and returns an empty string.
     */
    @Deprecated
    public String startRecording(String recordingName) {
        Log.e(TAG, "RECORDING IS NOT IMPLEMENTED");
        return "";
    }

    /**
     * Always logs an error and returns an empty string.
     */
    @Deprecated
    public String stopRecording() {
        Log.e(TAG, "RECORDING IS NOT IMPLEMENTED");
        return "";
    }

    /**
     * The three camera methods need a created client; onInitiated calls switchCameraToFront for
     * every initiated or received call.
     */
    public void switchCamera() {
        webrtc.switchCamera();
    }

    public void switchCameraToFront()
    {
        webrtc.switchCameraToFront();
    }

    public void switchCameraToBack()
    {
        webrtc.switchCameraToBack();
    }

    /**
     * The lookup and insert happen under one lock, so two threads asking for the same id get the
     * same NucleusPeer.
     */
    public NucleusPeer getOrCreateAndAddPeer(String peerId)
    {
        synchronized (peers) {
            NucleusPeer thePeer = peers.get(peerId);
            if (thePeer == null) {
                thePeer = new NucleusPeer(peerId);
                peers.put(peerId, thePeer);
            }
            return thePeer;
        }
    }

    public ScheduledThreadPoolExecutor GetThreadPool(){
        return threadPool;
    }

    /**
     * Returns null for an unknown id; every caller in this class checks for that before using the
     * peer.
     */
    public NucleusPeer getPeer(String peerId){
        synchronized(peers) {
            return peers.get(peerId);
        }
    }


    /**
     * Used once a call has reached Ended through a quit or a disconnect. Listeners are notified
     * before cancel is called, and the object is disposed after 500 ms while the field is cleared
     * at once.
     */
    private void cancelOngoinCall(){
        ongoinCall.clearInviteStatus();
        notifyCall(ongoinCall);
        ongoinCall.cancel();
        if (ongoinCall != null) {
            ongoinCall.disposeIn(500);
            ongoinCall = null;
        }
    }

    /**
     * If the pending invitation was cancelled, the invited peer is told first. The state is set to
     * Ended before listeners are notified so they see the final state, and disposal follows 500 ms
     * later.
     */
    private void endOngoinCall(){
        Log.d(TAG,"endOngoinCall call = " + ongoinCall.toString());
        if(ongoinCall.getInvitationState() == NucleusCall.CallState.Cancelled)
            reportCancelledStatus();

        ongoinCall.clearSpecialParticipants();
        ongoinCall.clearInviteStatus();
        ongoinCall.setState(NucleusCall.CallState.Ended);
        notifyCall(ongoinCall);
        if (ongoinCall != null) {
            ongoinCall.disposeIn(500);
            ongoinCall = null;
        }
    }

    /**
     * A call counts as local when its host id equals the local peer id from PeerConnectionClient.
     */
    private boolean callIsInitiatedByLocalHost(NucleusCall nucleusCall)
    {
        return nucleusCall.getHostId().equals(PeerConnectionClient.GetLocalPeerId());
    }


    /**
     * Treats the change as a local event; queued calls and re-dispatched ongoing calls also come
     * through here.
     */
    public void handleCall(final NucleusCall nucleusCall) {
        handleCall(nucleusCall,true);
    }

    /**
     * Makes a call the one being set up, or queues it behind a different call that is already
     * being set up. If another call is ongoing, the new one is marked Interrupting so that
     * onEstablished ends the old call. Example: voice call with A ongoing, call from B initiated:
     * B becomes Interrupting; when B is established, A.end() runs and B's media starts. The camera
     * switches to front even when the call is only queued.
     */
    private void onInitiated(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
        Log.d(TAG, "onInitiated");
        boolean shouldQueueCall = false;

        // Only a different call (by equals) causes queuing; the same call arriving again replaces
        // the stored reference and is announced again.
        if (currentlyPreEstablishedHandledCall != null) {
            if (currentlyPreEstablishedHandledCall == null
                 || !currentlyPreEstablishedHandledCall.equals(nucleusCall))
                shouldQueueCall = true;
        }

        if (shouldQueueCall) {
            synchronized (preEstablishedCallsQueue) {
                preEstablishedCallsQueue.add(nucleusCall);
            }
        } else {
            currentlyPreEstablishedHandledCall = nucleusCall;

            if (ongoinCall != null && !ongoinCall.equals(nucleusCall))
                nucleusCall .setState(NucleusCall.CallState.Interrupting);
            notifyCall(nucleusCall);
        }

        switchCameraToFront();
    }

    /**
     * Incoming calls are screened by type before setup. Monitor calls are rejected at once unless
     * monitor mode is on. Broadcast and monitor calls are rejected after 1000 ms when a call is
     * ongoing, through a Handler bound to the running thread's looper. Any other call type goes on
     * to onInitiated.
     */
    private void onReceived(final NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
        Log.d(TAG, "onReceived");
        if (nucleusCall.getType() == NucleusCall.CallType.Monitor && isOnMonitorMode == false) {
            nucleusCall.reject();
            return;
        } else if (nucleusCall.getType() == NucleusCall.CallType.Broadcast ||
                nucleusCall.getType() == NucleusCall.CallType.Monitor) {
            if (ongoinCall != null){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nucleusCall.reject();
                    }
                }, 1000);
            } else onInitiated(nucleusCall, triggeredByLocalEvent);
        } else {
            // An ongoing broadcast or monitor call hosted by another device is ended so the
            // regular call can go ahead; one hosted here is kept, and the new call is then marked
            // Interrupting by onInitiated.
            if (ongoinCall != null &&
                    (ongoinCall.getType() == NucleusCall.CallType.Broadcast || ongoinCall.getType() == NucleusCall.CallType.Monitor)
                    && !ongoinCall.getHostId().equals(PeerConnectionClient.GetLocalPeerId())){

                ongoinCall.end();
            }
            onInitiated(nucleusCall, triggeredByLocalEvent);
        }
    }

    /**
     * Covers both Cancelled and TimedOut. For the ongoing call, only a peer's message may cancel,
     * and only when another device hosts it; media to participants stops and the call ends. For
     * the call being set up, a local cancel needs this device to be host and is passed to peers;
     * then the timeout is cleared and the next queued call is taken. Any other matching call is
     * just removed from the queue.
     */
    private void onCancelled(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
        Log.d(TAG, "onCancelled");
        if (ongoinCall != null && ongoinCall.equals(nucleusCall)) {
            if (triggeredByLocalEvent){
                Log.e(TAG,"Local cancellation not allowed for ongoing call.");
                return;
            }

            if (callIsInitiatedByLocalHost(nucleusCall)) {
                Log.e(TAG,"Peer is not allowed to cancel call initiated by host.");
                return;
            }
            notifyPlayMediaStopToPeers(nucleusCall);
            endOngoinCall();
        } else {
            if (currentlyPreEstablishedHandledCall != null && currentlyPreEstablishedHandledCall.equals(nucleusCall)) {
                if (triggeredByLocalEvent){
                    if (!callIsInitiatedByLocalHost(nucleusCall)) {
                        Log.e(TAG,"Failed to cancel - call not initiated by local host");
                        return;
                    }
                    notifyCallStateChangeToPeers(nucleusCall);
                }
                if (currentlyPreEstablishedHandledCall != null) {
                    currentlyPreEstablishedHandledCall.clearTimeout();
                    currentlyPreEstablishedHandledCall = null;
                }
                notifyCall(nucleusCall);
                handleNextCallInQueue();
            } else {
                removeCallFromQueue(nucleusCall);
            }
        }

        // The wording depends on the state the call carries when handling ends.
        Log.i(TAG,"Call has "+ (nucleusCall.getState() == NucleusCall.CallState.Cancelled ? "been cancelled" : "timed out"));
    }

    private void onTimedOut(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
        Log.d(TAG, "onTimedOut");
        onCancelled(nucleusCall,triggeredByLocalEvent);
    }

    /**
     * A rejection of the call being set up clears it and moves to the queue. A rejection of the
     * ongoing call while inviting means an invitee declined, so the call continues without them. A
     * rejected broadcast or monitor call hosted elsewhere is reported back to its host.
     */
    private void onRejected(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
        Log.d(TAG, "onRejected");
        if (currentlyPreEstablishedHandledCall != null && currentlyPreEstablishedHandledCall.equals(nucleusCall)) {
            // equals may match a separate object. If the stored copy is still Initiated, the
            // rejection arrived on another copy and is only mirrored onto it. If the stored copy
            // is already Rejected, the rejection was applied to it directly, so participants are
            // told.
            if (currentlyPreEstablishedHandledCall.getState() == NucleusCall.CallState.Initiated){
                currentlyPreEstablishedHandledCall.setState(NucleusCall.CallState.Rejected);
            }else if (currentlyPreEstablishedHandledCall.getState() == NucleusCall.CallState.Rejected){
                notifyCallStateChangeToPeers(nucleusCall);
            }

            currentlyPreEstablishedHandledCall.clearSpecialParticipants();
            currentlyPreEstablishedHandledCall.clearTimeout();
            currentlyPreEstablishedHandledCall = null;
            notifyCall(nucleusCall);
            handleNextCallInQueue();
        } else {
            if (ongoinCall != null && ongoinCall.equals(nucleusCall) &&
                    ongoinCall.getState() == NucleusCall.CallState.Invite){
                ongoinCall.anInvitedPeerRejectedTheCall(nucleusCall);
                ongoinCall.clearSpecialParticipants();
                ongoinCall.clearInvitedParticipant();
                notifyCall(ongoinCall);
            }else {
                if (!nucleusCall.getHostId().equals(PeerConnectionClient.GetLocalPeerId())){
                    if (nucleusCall.getType() == NucleusCall.CallType.Monitor || nucleusCall.getType() == NucleusCall.CallType.Broadcast){
                        notifyCallStateChangeToHost(nucleusCall);
                    }
                }
            }
        }
    }

    /**
     * Promotion of the call being set up depends on how it got there. Received means this device
     * answered, so media starts with participants. Interrupting means a different ongoing call is
     * ended first and then media starts. Any other earlier state only sets Established. In every
     * case the call becomes the ongoing call, its timeout is cleared, listeners are told and the
     * queue moves on.
     */
    private void onEstablished(NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
        Log.d(TAG, "onEstablished");
        if (currentlyPreEstablishedHandledCall != null && currentlyPreEstablishedHandledCall.equals(nucleusCall)) {
            switch(nucleusCall.getPrevState()) {
                case Received:
                    establishCall(nucleusCall);
                    break;
                case Interrupting:
                    if (ongoinCall != null && !ongoinCall.equals(nucleusCall)) {
                        ongoinCall.end();
                        establishCall(nucleusCall);
                    }
                    break;
                default:
                    nucleusCall.setState(NucleusCall.CallState.Established);
                    break;
            }
            currentInvitationClone = null;
            currentlyPreEstablishedHandledCall.clearTimeout();
            currentlyPreEstablishedHandledCall = null;
            ongoinCall = nucleusCall;
            notifyCall(ongoinCall);
            handleNextCallInQueue();

        } else {
            // Established on the ongoing call means an invitee answered. When this device hosts,
            // the answer is only accepted while an invitation is Initiated and has a non-empty
            // invited id; otherwise it is ignored with a warning.
            if (ongoinCall != null && ongoinCall.equals(nucleusCall)) {
                if (callIsInitiatedByLocalHost(nucleusCall)) {
                    if (!ongoinCall.getInvitationState().equals(NucleusCall.CallState.Initiated)) {
                        Log.w(TAG,"Ongoing call invitation state is not INITIATED: " + ongoinCall.toString());
                        return;
                    }
                    if (ongoinCall.getInvitedId().isEmpty()) {
                        Log.w(TAG,"No invited peers found in the ongoing call");
                        return;
                    }
                }
                Log.i(TAG,"invitation answered");
                ongoinCall.anInvitedPeerJoinTheCall(nucleusCall);
                notifyCall(ongoinCall);
            } else {
                // An Established message with nothing being set up and no matching ongoing call is
                // dropped; if this device hosts that call, participants get endCall so their media
                // stops.
                if (currentlyPreEstablishedHandledCall == null) {
                    Log.d(TAG, " Established call ignored: no pre-established or ongoing call.");
                    if (callIsInitiatedByLocalHost(nucleusCall)) {
                        notifyPlayMediaStopToPeers(nucleusCall);
                    }
                }
            }
        }
    }

    /**
     * Only acts on the ongoing call. An invitation still Initiated is just announced again. A
     * cancelled or timed-out invitation is reported to the invitee, its special participants are
     * cleared, and the call returns to Established when no invitation clone is pending.
     */
    private void onInvite(NucleusCall nucleusCall, boolean triggeredByLocalEvent) {
        Log.d(TAG, "onInvite");

        if (ongoinCall != null && ongoinCall.equals(nucleusCall)) {
            if (ongoinCall.getInvitationState()== NucleusCall.CallState.Initiated)
            {
                notifyCall(ongoinCall);
                return;
            }else if (ongoinCall.getInvitationState()== NucleusCall.CallState.Cancelled || ongoinCall.getInvitationState()== NucleusCall.CallState.TimedOut){
                reportCancelledStatus();
                ongoinCall.clearSpecialParticipants();
                if (currentInvitationClone == null)
                    ongoinCall.setState(NucleusCall.CallState.Established);
                notifyCall(ongoinCall);
            }
        }
    }

    /**
     * The stored reference is replaced with the incoming object, so the end notice to peers and
     * the local end use the state that object carries.
     */
    private void onEnded(NucleusCall nucleusCall, boolean triggeredByLocalEvent) {
        Log.d(TAG, "onEnded call = "+nucleusCall.toJSON().toString());
        if (ongoinCall != null && ongoinCall.equals(nucleusCall)) {
            ongoinCall = nucleusCall;
            notifyPeersOfCallEnd(ongoinCall);
            endOngoinCall();
        }
    }

    /**
     * quitCall updates participants or ends the call. If an invitation is still Initiated and the
     * call lives on, its timeout is cleared and the same invitee is invited again with the last
     * timeout. This runs inline because this code is already on the call-handler thread. A
     * NucleusCommunicationException from that step returns early, skipping disposal.
     */
    private void onPeerQuited(NucleusCall nucleusCall, boolean triggeredByLocalEvent) {
        Log.d(TAG, "onPeerQuited");
        if (ongoinCall != null && ongoinCall.equals(nucleusCall)) {
            Log.i(TAG, "invitation status = " + ongoinCall.getInvitationState());
            quitCall(nucleusCall);
            notifyCall(nucleusCall);

            if (ongoinCall.getInvitationState() == NucleusCall.CallState.Initiated && ongoinCall.getState() != NucleusCall.CallState.Ended) {

                ongoinCall.clearTimeout();
                NucleusPeer peer = getPeer(ongoinCall.getInvitedId());
                try {
                    handleInvitePeerToOngoingCall(peer, ongoinCall.getLastTimeoutInSeconds());
                }catch (NucleusCommunicationException e){
                    Log.e(TAG,"Exception "+e.reason().name()+ ": "+e.getMessage());
                    return;
                }
            }
            // The incoming copy is disposed after 500 ms; if the quit left the call Ended, the
            // ongoing call is cancelled and cleared as well.
            nucleusCall.disposeIn(500);
            if (ongoinCall.getState() == NucleusCall.CallState.Ended)
                cancelOngoinCall();
        }
    }

    /**
     * The call ends when no participants remain or when the host is the one that disconnected.
     * Example: participants [A, B] with host H disconnecting: A and B each get endCall if still on
     * a call, then the call becomes Ended and is cancelled. If a non-host leaves and others
     * remain, listeners are only notified.
     */
    private void onPeerDisconnected(NucleusCall nucleusCall, boolean triggeredByLocalEvent) {
        Log.d(TAG, "onPeerDisconnected");
        if (ongoinCall != null && ongoinCall.equals(nucleusCall)) {
            notifyCall(nucleusCall);
            nucleusCall.disposeIn(500);
            ArrayList<String> peersIds = ongoinCall.getParticipantsIds();
            Log.i(TAG,"Participant Disconnected. Number of participants after: " + peersIds.size());

            if (peersIds.size() == 0 || nucleusCall.getHostId().equals(nucleusCall.getDisconnectedPeerId()))
            {
                for (String peerId: peersIds)
                {
                    NucleusPeer peer = getPeer(peerId);
                    if (peer!=null && peer.getIsOnCall()){
                        peer.endCall();
                    }
                }
                ongoinCall.setState(NucleusCall.CallState.Ended);
                cancelOngoinCall();
            }
        }
    }

    /**
     * A failed call being set up is cleared, disposed after 500 ms and followed by the next queued
     * call. A failed invitation on the ongoing call only removes the invitee; the invite status is
     * cleared 500 ms after listeners are notified.
     */
    private void onFailed(final NucleusCall nucleusCall, boolean triggeredByLocalEvent) {
        Log.d(TAG, "onFailed");
        Log.i(TAG,"Handling Failed Call - Pre Established: "+currentlyPreEstablishedHandledCall+", ongoing: "+ongoinCall);

        if (currentlyPreEstablishedHandledCall != null && currentlyPreEstablishedHandledCall.equals(nucleusCall)) {
            currentlyPreEstablishedHandledCall.clearTimeout();
            currentlyPreEstablishedHandledCall.disposeIn(500);
            currentlyPreEstablishedHandledCall = null;
            notifyCall(nucleusCall);
            handleNextCallInQueue();
        } else {
            if (ongoinCall != null && ongoinCall.equals(nucleusCall) && ongoinCall.getState() == NucleusCall.CallState.Invite) {
                ongoinCall.anInvitationFailed(nucleusCall);
                ongoinCall.clearSpecialParticipants();
                ongoinCall.clearInvitedParticipant();
                notifyCall(nucleusCall);
                ongoinCall.clearInviteStatusIn(500);
            }
        }
    }

    /**
     * The handler is chosen by the call's state at submission time, and it runs later on the
     * call-handler thread, so this method returns before any handling. With no call-handler
     * thread, the event is logged and dropped.
     */
    public void handleCall(final NucleusCall nucleusCall,boolean triggeredByLocalEvent) {
        Log.i(TAG,"Handling call triggered by"+(triggeredByLocalEvent?"local event" : "peer's call message. call = "+nucleusCall.toJSON().toString()));
        final CallStateHandler callStateHandler = CallStateHandlerMap.get(nucleusCall.getState());
        if (callStateHandler == null){
            Log.e(TAG,"Null call handler for state "+nucleusCall.getState().toString());
            return;
        }
        if (callHandlerExecutor == null)
        {
            Log.d(TAG,"Call handler thread is not running.");
            return;
        }else {
            callHandlerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callStateHandler.handle(nucleusCall,triggeredByLocalEvent);
                }
            });
        }
    }


    /**
     * Only the invited peer is told. It receives a clone whose state is the invitation state
     * (Cancelled or TimedOut), so the ongoing call's own state is not changed.
     */
    private void reportCancelledStatus(){
        NucleusPeer peer = getPeer(ongoinCall.getInvitedId());
        if (peer != null)
        {
            final NucleusCall callToSend = ongoinCall.clone();
            callToSend.setState(ongoinCall.getInvitationState());
            peer.notifyCallStateChange(callToSend);
        }
    }

    /**
     * Calls endCall on every known participant; participant ids without a registered peer are
     * skipped.
     */
    private void notifyPlayMediaStopToPeers(NucleusCall nucleusCall){
        Log.i(TAG,"notifyPlayMediaStopToPeers for call: "+nucleusCall.toString());
        ArrayList<String> peersIds = nucleusCall.getParticipantsIds();
        for (String peerId : peersIds)
        {
            NucleusPeer peer = getPeer(peerId);
            if (peer!=null) {
                Log.d(TAG,"Notify Play Media OFF to peer "+peerId);
                peer.endCall();
            }
        }
    }

    /**
     * Sends the call to its host only, if that host is a known peer.
     */
    private void notifyCallStateChangeToHost(final NucleusCall nucleusCall){
        Log.i(TAG,"notifyCallStateChangeToHost call = "+nucleusCall.toString());
        final String hostId = nucleusCall.getHostId();
        NucleusPeer host = getPeer(hostId);

        if (host != null)
            host.notifyCallStateChange(nucleusCall);
    }

    /**
     * When an invitee is set, only that invitee is notified; otherwise every participant is.
     * Example: participants [A, B] with invitee C notifies only C. Special participants are
     * cleared before sending, so peers receive the call without them.
     */
    private void notifyCallStateChangeToPeers(NucleusCall nucleusCall) {
        Log.i(TAG,"notifyCallStateChangeToPeers call = "+nucleusCall.toString());
        ArrayList<String> peersIds = nucleusCall.getParticipantsIds();

        if (!nucleusCall.getInvitedId().isEmpty()){
            ArrayList<String> arrayOfLastParticipant = new ArrayList<>(2);
            arrayOfLastParticipant.add(nucleusCall.getInvitedId());
            peersIds = arrayOfLastParticipant;
        }

        nucleusCall.clearSpecialParticipants();
        for (String peerId : peersIds)
        {
            Log.i(TAG,"Notifying Call State Change To Peer "+peerId);
            NucleusPeer peer = getPeer(peerId);
            if (peer!=null)
                peer.notifyCallStateChange(nucleusCall);
        }
    }

    /**
     * Asks every registered peer, connected or not, to report its properties, passing 1000 as
     * reportPropertiesToRemotePeer's argument.
     */
    private void notifyMovement(){
        synchronized(peers){
            Iterator<NucleusPeer> it = peers.values().iterator();
            while (it.hasNext()){
                NucleusPeer peer = it.next();
                if (peer != null){
                    Log.i(TAG, "Notifying movement "+peer.getPeerId());
                    peer.reportPropertiesToRemotePeer(1000);
                }
            }
        }
    }

    /**
     * Media depends on call type. Broadcast: audio capture is not enabled and startCall is
     * skipped, so participants only get the state change. Monitor: audio capture is enabled and
     * startMonitorCall is used. Any other type: startCall with video true only for Video. The
     * local preview is hidden only for monitor calls.
     */
    private void establishCall(NucleusCall nucleusCall) {
        boolean sendAudio = false;

        if (nucleusCall.getType() != NucleusCall.CallType.Broadcast) {
            PeerConnectionClient.enableAudioCapturing(true);
            sendAudio = true;
        }

        ArrayList<String> peersIds = nucleusCall.getParticipantsIds();
        Boolean video = nucleusCall.getType() == NucleusCall.CallType.Video;


        for (String peerId : peersIds)
        {
            NucleusPeer peer = getPeer(peerId);
            if (peer!=null) {

                if (nucleusCall.getType() == NucleusCall.CallType.Monitor)
                    peer.startMonitorCall();
                else if (sendAudio)
                    peer.startCall(video, sendAudio, true);

                peer.notifyCallStateChange(nucleusCall);
            }
        }

        setShouldShowLocalVideoPreview(nucleusCall.getType() != NucleusCall.CallType.Monitor);
    }


    /**
     * The passed call is set to Ended before it is cloned, so the clone sent to peers carries
     * Ended. Each participant except the host gets endCall. Only when this device hosts does each
     * also receive that state 100 ms later on the thread pool, after its endCall.
     */
    private void notifyPeersOfCallEnd(final NucleusCall nucleusCall){
        Log.d(TAG,"notifyPeersOfCallEnd = "+nucleusCall.toJSON().toString());
        nucleusCall.setState(NucleusCall.CallState.Ended);
        final NucleusCall callToSend = nucleusCall.clone();

        Log.d(TAG,"notifyPeersOfCallEnd cloned = "+callToSend.toJSON().toString());
        ArrayList<String> peersIds = callToSend.getParticipantsIds();
        for (String peerId : peersIds)
        {
            final NucleusPeer peer = getPeer(peerId);
            if (peer!= null){
                // the host itself is skipped
                if(!nucleusCall.getHostId().equals(peerId)) {
                    peer.endCall();
                    if(callIsInitiatedByLocalHost(nucleusCall)) {
                        threadPool.schedule(new Runnable() {
                            @Override
                            public void run() {
                                peer.notifyCallStateChange(callToSend);
                            }
                        }, 100, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    /**
     * When this device quits, every participant gets endCall plus a clone of the quit call, and
     * the call becomes Ended. When another participant quits, they are removed; if none remain, a
     * call in Invite is cancelled and the call ends unless an invitation is still Initiated.
     * Example: participants [A], A quits while C's invitation is Initiated: zero remain, the state
     * is kept, and onPeerQuited invites C again.
     */
    private void quitCall(NucleusCall nucleusCall) {
        ArrayList<String> ongoingCallPeersIds = ongoinCall.getParticipantsIds();

        Log.i(TAG,"quiting = "+nucleusCall.getQuitedParticipantId()+" myId = "+PeerConnectionClient.GetLocalPeerId());
        if (nucleusCall.getQuitedParticipantId().equals(PeerConnectionClient.GetLocalPeerId())) {
            Log.i(TAG,"I quited");
            final NucleusCall callToSend = nucleusCall.clone();
            for (String peerId : ongoingCallPeersIds) {
                NucleusPeer peer = getPeer(peerId);
                if (peer != null) {
                    Log.i(TAG,"Ending call with peer = "+peer.getPeerId());
                    peer.endCall();
                    peer.notifyCallStateChange(callToSend);
                }
            }
            ongoinCall.setState(NucleusCall.CallState.Ended);
        }
        else{
            Log.i(TAG,"Participant quited. Number of participants before he quited: " + ongoingCallPeersIds.size());

            ongoinCall.quitParticipant(nucleusCall.getQuitedParticipantId());

            int participantsLeft = ongoinCall.getParticipantsIds().size();
            Log.i(TAG,"Participant quited. Number of participants after he quited: " + participantsLeft);

            if (participantsLeft == 0) {
                if (ongoinCall.getState() == NucleusCall.CallState.Invite)
                    ongoinCall.cancel();
                if (ongoinCall.getInvitationState() != NucleusCall.CallState.Initiated)
                    ongoinCall.setState(NucleusCall.CallState.Ended);
            }
        }
    }

    /**
     * Runs each listener's onCall on the calling thread, normally the call-handler thread, while
     * holding the listener list's lock.
     */
    private void notifyCall(NucleusCall nucleusCall) {
        Log.i(TAG,"Notifying Control on call :"+nucleusCall.toString());
        synchronized (nucleusCallEventsListeners){
            Log.d(TAG,"Number of event handler for onCall: "+nucleusCallEventsListeners.size());
            for (NucleusCallEventsListener nucleusCallEventsListener: nucleusCallEventsListeners) {
                nucleusCallEventsListener.onCall(nucleusCall);
            }
        }
    }

    /**
     * Takes only the head of the queue. It is resubmitted through handleCall 100 ms later as a
     * local event and dispatched again by whatever state it holds then, so it passes the usual
     * screening again.
     */
    private void handleNextCallInQueue() {
        synchronized (preEstablishedCallsQueue) {
            if (!preEstablishedCallsQueue.isEmpty()) {
                final NucleusCall nextCall = preEstablishedCallsQueue.poll();
                threadPool.schedule(new Runnable() {
                    @Override
                    public void run() {
                        handleCall(nextCall);
                    }
                }, 100, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Removes the first queued call equal to the given one; if none matches, the queue is left as
     * it is.
     */
    private void removeCallFromQueue(NucleusCall nucleusCall){
        synchronized (preEstablishedCallsQueue) {
            NucleusCall callToRemove = null;
            Iterator<NucleusCall> it = preEstablishedCallsQueue.iterator();
            while (it.hasNext()){
                NucleusCall nextCall = it.next();
                if (nextCall.equals(nucleusCall)){
                    callToRemove = nextCall;
                    break;
                }
            }
            if (callToRemove!=null)
                preEstablishedCallsQueue.remove(callToRemove);
        }
    }

    /**
     * Copies each key present in the JSON into the static WebRTCParameters fields; keys that are
     * absent keep earlier values, including values from an earlier start. A value of the wrong
     * type throws JSONException, which is only logged. Example:
     * {"videoCodec":"VP8","videoStartBitrate":"fast","videoFps":30} sets videoCodec, fails on the
     * bitrate, and never applies videoFps. A null object throws NullPointerException from has.
     */
    private void setWebrtcParameters(JSONObject webrtcParameters)throws NucleusCommunicationException {
        try {
            if (webrtcParameters.has("signalingServerUrl"))
                WebRTCParameters.signalingServerUrl = webrtcParameters.getString("signalingServerUrl");

            if (webrtcParameters.has("signalingServerPort"))
                WebRTCParameters.signalingServerPort = webrtcParameters.getString("signalingServerPort");

            if (webrtcParameters.has("nucleusSingleEncoderMode"))
                WebRTCParameters.nucleusSingleEncoderMode = webrtcParameters.getBoolean("nucleusSingleEncoderMode");

            if (webrtcParameters.has("captureToTexture"))
                WebRTCParameters.captureToTexture = webrtcParameters.getBoolean("captureToTexture");

            if (webrtcParameters.has("videoCodec"))
                WebRTCParameters.videoCodec = webrtcParameters.getString("videoCodec");

            if (webrtcParameters.has("videoStartBitrate"))
                WebRTCParameters.videoStartBitrate = webrtcParameters.getInt("videoStartBitrate");

            if (webrtcParameters.has("videoMaxBitrate"))
                WebRTCParameters.videoMaxBitrate = webrtcParameters.getInt("videoMaxBitrate");

            if (webrtcParameters.has("videoFps"))
                WebRTCParameters.videoFps = webrtcParameters.getInt("videoFps");

            if (webrtcParameters.has("videoCodecHwAcceleration"))
                WebRTCParameters.videoCodecHwAcceleration = webrtcParameters.getBoolean("videoCodecHwAcceleration");

            if (webrtcParameters.has("audioCodec"))
                WebRTCParameters.audioCodec = webrtcParameters.getString("audioCodec");

            if (webrtcParameters.has("useOpenSLES"))
                WebRTCParameters.useOpenSLES = webrtcParameters.getBoolean("useOpenSLES");

            if (webrtcParameters.has("useEchoCancellation"))
                WebRTCParameters.useEchoCancellation = webrtcParameters.getBoolean("useEchoCancellation");

            if (webrtcParameters.has("useGoogleEchoCancellation"))
                WebRTCParameters.useGoogleEchoCancellation = webrtcParameters.getBoolean("useGoogleEchoCancellation");

            if (webrtcParameters.has("useExtendedFilterEchoCancellation"))
                WebRTCParameters.useExtendedFilterEchoCancellation = webrtcParameters.getBoolean("useExtendedFilterEchoCancellation");

            if (webrtcParameters.has("useDelayAgnosticEchoCancellation"))
                WebRTCParameters.useDelayAgnosticEchoCancellation = webrtcParameters.getBoolean("useDelayAgnosticEchoCancellation");

            if (webrtcParameters.has("useAutoGainControl"))
                WebRTCParameters.useAutoGainControl = webrtcParameters.getBoolean("useAutoGainControl");

            if (webrtcParameters.has("useExperimentalAutoGainControl"))
                WebRTCParameters.useExperimentalAutoGainControl = webrtcParameters.getBoolean("useExperimentalAutoGainControl");

            if (webrtcParameters.has("useNoiseSuppression"))
                WebRTCParameters.useNoiseSuppression = webrtcParameters.getBoolean("useNoiseSuppression");

            if (webrtcParameters.has("useExperimentalNoiseSuppression"))
                WebRTCParameters.useExperimentalNoiseSuppression = webrtcParameters.getBoolean("useExperimentalNoiseSuppression");

            if (webrtcParameters.has("useIntelligibilityEnhancer"))
                WebRTCParameters.useIntelligibilityEnhancer = webrtcParameters.getBoolean("useIntelligibilityEnhancer");

            if (webrtcParameters.has("useLevelControl"))
                WebRTCParameters.useLevelControl = webrtcParameters.getBoolean("useLevelControl");

            if (webrtcParameters.has("useHighpassFilter"))
                WebRTCParameters.useHighpassFilter = webrtcParameters.getBoolean("useHighpassFilter");

            if (webrtcParameters.has("useTypingNoiseDetection"))
                WebRTCParameters.useTypingNoiseDetection = webrtcParameters.getBoolean("useTypingNoiseDetection");

            if (webrtcParameters.has("useAudioMirroring"))
                WebRTCParameters.useAudioMirroring = webrtcParameters.getBoolean("useAudioMirroring");

            if (webrtcParameters.has("useNoiseReduction"))
                WebRTCParameters.useNoiseReduction = webrtcParameters.getBoolean("useNoiseReduction");

            if (webrtcParameters.has("useHardwareFaceDetection"))
                WebRTCParameters.useHardwareFaceDetection = webrtcParameters.getBoolean("useHardwareFaceDetection");

            if (webrtcParameters.has("cameraSceneMode"))
                WebRTCParameters.cameraSceneMode = webrtcParameters.getString("cameraSceneMode");

            if (webrtcParameters.has("disableBuiltInEchoCancellation"))
                WebRTCParameters.disableBuiltInEchoCancellation = webrtcParameters.getBoolean("disableBuiltInEchoCancellation");

            if (webrtcParameters.has("disableBuiltInAGC"))
                WebRTCParameters.disableBuiltInAGC = webrtcParameters.getBoolean("disableBuiltInAGC");

            if (webrtcParameters.has("disableBuiltInNS"))
                WebRTCParameters.disableBuiltInNS = webrtcParameters.getBoolean("disableBuiltInNS");

            if (webrtcParameters.has("opusAverageKbps"))
                WebRTCParameters.opusAverageKbps = webrtcParameters.getInt("opusAverageKbps");

            if (webrtcParameters.has("opusMaxPlaybackRate"))
                WebRTCParameters.opusMaxPlaybackRate = webrtcParameters.getInt("opusMaxPlaybackRate");

            if (webrtcParameters.has("opusStereo"))
                WebRTCParameters.opusStereo = webrtcParameters.getBoolean("opusStereo");

            if (webrtcParameters.has("videoFlexfecEnabled"))
                WebRTCParameters.videoFlexfecEnabled = webrtcParameters.getBoolean("videoFlexfecEnabled");
        } catch (JSONException jsonEx) {
            Log.e(TAG, "Error interpreting webrtc Parameters JSON Object: " + jsonEx.getMessage());
            jsonEx.printStackTrace();
        }
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity; returns null when the chain ends
     * without one.
     */
    private Activity getActivityFromContext(Context context)
    {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Family-data notifications run on the caller's thread while the family-data listener list is
     * locked.
     */
    public void peerUpdated(){
        Log.i(TAG,"peerUpdated");
        synchronized (familyDataEventsListeners) {
            for (FamilyDataEventsListener familyDataEventsListener : familyDataEventsListeners) {
                familyDataEventsListener.onPeerUpdated();
            }
        }
    }

    public void familyDataChanged(String nucleusId) {
        Log.i(TAG,"familyDatachanged");
        synchronized (familyDataEventsListeners) {
            for (FamilyDataEventsListener familyDataEventsListener : familyDataEventsListeners) {
                familyDataEventsListener.onFamilyDataChanged(nucleusId);
            }
        }
    }

    public void peerLeftFamily(String peerId) {
        Log.i(TAG, "peerUpdated = " + peerId);
        synchronized (familyDataEventsListeners) {
            for (FamilyDataEventsListener familyDataEventsListener : familyDataEventsListeners) {
                familyDataEventsListener.onPeerLeftFamily(peerId);
            }
        }
    }

    /**
     * Forwards to each call listener on the caller's thread, outside the call-handler thread.
     */
    public void callStartedWithOfflinePeer(NucleusCall nucleusCall){
        Log.i(TAG,"callStartedWithOfflinePeer");
        synchronized (nucleusCallEventsListeners) {
            for (NucleusCallEventsListener nucleusCallEventsListener : nucleusCallEventsListeners) {
                nucleusCallEventsListener.callStartedWithOfflinePeer(nucleusCall);
            }
        }
    }

    /**
     * Called when an invitation goes to a peer that is not ICE-connected but accepts push
     * notifications.
     */
    public void invitedOfflinePeerToCall(NucleusCall nucleusCall,String peerId){
        Log.i(TAG,"invitedOfflinePeerToCall");
        synchronized (nucleusCallEventsListeners) {
            for (NucleusCallEventsListener nucleusCallEventsListener : nucleusCallEventsListeners) {
                nucleusCallEventsListener.invitedOfflinePeerToCall(nucleusCall,peerId);
            }
        }
    }

    /**
     * Sends all three mode flags as one properties message, and only to peers that report being
     * connected. A failed put is only printed, and whatever was already added is still sent.
     */
    private void sendModeChangeToAllConnectedPeers() {
        JSONObject message = NucleusCommunicationMessaging.createMessageForProperties();
        try {
            message.put(NucleusPeer.Property.isOnPrivacyMode.name(),isOnPrivacyMode);
            message.put(NucleusPeer.Property.isOnDoNotDisturb.name(),isOnDoNotDisturbMode);
            message.put(NucleusPeer.Property.isOnMonitorMode.name(),isOnMonitorMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String stringMessage = message.toString();

        synchronized (peers) {
            Iterator<NucleusPeer> it = peers.values().iterator();
            while (it.hasNext()) {
                NucleusPeer peer = it.next();
                if (peer.getIsConnected())
                    peer.sendUserDataToRemotePeer(stringMessage);
            }
        }
    }

    /**
     * Same as the mode broadcast above, but the message carries only the monitor flag.
     */
    private void sendMonitorModeToAllConnectedPeers() {
        JSONObject message = NucleusCommunicationMessaging.createMessageForProperties();
        try {
            message.put(NucleusPeer.Property.isOnMonitorMode.name(),isOnMonitorMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String stringMessage = message.toString();

        synchronized (peers) {
            Iterator<NucleusPeer> it = peers.values().iterator();
            while (it.hasNext()) {
                NucleusPeer peer = it.next();
                if (peer.getIsConnected())
                    peer.sendUserDataToRemotePeer(stringMessage);
            }
        }
    }

    /**
     * Only connected peers receive the device-data event.
     */
    public void sendDeviceDataChangedToAllConnectedPeers() {
        Log.i(TAG, "sendDeviceDataChangedToAllConnectedPeers");

        synchronized (peers) {
            Iterator<NucleusPeer> it = peers.values().iterator();
            while (it.hasNext()) {
                final NucleusPeer peer = it.next();
                if (peer.getIsConnected()) {
                    peer.sendDeviceDataChangedEvent();
                }
            }
        }
    }

    /**
     * Unlike the other broadcasts here, every registered peer is sent the family-data event, with
     * no connection check.
     */
    public void sendFamilyDataChanged(String familyId) {
        Log.i(TAG, "sendDeviceDataChangedToAllConnectedPeers");

        synchronized (peers) {
            Iterator<NucleusPeer> it = peers.values().iterator();
            while (it.hasNext()) {
                final NucleusPeer peer = it.next();
                peer.sendFamilyDataChangedEvent(familyId);
            }
        }
    }

    /**
     * Only connected peers are told that this device left the family.
     */
    public void sendDeviceLeftFamily() {
        Log.i(TAG, "sendDeviceLeftFamily");

        synchronized (peers) {
            Iterator<NucleusPeer> it = peers.values().iterator();
            while (it.hasNext()) {
                final NucleusPeer peer = it.next();
                if (peer.getIsConnected()) {
                    peer.sendDeviceLeftFamily();
                }
            }
        }
    }

    /**
     * Invoked from onAudioManagerInitialized; listeners run on that callback's thread while their
     * list is locked.
     */
    private void notifyAudioInitialized() {
        Log.i(TAG,"Notifying about audio initialization complete.");
        synchronized (nucleusCommunicationEventsListeners) {
            for (NucleusCommunicationEventsListener nucleusCommunicationEventsListener: nucleusCommunicationEventsListeners) {
                nucleusCommunicationEventsListener.onAudioInitialized();
            }
        }
    }

    /**
     * Runs on the call-handler thread. An unknown peer is logged and ignored; otherwise the peer
     * is marked disconnected in the ongoing call, if one exists.
     */
    private void handlePeerDisconnected(final String peerId){
        NucleusPeer peer = getPeer(peerId);
        if (peer == null){
            Log.e(TAG, "Non Existing Peer Has Disconnected.");
            return;
        }

        if (ongoinCall != null){
            ongoinCall.peerDisconnected(peerId);
        }
    }

    /**
     * Runs on the call-handler thread. It marks the peer disconnected in the ongoing call, ends
     * the peer's call, announces its new connection state, and detaches its connection client
     * after 400 ms.
     */
    private void handlePeerClosed(final String peerId){
        final NucleusPeer peer = getPeer(peerId);
        if (peer == null){
            Log.e(TAG, "Non Existing Peer Has Closed.");
            return;
        }

        if (ongoinCall != null){
            ongoinCall.peerDisconnected(peerId);
        }


        peer.endCallPeerClosed();
        peer.notifyConnectionStateChanged();
        peer.deattachPeerConnectionClientIn(400);
    }

    /**
     * Only a peer reporting it is no longer on a call is acted on, handled like a disconnect on
     * the call-handler thread; a report that it is on a call does nothing.
     */
    public void handleMediaStateChanged(final String peerId, boolean peerIsOnCall) {
        if (!peerIsOnCall) {
            Log.i(TAG, "Media state change received from peer " + peerId + ". Handling as peer disconnected.");
            callHandlerExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    handlePeerDisconnected(peerId);
                }
            });
        }
    }

    /**
     * Queues the invitation on the call-handler thread so it is ordered with the other changes to
     * the ongoing call.
     */
    public void invitePeerToOngoingCall(final NucleusPeer peer,final int timeoutInSeconds) {
        callHandlerExecutor.execute(new Runnable() {

            @Override
            public void run() {
                handleInvitePeerToOngoingCall(peer,timeoutInSeconds);
            }
        });
    }


    /**
     * An invitation is refused with only a log when there is no ongoing call, when the peer
     * already takes part, or when the peer is neither ICE-connected nor push-enabled. A connected
     * peer is sent the invitation directly; a push-only peer is reported to listeners as an
     * offline invitee. The ongoing call is then dispatched again by whatever state it now holds.
     */
    private void handleInvitePeerToOngoingCall(NucleusPeer peer,int timeoutInSeconds){
        if (ongoinCall == null) {
            String errorMsg = "Cannot invite Peer to ongoing call. There is no call currently ongoing.";
            Log.e(TAG, errorMsg);
            return;
        }

        String invitedPeerId=peer.getPeerId();

        if (ongoinCall.isParticipant(invitedPeerId))
            Log.e(TAG,"Peer Is Already Participates On This Call. Cannot invite him.");
        else {

            boolean isIceConnected = peer.getPeerConnectionClient() != null && peer.getPeerConnectionClient().GetIsIceConnected();
            if (!isIceConnected && !peer.getPushNotificationsEnabled()) {
                String errorMsg = "Peer " + invitedPeerId + " is not connected. Cannot invite it to a call.";
                Log.e(TAG, errorMsg);
                return;
            }

            NucleusCall invitationCall = ongoinCall.createInvitationCallFor(invitedPeerId,timeoutInSeconds);
            if (isIceConnected)
                peer.sendCallToPeerAsync(invitationCall);
            else
                invitedOfflinePeerToCall(invitationCall,invitedPeerId);

            handleCall(ongoinCall);
        }

    }

    /**
     * Participants come from the given peers in order, the local peer is host, and the timeout is
     * scheduled before audio goes to each peer. The call is returned at once while handleCall
     * processes it later. An empty list yields a broadcast with no participants.
     */
    public NucleusCall startBroadcastCall(List<NucleusPeer> peerList, int timeout){

        List<String> participantList = new ArrayList<String>();
        for (NucleusPeer peer : peerList) {
            participantList.add(peer.getPeerId());
        }

        NucleusCall call = NucleusCall.createBroadcastCall(PeerConnectionClient.GetLocalPeerId(), participantList, timeout);
        call.scheduleTimeout(timeout);

        for (NucleusPeer peer : peerList) {
            peer.broadcastAudio(call);
        }

        handleCall(call);
        return call;
    }

    /**
     * Returns false for null or non-broadcast calls. An established broadcast ends through end()
     * and that result is returned. Otherwise the call is marked Cancelled, each known participant
     * gets endCall, and it is submitted as a local event so onCancelled clears it from setup or
     * the queue.
     */
    public boolean endBroadcastCall(NucleusCall nucleusCall){
        boolean result = true;

        if (nucleusCall != null && nucleusCall.getType() == NucleusCall.CallType.Broadcast) {

            NucleusCall.CallState callState = nucleusCall.getState();
            if (callState == NucleusCall.CallState.Established) {
                result = nucleusCall.end();
            } else {
                nucleusCall.setState(NucleusCall.CallState.Cancelled);

                for (String peerId : nucleusCall.getParticipantsIds()) {
                    NucleusPeer peer = peers.get(peerId);
                    if (peer != null) {
                        peer.endCall();
                    }
                }

                handleCall(nucleusCall, true);
            }
        } else result = false;

        return result;
    }

    /**
     * Runs under the peers lock. A known peer gets the new connection client attached and its
     * connection state announced. An unknown id gets a new peer, which is stored and reported to
     * family-data listeners while the lock is held. Either way the peer is asked to report its
     * properties with 1000.
     */
    @Override
    public void onPeerConnected(PeerConnectionClient peerConnectionClient){
        Log.i(TAG, "Peer Connected: " + peerConnectionClient.GetRemotePeerId());
        synchronized (peers){
            NucleusPeer peer = peers.get(peerConnectionClient.GetRemotePeerId());
            if (peer != null){
                peer.attachPeerConnectionClient(peerConnectionClient);
                peer.notifyConnectionStateChanged();
            }else{
                peer = new NucleusPeer(peerConnectionClient.GetRemotePeerId());
                peer.attachPeerConnectionClient(peerConnectionClient);
                peers.put(peerConnectionClient.GetRemotePeerId(),peer);
                synchronized (familyDataEventsListeners) {
                    for (FamilyDataEventsListener familyDataEventsListener : familyDataEventsListeners) {
                        familyDataEventsListener.onUnknownPeerConnected(peer);
                    }
                }
            }
            peer.reportPropertiesToRemotePeer(1000);
        }
    }

    /**
     * The RTC client's callback, separate from the call-state handler with the same name. It runs
     * on the caller's thread, not the call-handler thread. Failure is checked on the call being
     * set up first; only when none exists is the ongoing call checked, and only while it is
     * inviting.
     */
    @Override
    public void onPeerDisconnected(PeerConnectionClient peerConnectionClient){
        Log.i(TAG, "Peer Disconnected: " + peerConnectionClient.GetRemotePeerId());
        NucleusPeer peer = getPeer(peerConnectionClient.GetRemotePeerId());
        Log.i(TAG, "Peer Disconnected - found peer: " + peer);

        if (peer != null) {
            Log.i(TAG, "Peer Disconnected - notifying connection state changed.");
            peer.notifyConnectionStateChanged();
            // The call-handler thread may clear these fields meanwhile, so each is read once.
            NucleusCall preEstablishedCall = currentlyPreEstablishedHandledCall;
            NucleusCall ongoingCall = ongoinCall;
            if (preEstablishedCall != null){
                Log.i(TAG, "Pre established call on state: "+preEstablishedCall.getState().name());
                preEstablishedCall.checkIfCallFailedForPeer(peerConnectionClient.GetRemotePeerId());
            }else{
                if (ongoingCall != null && ongoingCall.getState() == NucleusCall.CallState.Invite){
                    Log.i(TAG, "ongoing call on state: "+ongoingCall.getState().name());
                    ongoingCall.checkIfCallFailedForPeer(peerConnectionClient.GetRemotePeerId());
                }
            }
        }else{
            Log.e(TAG, "Non Existing Peer Has Disconnected.");
        }
        Log.i(TAG, "Peer Disconnected - end.");
    }

    /**
     * Queued on the call-handler thread so closing a peer is ordered with call-state handling.
     */
    @Override
    public void onPeerClosed(final String peerId){
        Log.i(TAG, "Peer Closed: " + peerId);
        callHandlerExecutor.execute(new Runnable() {

            @Override
            public void run() {
                handlePeerClosed(peerId);
            }
        });
    }

    @Override
    public void onUserMessage(String strMessage, boolean isBinaryMessage) {

    }

    /**
     * Forwards the signaling connection state to each communication listener, under the list's
     * lock.
     */
    @Override
    public void onSignalingServerConnectionStateChanged(boolean value) {
        synchronized (nucleusCommunicationEventsListeners) {
            for (NucleusCommunicationEventsListener nucleusCommunicationEventsListener: nucleusCommunicationEventsListeners) {
                nucleusCommunicationEventsListener.onSignalingConnectionStateChanged(value);
            }
        }
    }

    @Override
    public void onNotCompatibleRemotePeer(String peerId, String externalVersion) {

    }

    @Override
    public void onCameraAlreadyOpen(){

    }

    @Override
    public void onAudioManagerInitialized() {
        notifyAudioInitialized();
    }

    /**
     * Forwarded as received; with no stats listener set, the numbers are dropped.
     */
    @Override
    public void onEncoderStats(int potentialEncodeFps, int capturedFps, int framesDropped, int kbps, int availableKbps,
                               int widthRequested, int heightRequested, int qpAverage) {

        if (callStatsListener != null)
            callStatsListener.onCallStats(potentialEncodeFps, capturedFps, framesDropped, kbps, availableKbps,
                    widthRequested, heightRequested, qpAverage);
    }

    /**
     * Ignored before startCommunication or after dispose, when no client exists.
     */
    @Override
    public void onNetworkStatusChanged(boolean status) {
        if (webrtc != null) {
            if (status)
                webrtc.onNetworkConnected();
            else webrtc.onNetworkDisconnected();
        }
    }

    /**
     * Changes only the flag: nothing is started or stopped. It decides whether startCommunication
     * and restartCommunication are accepted.
     */
    public void setStarted(boolean isStarted){
        this.isStarted = isStarted;
    }

    /**
     * onVideoRenderReady fires at the end of startCommunication, onAudioInitialized when the
     * client reports its audio manager ready, and onSignalingConnectionStateChanged with the
     * signaling callback's value.
     */
    public interface NucleusCommunicationEventsListener {
        void onSignalingConnectionStateChanged(Boolean value);
        void onAudioInitialized();
        void onVideoRenderReady();
        void onActivityDetected();
    }
}
