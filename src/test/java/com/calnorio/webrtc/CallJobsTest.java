/*
 * Starts the app's global NucleusCommunication against the signaling server and hubs that Launcher
 * provides, then checks calls, property exchange and reconnection from both ends. The app side is
 * seen through peers, calls and the two events listeners, and the hub side through Hub queries.
 * start runs before each test and returns only once the first hub is connected both ways; stop
 * stops and disposes the communication afterwards. The call listener keeps every state it sees as
 * an "id:State" string, and signalingUp counts each report that signaling is up, so a test can
 * assert transitions that have already passed. await idles the main looper between polls, so work
 * posted to it runs while the test thread waits.
 */
package com.calnorio.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCall.CallState;
import com.calnorio.communication.NucleusCall.CallType;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.NucleusPeer;
import com.calnorio.communication.interfaces.NucleusCallEventsListener;
import com.calnorio.testsupport.Servers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import stubs.Launcher;
import stubs.hub.Hub;

/** The calls jobs, through NucleusCommunication as the app starts it, against the signaling replacement and hub stand-ins. */
@RunWith(com.calnorio.testsupport.AppTestRunner.class)
public class CallJobsTest {

    /**
     * Holds the instance from GetGlobal so stop can reach it. It stays null if start fails before
     * the assignment, and stop checks for that.
     */
    private NucleusCommunication communication;
    private String me, hubId;
    /**
     * The first hub, whose answer mode and properties start resets before every test.
     */
    private Hub hub;
    /**
     * A copy-on-write list, so the test thread can read contains while entries are being added.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Reads 1 after start and 2 after one reconnect; the reconnect tests compare against exactly
     * these counts.
     */
    private final AtomicInteger signalingUp = new AtomicInteger();

    /** The parameters NucleusWebRTCManager gives startCommunication. */
    private static JSONObject appParameters() throws Exception {
        // Host and port come from system properties, with a fallback host and port 443 when they
        // are unset.
        return new JSONObject().put("useLevelControl", true).put("useOpenSLES", false)
                .put("videoCodecHwAcceleration", true).put("nucleusSingleEncoderMode", true)
                .put("useNoiseSuppression", true).put("captureToTexture", true)
                .put("useDelayAgnosticEchoCancellation", true).put("activateSecurityDetection", false)
                .put("useExtendedFilterEchoCancellation", false).put("useEchoCancellation", false)
                .put("useHighpassFilter", false).put("useAutoGainControl", false)
                .put("useExperimentalAutoGainControl", false).put("useExperimentalNoiseSuppression", false)
                .put("audioCodec", "opus").put("videoCodec", "H264")
                .put("signalingServerUrl", System.getProperty("nucleus.signaling.host", "signaling.videocall.example"))
                .put("signalingServerPort", System.getProperty("nucleus.signaling.port", "443"))
                .put("videoWidth", 1280).put("videoHeight", 720).put("callPlayoutVolumePercentage", 100);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of idling plus a 25 ms sleep, so roughly 15 s. The last check runs
        // after the loop, so a timeout fails with the given message.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void awaitConnected(String peerId) throws InterruptedException {
        Hub other = Launcher.hub(peerId);
        // Requires both directions: the app's peer exists and is connected, and the hub reports a
        // connection to this member.
        await(peerId + " connected", () -> communication.getPeer(peerId) != null
                && communication.getPeer(peerId).getIsConnected() && other.isConnectedTo(me));
    }

    /**
     * True if the listener ever reported the call in this state, even if the call has since moved
     * on.
     */
    private boolean saw(NucleusCall call, CallState state) {
        return calls.contains(call.getId() + ":" + state);
    }

    private NucleusCall ongoing(CallState state) {
        NucleusCall call = communication.getOngoingCall();
        // Yields the call only while it is in the given state, otherwise null, so it works as a
        // wait condition.
        return call != null && call.getState() == state ? call : null;
    }

