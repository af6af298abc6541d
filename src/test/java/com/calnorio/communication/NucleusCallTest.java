/*
 * Exercises NucleusCall's state rules and JSON form by building calls with the factory methods, or
 * rebuilding them from JSON with a chosen state, and walking one set of transitions per test. Each
 * step checks whether the transition method returned true and which state, previous state and
 * initiator followed. setUp fixes the local peer id to "me", which decides whether the local side
 * is host or guest and who is recorded as initiator. Timeouts run on real time, so two tests sleep
 * past them.
 */
package com.calnorio.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnorio.communication.NucleusCall.CallState;
import com.calnorio.communication.NucleusCall.CallType;
import com.calnorio.webrtc.PeerConnectionClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** The call's state rules and its JSON form, as peers exchange it (without a running call handler). */
@RunWith(com.calnorio.testsupport.AppTestRunner.class)
public class NucleusCallTest {

    @Before
    public void setUp() {
        // The expected initiator "me" and the host-versus-guest outcome of end() below both depend
        // on this id, so it is set before every test.
        PeerConnectionClient.SetLocalPeerId("me");
    }

    /**
     * Serialises a call hosted by host with "me" as callee, overwrites its state and parses it
     * back; this yields a call already in Received, Interrupting or Established without running an
     * exchange.
     */
    private static NucleusCall received(String host, String state) throws Exception {
        JSONObject json = NucleusCall.createInitiatedCall(host, "me", CallType.Video, 60).toJSON();
        json.put("state", state);
        return NucleusCall.createCallFromJSONMessage(json.toString());
    }

    @Test
    public void outgoingCallCancelsOnlyWhileInitiatedAndStopsItsTimeout() throws Exception {
        // The 1500 ms sleep below is meant to outlast this timeout of 1, so the unchanged
        // Cancelled state shows that cancel() stopped the timer.
        NucleusCall call = NucleusCall.createInitiatedCall("me", "hub", CallType.Audio, 1);
        assertFalse("only an incoming call can be answered", call.answer());
        assertFalse("only an incoming call can be rejected", call.reject());

        assertTrue(call.cancel());
        assertEquals(CallState.Cancelled, call.getState());
        Thread.sleep(1500);
        assertEquals("a cancelled call does not time out", CallState.Cancelled, call.getState());
        // A second cancel is refused because the call is no longer Initiated.
        assertFalse(call.cancel());

        // A timeout of 0 must fire within the 500 ms sleep, and the timed-out state is credited to
        // the caller "me".
        NucleusCall unanswered = NucleusCall.createInitiatedCall("me", "hub", CallType.Audio, 0);
        Thread.sleep(500);
        assertEquals(CallState.TimedOut, unanswered.getState());
        assertEquals("me", unanswered.getCallStateInitiatorId());
    }

    @Test
    public void incomingCallAnswersOnceAndATimeoutThenOnlyEndsTheInvitation() throws Exception {
        NucleusCall call = received("hub", "Received");
        assertTrue(call.answer());
        assertEquals(CallState.Established, call.getState());
        assertEquals(CallState.Received, call.getPrevState());
        assertEquals("me", call.getCallStateInitiatorId());
        assertFalse(call.answer());
        assertFalse(call.reject());

        // Once established, a timeout leaves the call's state alone and is recorded only as the
        // invitation state.
        call.timeoutCall();
        assertEquals(CallState.Established, call.getState());
        assertEquals(CallState.TimedOut, call.getInvitationState());

        NucleusCall rejected = received("hub", "Interrupting");
        assertTrue(rejected.reject());
        assertEquals(CallState.Rejected, rejected.getState());
        assertFalse(rejected.end());
    }

    @Test
    public void hostEndsTheCallForAllWhileAGuestOnlyQuitsIt() throws Exception {
        // Hosted by "hub", so "me" is a guest: end() just removes "me" from the participants and
        // sets PeerQuited.
        NucleusCall asGuest = received("hub", "Received");
        asGuest.answer();
        assertTrue(asGuest.end());
        assertEquals(CallState.PeerQuited, asGuest.getState());
        assertEquals("me", asGuest.getQuitedParticipantId());
        assertFalse(asGuest.isParticipant("me"));
        assertTrue("the host stays in the call", asGuest.isParticipant("hub"));

        // Hosted by "me", so end() closes the whole call as Ended.
        NucleusCall asHost = received("me", "Established");
        assertTrue(asHost.end());
        assertEquals(CallState.Ended, asHost.getState());
    }

    @Test
    public void jsonRoundTripKeepsTheCallAndAMissingFieldFails() throws Exception {
        // Quitting "tablet" before serialising checks that the quit participant survives the round
        // trip.
        NucleusCall call = NucleusCall.createBroadcastCall("me", Arrays.asList("hub", "tablet"), 0);
        call.quitParticipant("tablet");
        JSONObject json = call.toJSON();
        assertEquals("call", json.getString("nucleusCommunicationType"));

        NucleusCall copy = NucleusCall.createCallFromJSONMessage(json.toString());
        assertTrue(copy.equals(call));
        assertEquals(CallType.Broadcast, copy.getType());
        assertEquals(CallState.Initiated, copy.getState());
        assertEquals(CallState.Initiated, copy.getPrevState());
        assertEquals("me", copy.getHostId());
        assertEquals("tablet", copy.getQuitedParticipantId());
        assertEquals("me", copy.getCallStateInitiatorId());
        assertTrue(copy.isParticipant("hub"));
        assertFalse(copy.isParticipant("tablet"));

        // Dropping one required field must make parsing throw with the creating-from-JSON reason
        // rather than return a partial call.
        json.remove("callStateInitiatorId");
        try {
            NucleusCall.createCallFromJSONMessage(json.toString());
            fail("a call without its initiator must not be read");
        } catch (NucleusCommunicationException e) {
            assertEquals(NucleusCommunicationException.Reason.CREATING_CALL_FROM_JSON_FAILED, e.reason());
        }
    }
}