    @Before
    public void start() throws Exception {
        Servers.start();
        // A ping interval of 1000 ms lets the reconnect tests notice a missing pong quickly.
        WebSocketClient.pingIntervalMs = 1000;
        me = Launcher.memberId();
        hubId = Launcher.hubIds().get(0);
        hub = Launcher.hub(hubId);
        // Hubs live as long as the servers, so each test resets the answer mode and sets all three
        // properties to false.
        hub.setCallAnswer(Hub.CallAnswer.ANSWER);
        hub.setProperties(false, false, false);
        // A real activity hosts the FrameLayout that startCommunication receives as the video
        // holder.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout videoViewHolder = new FrameLayout(activity);
        activity.setContentView(videoViewHolder);
        communication = NucleusCommunication.GetGlobal();
        communication.addNucleusCallEventsListener(new NucleusCallEventsListener() {
            @Override public void onCall(NucleusCall call) { calls.add(call.getId() + ":" + call.getState()); }
            @Override public void callStartedWithOfflinePeer(NucleusCall call) { }
            @Override public void invitedOfflinePeerToCall(NucleusCall call, String peerId) { }
        });
        communication.addNucleusCommunicationEventsListener(new NucleusCommunication.NucleusCommunicationEventsListener() {
            @Override public void onSignalingConnectionStateChanged(Boolean value) { if (value) signalingUp.incrementAndGet(); }
            @Override public void onAudioInitialized() { }
            @Override public void onVideoRenderReady() { }
            @Override public void onActivityDetected() { }
        });
        communication.startCommunication(me, Launcher.familyId(), new ArrayList<String>(), videoViewHolder, appParameters());
        // Turning privacy on here is what the property test expects the hub to see.
        communication.setIsOnPrivacyMode(true);
        awaitConnected(hubId);
    }

    @After
    public void stop() throws InterruptedException {
        if (communication == null) {
            return;
        }
        Thread.sleep(300); // lets messages in flight land before the peers close
        // As the app logs out.
        communication.stopCommunication();
        communication.dispose();
    }

    @Test
    public void connectsToTheHubAndTradesProperties() throws Exception {
        NucleusPeer peer = communication.getPeer(hubId);
        // The hub's properties were set to false in start, so the app's peer must show privacy
        // off. The app turned privacy on, so the hub must see true.
        await("hub's properties reach the app", () -> !peer.getIsOnPrivacyMode());
        await("app's properties reach the hub", () -> Boolean.TRUE.equals(hub.propertyOf(me, "isOnPrivacyMode")));
    }

    @Test
    public void outgoingCallAnsweredThenEnded() throws Exception {
        NucleusCall call = communication.getPeer(hubId).initiateCall(CallType.Video, 30);
        await("hub answers", () -> ongoing(CallState.Established) != null);
        assertEquals("Established", hub.callState(call.getId()));
        // The hub reports its media with this member as two directions joined by a slash: both
        // SEND_RECEIVE while the call is established and both INACTIVE once it ends.
        await("media both ways", () -> "SEND_RECEIVE/SEND_RECEIVE".equals(hub.mediaWith(me))
                && communication.getPeer(hubId).getIsOnCall());

        // end must return true, and the call must then read Ended on both sides with no ongoing
        // call left.
        assertTrue(ongoing(CallState.Established).end());
        await("call ends on both sides", () -> communication.getOngoingCall() == null && saw(call, CallState.Ended)
                && "Ended".equals(hub.callState(call.getId())));
        await("media stops", () -> "INACTIVE/INACTIVE".equals(hub.mediaWith(me)) && !communication.getPeer(hubId).getIsOnCall());
    }

    @Test
    public void callDeclinedByTheHub() throws Exception {
        hub.setCallAnswer(Hub.CallAnswer.DECLINE);
        NucleusCall call = communication.getPeer(hubId).initiateCall(CallType.Audio, 30);
        await("declined", () -> saw(call, CallState.Rejected));
        assertNull(communication.getActiveCall());
    }

    @Test
    public void callNotAnsweredTimesOut() throws Exception {
        hub.setCallAnswer(Hub.CallAnswer.RING);
        // With the hub only ringing, the 1 passed here instead of 30 lets the call reach TimedOut
        // on both sides within the wait.
        NucleusCall call = communication.getPeer(hubId).initiateCall(CallType.Video, 1);
        await("timed out on both sides", () -> saw(call, CallState.TimedOut) && "TimedOut".equals(hub.callState(call.getId())));
        assertNull(communication.getActiveCall());
    }

    @Test
    public void incomingCallFromTheHubAnswered() throws Exception {
        // The hub places the call and returns its id, and the app must show that id as its active
        // call in Received state before answering.
        String id = hub.call(me, "Video");
        await("call rings", () -> communication.getActiveCall() != null && communication.getActiveCall().getState() == CallState.Received);
        assertEquals(id, communication.getActiveCall().getId());
        assertTrue(communication.getActiveCall().answer());
        await("answered on both sides", () -> ongoing(CallState.Established) != null && "Established".equals(hub.callState(id)));
        await("media both ways", () -> "SEND_RECEIVE/SEND_RECEIVE".equals(hub.mediaWith(me)));
        await("media commands taken again", () -> communication.getPeer(hubId).getMediaCommandsAvailable());
    }

    @Test
    public void secondHubJoinsAnOngoingCall() throws Exception {
        String secondId = Launcher.hubIds().get(1);
        // The second hub must be connected before it can be invited.
        awaitConnected(secondId);
        NucleusCall call = communication.getPeer(hubId).initiateCall(CallType.Audio, 30);
        await("first hub answers", () -> ongoing(CallState.Established) != null);

        // Waits until the ongoing call lists the second hub, then checks the first hub is still a
        // participant and the second hub holds the same call id as Established.
        communication.getPeer(secondId).inviteToOngoingCall(30);
        await("second hub joins", () -> ongoing(CallState.Established) != null
                && ongoing(CallState.Established).getParticipantsIds().contains(secondId));
        assertTrue(communication.getOngoingCall().getParticipantsIds().contains(hubId));
        assertEquals("Established", Launcher.hub(secondId).callState(call.getId()));
    }

    @Test
    public void propertyChangesReachTheOtherSide() throws Exception {
        NucleusPeer peer = communication.getPeer(hubId);
        // All three hub modes switch on at once, and each one must show on the app's peer.
        hub.setProperties(true, true, true);
        await("hub's modes reach the app", () -> peer.getIsOnPrivacyMode() && peer.getIsOnDoNotDisturb() && peer.getOnMonitorMode());

        communication.setIsOnDoNotDisturbMode(true);
        communication.setIsOnMonitorMode(true);
        await("app's modes reach the hub", () -> Boolean.TRUE.equals(hub.propertyOf(me, "isOnDoNotDisturb"))
                && Boolean.TRUE.equals(hub.propertyOf(me, "isOnMonitorMode")));
    }

    @Test
    public void reconnectsAfterTheSignalingConnectionStopsAnswering() throws Exception {
        // Exactly one up event must come before the pongs stop; a second event proves the app
        // dropped the silent connection and connected again.
        await("connected", () -> signalingUp.get() == 1);
        Launcher.signaling().stopAnsweringPings(me);
        await("reconnected after the missing pong", () -> signalingUp.get() == 2);

        communication.setIsOnDoNotDisturbMode(true);
        // A property change after the reconnect shows that messages travel over the new
        // connection.
        await("messages flow again", () -> Boolean.TRUE.equals(hub.propertyOf(me, "isOnDoNotDisturb")));
    }

    @Test
    public void leavingWhileTheSignalingConnectionIsLostStaysOut() throws Exception {
        // Counts the server's connections so the wait can tell when the app's silent one is
        // dropped. stopCommunication then runs while the link is down, and signalingUp must stay
        // at 1.
        int open = Launcher.signaling().getConnections().size();
        Launcher.signaling().stopAnsweringPings(me);
        await("connection given up", () -> Launcher.signaling().getConnections().size() == open - 1);
        communication.stopCommunication();
        Thread.sleep(6000); // the reconnect was due 5 s after the loss
        assertEquals(1, signalingUp.get());
    }

    @Test
    public void userDataWithAPercentSignFromAPeerNotYetConnectedKeepsTheConnection() throws Exception {
        int open = Launcher.signaling().getConnections().size();
        // Opens a raw socket on the family's path as a peer the app has not met and sends userData
        // whose value contains a percent sign.
        WebSocket newHub = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:"
                + System.getProperty("nucleus.signaling.port") + "/" + Launcher.familyId()).build(), new WebSocketListener() { });
        newHub.send(new JSONObject().put("type", "userData").put("to", "All").put("peerId", "hub-coming-up")
                .put("userData", "{\"humidity\":\"40%\"}").toString());
        await("new hub connected", () -> Launcher.signaling().getConnections().size() == open + 1);
        Thread.sleep(1000); // the message reaches the app
        // After a second the count is still one above the start, so neither the new socket nor the
        // app's connection was dropped.
        assertEquals(open + 1, Launcher.signaling().getConnections().size());
        // Closes with status 1000, a normal closure, so the socket does not carry over into the
        // next test.
        newHub.close(1000, null);
    }
}
