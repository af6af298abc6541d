/*
 * Models one call's state and participant list, and turns local user actions and remote peer
 * events into state changes that are passed to NucleusCommunication.GetGlobal().handleCall for
 * signalling. Calls come from the static factories (outbound, broadcast, or parsed from a JSON
 * message) or from cloning an existing call. Invitations, peer-disconnect notices and invitee
 * failures are sent as clones, so the signalled object can be in a different state from this one.
 * setState records the previous state and cancels the pending timeout on certain transitions;
 * scheduled timeouts run timeoutCall on the shared thread pool. Listeners added through
 * addEventsHandler hear about participant-list changes, and toJSON and createCallFromJSONMessage
 * use the keys in NucleusCommunicationMessaging.
 */
package com.calnorio.communication;

import android.util.Log;

import com.calnorio.webrtc.PeerConnectionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NucleusCall
{
    /** Types **/
    // //////////////////////////////////////////////////////////////////////////////
    public enum CallType
    {
        Audio,
        Video,
        /**
         * Set only by createBroadcastCall in this class, and such calls get no timeout schedule.
         */
        Broadcast,
        Monitor
    }

    public enum CallState
    {
        /**
         * Used both for callState and for the separate invitationState field; in this class
         * invitationState takes only StandBy, Initiated, Established, Rejected, Failed, Cancelled
         * and TimedOut.
         */
        Created, Initiated, Cancelled, TimedOut, Received, Interrupting, Rejected, Established, Invite, PeerQuited, Ended, StandBy, PeerDisconnected, Failed;
    }

    public enum Property
    {
        /**
         * The only property reported to listeners; it is sent after a join, quit, disconnect or
         * updateParticipants.
         */
        participantsIds,
    }

    /** Fields **/
    // //////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "NucleusCall";

    /**
     * A fresh UUID string for calls created here, or the id read from a message; equals compares
     * calls by this alone, so a clone matches its source.
     */
    private String id;
    private CallType callType;
    private CallState callState;

    /**
     * Tracks a pending invitation apart from callState, so an ongoing call can carry the outcome
     * of an invite; it starts at StandBy and is reset to it by clearInviteStatus and
     * clearInviteStatusIn.
     */
    private CallState invitationState = CallState.StandBy;
    /**
     * Written by setState before each change; the factories seed it with Created for new calls,
     * and with the same value as callState for parsed ones.
     */
    private CallState prevCallState;
    /**
     * The host is kept out of participantsIds, but isParticipant and getParticipantsIds still
     * treat it as a member.
     */
    private String hostId = "";
    /**
     * Reads and removals synchronize on the list object itself; updateParticipants swaps in a
     * different list object.
     */
    private ArrayList<String> participantsIds = new ArrayList<String>(4);
    /**
     * Not written by toJSON; peerDisconnected and checkIfCallFailedForPeer compare peer ids
     * against it to pick out the invitee.
     */
    private String invitedParticipantId = "";
    private String quitedParticipantId = "";
    private String joinedParticipantId = "";
    /**
     * The peer behind the latest state change; each control method sets it before signalling so
     * the receiving side can tell who acted.
     */
    private String callStateInitiatorId = "";
    private String disconnectedPeerId = "";
    /**
     * Set only by createInvitationCallFor and not copied by clone; getLastTimeoutInSeconds returns
     * 0 until then.
     */
    private int timeoutInSeconds;
    /**
     * Handle of the pending timeout task, or null when none is pending; clearTimeout cancels it,
     * and timeoutCall drops it after firing. clone does not copy it, so a copy has no timer of its
     * own.
     */
    private ScheduledFuture<?> timeoutSchedule = null;

    /**
     * Listeners for property changes; add, remove, notify and dispose all synchronize on this
     * list.
     */
    private ArrayList<NucleusCallEventsHandler> eventsDelegates = new ArrayList<NucleusCallEventsHandler>(3);

    /** Interface **/
    // //////////////////////////////////////////////////////////////////////////////
    public interface NucleusCallEventsHandler
    {
        /**
         * Called while the listener list is locked, on the thread that changed the property.
         */
        public void onPropertyChanged(Property property);
    }

    /** Getters **/
    // //////////////////////////////////////////////////////////////////////////////
    public String getId()
    {
        return id;
    }

    public CallType getType()
    {
        return callType;
    }

    public CallState getState()
    {
        return callState;
    }

    public CallState getInvitationState()
    {
        return invitationState;
    }

    /**
     * Returns a new list of the other parties: the host first unless the host is the local peer,
     * then each listed participant except the local peer. Example: local peer B, host A, list [B,
     * C] gives [A, C].
     */
    public ArrayList<String> getParticipantsIds()
    {
        Log.i(TAG, "getParticipantsIds = " + participantsIds.toString());
        // lock the array so it will always represent the same state (no modifications while this method is running)
        synchronized (participantsIds)
        {
            int size = participantsIds.size();
            ArrayList<String> participantsClone = new ArrayList<String>(size);
            // remove local peer from list (we are also a participant but it isn't necessary to be included in the list)
            if (!hostId.equals(PeerConnectionClient.GetLocalPeerId()))
            {
                participantsClone.add(hostId);
            }
            for (String participantid : participantsIds)
            {
                if (!participantid.equals(PeerConnectionClient.GetLocalPeerId()))
                {
                    participantsClone.add(participantid);
                }
            }
            return participantsClone;
        }
    }

    public String getQuitedParticipantId()
    {
        return quitedParticipantId;
    }

    public String getJoinedParticipantId()
    {
        return joinedParticipantId;
    }

    public String getHostId()
    {
        return hostId;
    }

    public String getInvitedId()
    {
        return invitedParticipantId;
    }

    public String getCallStateInitiatorId()
    {
        return callStateInitiatorId;
    }

    public String getDisconnectedPeerId()
    {
        return disconnectedPeerId;
    }

    public void setCallStateInitiatorId(String callStateInitiatorId)
    {
        this.callStateInitiatorId = callStateInitiatorId;
    }

    /** Events Handlers **/
    // //////////////////////////////////////////////////////////////////////////////
    public void addEventsHandler(NucleusCallEventsHandler eventsHandler)
    {
        // make sure this handler is not added yet
        synchronized (eventsDelegates)
        {
            // Duplicates are refused with an error log, so a handler is notified once per change.
            if (!eventsDelegates.contains(eventsHandler))
            {
                eventsDelegates.add(eventsHandler);
            } else
            {
                Log.e(TAG, "This Events Handler already added.");
            }
        }
    }

    public void removeEventsHandler(NucleusCallEventsHandler eventsHandler)
    {
        synchronized (eventsDelegates)
        {
            // Removing a handler that was never added only logs an error.
            if (eventsDelegates.contains(eventsHandler))
            {
                eventsDelegates.remove(eventsHandler);
            } else
            {
                Log.e(TAG, "Cannot remove Events Handler that was never added.");
            }
        }
    }

    /** Public **/
    // //////////////////////////////////////////////////////////////////////////////
    public Boolean isParticipant(String deviceEndpointId)
    {
        // True when the id is the host or is in the list, so the local peer counts when it is
        // either.
        Boolean result = false;

        // lock the participants array so we will get a valid answer even if it's being altered by another thread at the same time
        synchronized (participantsIds)
        {
            if (hostId.equals(deviceEndpointId) || participantsIds.contains(deviceEndpointId))
            {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString()
    {

        try
        {
            // Gives the JSON text of the call; if serialization fails the error is logged and null
            // is returned.
            return toJSON().toString();
        } catch (NucleusCommunicationException e)
        {
            Log.e(TAG, "Exception: " + e.reason().name() + ": " + e.getMessage());
            return null;
        }
    }

    public boolean equals(NucleusCall otherCall)
    {
        // Compares by id only, and dereferences otherCall directly.
        return id.equals(otherCall.id);
    }

    /** public functions for call control **/
    // //////////////////////////////////////////////////////////////////////////////
    public boolean cancel()
    {
        Log.i(TAG, "cancel");

        // The host is recorded as the initiator even when the method then returns false.
        callStateInitiatorId = hostId;
        boolean success = true;

        // Runs before the state check, so the timeout is cancelled even when the call is in the
        // wrong state and the method returns false.
        clearTimeout();

        // got cancel of outbound call
        if (callState == CallState.Initiated)
        {

            // The outbound call has not been answered yet, so it moves to Cancelled; setState
            // clears any timeout left, and handleCall sends the new state.
            setState(CallState.Cancelled);
            // NucleusCommunication will handle the signalling
            NucleusCommunication.GetGlobal().handleCall(this);

        } else
        // got cancel on an invitation
        if ( (callState == CallState.Invite || callState == CallState.Ended) && invitationState == CallState.Initiated)
        {

            // An invitation is pending on a call in Invite or Ended, so only invitationState
            // changes to Cancelled and callState is left alone.
            invitationState = CallState.Cancelled;
            // NucleusCommunication will handle the signalling
            NucleusCommunication.GetGlobal().handleCall(this);
        } else
        {
            Log.e(TAG, "Cancel Call called on wrong state: " + getState());
            success = false;
        }

        return success;
    }

    public boolean reject()
    {
        boolean success = false;
        Log.i(TAG, "reject - current call state: " + callState);

        // Only an incoming call that is still ringing (Received or Interrupting) can be rejected;
        // in any other state nothing changes and false is returned.
        if (callState == CallState.Received || callState == CallState.Interrupting)
        {
            setState(CallState.Rejected);
            callStateInitiatorId = PeerConnectionClient.GetLocalPeerId();
            // NucleusCommunication will handle the signalling
            NucleusCommunication.GetGlobal().handleCall(this);
            success = true;
        } else
        {
            Log.e(TAG, "Reject Call called on wrong state: " + getState());
        }

        return success;
    }

    public boolean answer()
    {
        boolean success = false;

        // Same states as reject. Moving from Received or Interrupting to Established clears no
        // timeout, because setState clears only after Initiated, Invite or Established.
        if (callState == CallState.Received || callState == CallState.Interrupting)
        {
            setState(CallState.Established);
            callStateInitiatorId = PeerConnectionClient.GetLocalPeerId();
            // NucleusCommunication will handle the signalling
            NucleusCommunication.GetGlobal().handleCall(this);
            success = true;
        } else
        {
            Log.e(TAG, "Answer Call called on wrong state: " + getState());
        }

        return success;
    }

    public boolean end()
    {
        boolean success = false;

        // Only an Established call can be ended; otherwise the method returns false and nothing is
        // signalled.
        if (callState == CallState.Established)
        {
            Log.i(TAG, "end call - current state Established");
            callStateInitiatorId = PeerConnectionClient.GetLocalPeerId();
            // When the host ends the call it ends for everyone (Ended). A non-host leaves
            // (PeerQuited); quitParticipant removes the local peer, records it as the quitter and
            // notifies listeners before handleCall runs.
            if (PeerConnectionClient.GetLocalPeerId().equals(hostId))
            {
                // notify all participants
                setState(CallState.Ended);
            } else
            {
                // update other participants
                setState(CallState.PeerQuited);
                Log.i(TAG, "Quit participant");
                quitParticipant(PeerConnectionClient.GetLocalPeerId());
            }

            // NucleusCommunication will handle the signalling
            NucleusCommunication.GetGlobal().handleCall(this);
            success = true;
        } else
        {
            Log.e(TAG, "End Call called on wrong state: " + getState() + ". Can be only on Established State.");
        }
        return success;
    }

    public void mute(Boolean isMute)
    {
        Log.i(TAG, "mute = " + isMute);
        // Turns local audio capture on or off through PeerConnectionClient; this method leaves the
        // call state untouched and does not call handleCall.
        PeerConnectionClient.enableAudioCapturing(!isMute);
    }

    /** Internal **/
    // //////////////////////////////////////////////////////////////////////////////
    private NucleusCall()
    {
    }

    @Override
    public NucleusCall clone()
    {
        // Copies ids and states, and gives the copy its own participant list so each list can
        // change apart from the other. Listeners, timeoutSchedule, timeoutInSeconds and
        // invitedParticipantId are not copied, so the copy starts with none, null, 0 and "".
        NucleusCall newCall = new NucleusCall();
        newCall.hostId = hostId;
        newCall.participantsIds = (ArrayList<String>) participantsIds.clone();
        newCall.callType = callType;
        newCall.prevCallState = prevCallState;
        newCall.callState = callState;
        newCall.invitationState = invitationState;
        newCall.callStateInitiatorId = callStateInitiatorId;
        newCall.id = id;
        newCall.quitedParticipantId = quitedParticipantId;
        newCall.joinedParticipantId = joinedParticipantId;
        newCall.disconnectedPeerId = disconnectedPeerId;
        return newCall;
    }

    /**
     * Adds only those received participant ids that are not already listed, and notifies listeners
     * once if any were added. Example: ours [B], received [B, C] gives [B, C] with one
     * notification. The sender of the state change is recorded as the joined participant.
     */
    public void anInvitedPeerJoinTheCall(NucleusCall receivedCall)
    {
        Boolean notify = false;
        callStateInitiatorId = receivedCall.callStateInitiatorId;
        joinedParticipantId = receivedCall.callStateInitiatorId;
        invitationState = CallState.Established;
        // If the call was in Invite, moving to Established makes setState cancel the invitation
        // timeout.
        setState(CallState.Established);

        synchronized (participantsIds)
        {
            for (String participantId : receivedCall.participantsIds)
            {
                if (!participantsIds.contains(participantId))
                {
                    Log.d(TAG, "Invited peer " + participantId + " has joined the call.");
                    participantsIds.add(participantId);
                    notify = true;
                }
            }
        }
        if (notify)
        {
            notifyPropertyChanged(Property.participantsIds);
        }
    }

    public void anInvitedPeerRejectedTheCall(NucleusCall receivedCall)
    {
        callStateInitiatorId = receivedCall.callStateInitiatorId;
        invitationState = CallState.Rejected;
        // Leaves the invite and returns the call to Established; coming from Invite, this also
        // clears the invitation timeout.
        setState(CallState.Established);
    }

    public void anInvitationFailed(NucleusCall receivedCall)
    {
        callStateInitiatorId = receivedCall.callStateInitiatorId;
        invitationState = CallState.Failed;
        // Same path as a rejection, but records Failed as the outcome of the invitation.
        setState(CallState.Established);
    }

    public void updateParticipants(ArrayList<String> participantsIds)
    {
        // Keeps the caller's list object itself, so the caller's later edits show up here;
        // listeners are notified even if the contents are unchanged.
        this.participantsIds = participantsIds;
        notifyPropertyChanged(Property.participantsIds);
    }

    public void clearSpecialParticipants()
    {
        Log.i(TAG, "clearSpecialParticipants");
        // Resets both to "", the value that marks no such participant.
        quitedParticipantId = "";
        joinedParticipantId = "";
    }

    public void clearInvitedParticipant()
    {
        Log.i(TAG, "clearInvitedParticipant");
        invitedParticipantId = "";
    }

    public void clearInviteStatus()
    {
        invitationState = CallState.StandBy;
    }

    public void clearInviteStatusIn(int milliseconds)
    {
        // Sets invitationState back to StandBy after the delay on the shared pool, whatever it
        // holds at that time; the task handle is not kept, so it cannot be cancelled.
        NucleusCommunication.GetGlobal().GetThreadPool().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                invitationState = CallState.StandBy;
            }
        }, milliseconds, TimeUnit.MILLISECONDS);
    }

    public void setInvitedParticipantId(String invitedParticipantId)
    {
        this.invitedParticipantId = invitedParticipantId;
    }

    /**
     * Builds an outbound one-to-one call with a fresh UUID and starts its timer; if nobody answers
     * in time, timeoutCall moves it from Initiated to TimedOut and signals it. The timeout
     * argument is not stored in timeoutInSeconds.
     */
    public static NucleusCall createInitiatedCall(final String hostId, String participantId, CallType callType, int timeoutInSeconds)
    {
        final NucleusCall theCall = new NucleusCall();
        theCall.hostId = hostId;
        theCall.participantsIds.add(participantId);
        theCall.callType = callType;
        theCall.prevCallState = CallState.Created;
        theCall.callState = CallState.Initiated;
        theCall.id = UUID.randomUUID().toString();
        theCall.quitedParticipantId = "";
        theCall.joinedParticipantId = "";
        theCall.invitedParticipantId = "";
        theCall.callStateInitiatorId = hostId;
        // The handle is stored so that answering, cancelling or rejecting can cancel the timer
        // through setState or clearTimeout.
        theCall.timeoutSchedule = NucleusCommunication.GetGlobal().GetThreadPool().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                theCall.timeoutCall();
            }
        }, timeoutInSeconds, TimeUnit.SECONDS);

        return theCall;
    }

    /**
     * Like createInitiatedCall but for many participants with type Broadcast; the ids are copied
     * into the call's own list.
     */
    public static NucleusCall createBroadcastCall(String hostId, List<String> participantIds, int timeout)
    {
        NucleusCall call = new NucleusCall();
        call.hostId = hostId;
        call.participantsIds.addAll(participantIds);
        call.callType = CallType.Broadcast;
        call.prevCallState = CallState.Created;
        call.callState = CallState.Initiated;
        call.id = UUID.randomUUID().toString();
        call.quitedParticipantId = "";
        call.joinedParticipantId = "";
        call.invitedParticipantId = "";
        call.callStateInitiatorId = hostId;
        // no timeout is scheduled for broadcast calls

        return call;
    }

    /**
     * Marks this call as inviting participantId (callState Invite, invitationState Initiated) and
     * starts the invitation timer on this call. It returns a separate Initiated copy that carries
     * the invitee in its participant list.
     */
    public NucleusCall createInvitationCallFor(String participantId, int timeoutInSeconds)
    {
        callStateInitiatorId = hostId;
        // A move from Established to Invite is not one that setState clears on, so a timeout that
        // is still pending stays in place until timeoutSchedule is overwritten below.
        setState(CallState.Invite);
        invitationState = CallState.Initiated;
        invitedParticipantId = participantId;
        this.timeoutInSeconds = timeoutInSeconds;

        // The timer belongs to this call, not to the returned copy; when it fires in Invite state,
        // only invitationState becomes TimedOut.
        timeoutSchedule = NucleusCommunication.GetGlobal().GetThreadPool().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                timeoutCall();
            }
        }, timeoutInSeconds, TimeUnit.SECONDS);

        return createInvitation(participantId);
    }

    private NucleusCall createInvitation(String participantId)
    {
        Log.i(TAG, "createInvitation");
        // The clone has no timer and no listeners, so its setState and the added participant do
        // not touch this call.
        NucleusCall invitationCall = clone();
        invitationCall.setState(CallState.Initiated);
        invitationCall.participantsIds.add(participantId);
        return invitationCall;
    }

    /**
     * Parses a call message; a missing key or a bad participants array leads to the logged
     * CREATING_CALL_FROM_JSON_FAILED exception. Unknown type or state names make valueOf throw
     * IllegalArgumentException, which is not caught here. invitationState is not read, so a parsed
     * call stays in StandBy.
     */
    public static NucleusCall createCallFromJSONMessage(String messageJSON) throws NucleusCommunicationException
    {
        Log.i(TAG, "createCallFromJSONMessage");
        NucleusCall theCall = new NucleusCall();
        try
        {
            JSONObject mes = new JSONObject(messageJSON);
            theCall.hostId = mes.getString(NucleusCommunicationMessaging.FIELD_HOST);
            theCall.callType = CallType.valueOf(mes.getString(NucleusCommunicationMessaging.FIELD_CALL_TYPE));
            theCall.callState = CallState.valueOf(mes.getString(NucleusCommunicationMessaging.FIELD_STATE));
            // A parsed call has no local history, so its previous state is set to its current one.
            theCall.prevCallState = theCall.callState;
            theCall.id = mes.getString(NucleusCommunicationMessaging.FIELD_ID);
            {
                // Participants are added in array order; the host is not expected in this array.
                JSONArray jsonArray = mes.getJSONArray(NucleusCommunicationMessaging.FIELD_PARTICIPANTS);

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    theCall.participantsIds.add(jsonArray.getString(i));
                }
            }

            theCall.quitedParticipantId = mes.getString(NucleusCommunicationMessaging.FIELD_QUITED_PARTICIPANT);
            theCall.joinedParticipantId = mes.getString(NucleusCommunicationMessaging.FIELD_JOINED_PARTICIPANT);
            theCall.callStateInitiatorId = mes.getString(NucleusCommunicationMessaging.FIELD_CALL_STATE_INITIATOR);
            return theCall;
        } catch (JSONException e)
        {
            // The success path returns inside the try, so reaching the lines below always ends in
            // the exception.
            e.printStackTrace();
        }

        Log.i(TAG, messageJSON);
        String errorMessage = "JSON ERROR WHEN CREATING CALL FROM JSON.";
        Log.e(TAG, errorMessage);
        throw new NucleusCommunicationException(NucleusCommunicationException.Reason.CREATING_CALL_FROM_JSON_FAILED, errorMessage);
    }

    /**
     * Builds the wire form of the call. invitationState is written but createCallFromJSONMessage
     * does not read it back; disconnectedPeerId and invitedParticipantId are not written.
     */
    public JSONObject toJSON() throws NucleusCommunicationException
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put(NucleusCommunicationMessaging.FIELD_TYPE, NucleusCommunicationMessaging.TYPE_CALL);
            data.put(NucleusCommunicationMessaging.FIELD_STATE, callState.name());
            data.put(NucleusCommunicationMessaging.FIELD_INVITATION_STATE, invitationState.name());
            data.put(NucleusCommunicationMessaging.FIELD_CALL_TYPE, callType.name());
            data.put(NucleusCommunicationMessaging.FIELD_ID, id);
            data.put(NucleusCommunicationMessaging.FIELD_HOST, hostId);
            {
                // The array keeps the list order, so a receiver rebuilds the same order.
                JSONArray jsonArray = new JSONArray(this.participantsIds);
                data.put(NucleusCommunicationMessaging.FIELD_PARTICIPANTS, jsonArray);
            }
            data.put(NucleusCommunicationMessaging.FIELD_QUITED_PARTICIPANT, quitedParticipantId);
            data.put(NucleusCommunicationMessaging.FIELD_JOINED_PARTICIPANT, joinedParticipantId);
            data.put(NucleusCommunicationMessaging.FIELD_CALL_STATE_INITIATOR, callStateInitiatorId);
            return data;
        } catch (JSONException e)
        {
            e.printStackTrace();
            String errorMessage = "JSON ERROR WHEN CONVERTING CALL TO JSON. " + e.getMessage();
            Log.e(TAG, errorMessage);
            throw new NucleusCommunicationException(NucleusCommunicationException.Reason.CREATING_JSON_FROM_CALL_FAILED, errorMessage);
        }
    }

    /** State and lifecycle **/
    // //////////////////////////////////////////////////////////////////////////////

    public CallState getPrevState()
    {
        return prevCallState;
    }

    /**
     * Records the old state, then cancels the timeout when leaving Initiated, Invite or
     * Established for Cancelled, Rejected or Established. Example: Invite to Established on a join
     * clears it; Received to Established, or anything to TimedOut or Failed, clears nothing.
     */
    public void setState(CallState state)
    {
        prevCallState = callState;
        callState = state;
        if ( (prevCallState == CallState.Initiated || prevCallState == CallState.Invite || prevCallState == CallState.Established)
                && (callState == CallState.Cancelled || callState == CallState.Rejected || callState == CallState.Established))
        {
            Log.i(TAG, "clearing timeout");
            clearTimeout();
        }
    }

    /**
     * Cancels any pending timeout and drops every listener; the state and participants are left as
     * they are.
     */
    public void dispose()
    {
        clearTimeout();

        synchronized (eventsDelegates)
        {
            eventsDelegates.clear();
        }
    }

    /**
     * Runs dispose after the delay on the shared pool; the task handle is not kept.
     */
    public void disposeIn(int milliseconds)
    {
        NucleusCommunication.GetGlobal().GetThreadPool().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                dispose();
            }
        }, milliseconds, TimeUnit.MILLISECONDS);
    }

    public int getLastTimeoutInSeconds()
    {
        // 0 unless createInvitationCallFor has run on this object.
        return timeoutInSeconds;
    }

    public void quitParticipant(String participantId)
    {
        // lock participants array to make sure no other thread is reading/changing it
        synchronized (participantsIds)
        {
            // ArrayList.remove drops the first matching id and does nothing if the id is absent,
            // but the id is still recorded and listeners are still notified.
            participantsIds.remove(participantId);
        }
        this.quitedParticipantId = participantId;
        notifyPropertyChanged(Property.participantsIds);
    }

    private void notifyPropertyChanged(Property property)
    {
        Log.i(TAG, "notifyPropertyChanged");
        // Handlers run on the caller's thread while the listener lock is held, so add and remove
        // calls from other threads wait until every handler returns.
        synchronized (eventsDelegates)
        {
            Log.i(TAG, "Notifying Property Changed of Call - property: " + property + ", number of event listeners: " + eventsDelegates.size());
            for (NucleusCallEventsHandler handler : eventsDelegates)
            {
                handler.onPropertyChanged(property);
            }
        }
    }

    /**
     * Runs from a scheduled task. An Initiated outbound call becomes TimedOut. In Invite or
     * Established only invitationState becomes TimedOut, so the ongoing call survives. Any other
     * state is forced to TimedOut.
     */
    public void timeoutCall()
    {
        Log.i(TAG, "timeoutCall = " + callState);

        // The local peer is recorded as the initiator, since the timeout was detected here.
        callStateInitiatorId = PeerConnectionClient.GetLocalPeerId();

        if (callState == CallState.Initiated)
        {
            setState(CallState.TimedOut);
        } else
        {
            // got timeout of invite or while established
            if (callState == CallState.Invite || callState == CallState.Established)
            {
                invitationState = CallState.TimedOut;
            } else
            {
                setState(CallState.TimedOut); // to make sure timeout closes the call
            }
        }

        // NucleusCommunication will handle the signalling
        NucleusCommunication.GetGlobal().handleCall(this);
        // The handle is dropped after firing, so a later clearTimeout has nothing to cancel.
        timeoutSchedule = null;
    }

    public void clearTimeout()
    {
        if (timeoutSchedule != null)
        {
            Log.i(TAG, "clearedTimeout");
            // cancel(true) also interrupts the task if it is already running; when no task is
            // pending, the method does nothing.
            timeoutSchedule.cancel(true);
            timeoutSchedule = null;
        }
    }

    public void peerDisconnected(String peerId)
    {
        // Covers the host as well, though removing the host below finds nothing in
        // participantsIds.
        Boolean isDisconnctedPeerParticipant = isParticipant(peerId);
        Log.i(TAG, "Peer Disconnected from Call - call state: " + this.callState.name() + ", is disconnected Peer is Participant in the call: "
                + isDisconnctedPeerParticipant);
        if (isDisconnctedPeerParticipant)
        {
            // handle the disconnect if call is established or if call is not established yet but peer is not the invited participant
            if (this.callState == CallState.Established || (this.callState == CallState.Invite && !peerId.equals(this.invitedParticipantId)))
            {
                synchronized (participantsIds)
                {
                    this.participantsIds.remove(peerId);
                }

                this.disconnectedPeerId = peerId;
                // Cleared so the notice carries the disconnected peer and no stale quitter.
                this.quitedParticipantId = "";
                callStateInitiatorId = peerId;
                notifyPropertyChanged(Property.participantsIds);
                // The copy is made after the fields are updated so it carries them, and only the
                // copy is marked PeerDisconnected; this call keeps its state and its timer.
                NucleusCall clonedCall = this.clone();
                clonedCall.setState(CallState.PeerDisconnected);

                // Notify the lower layers that the call is disconnected
                NucleusCommunication.GetGlobal().handleCall(clonedCall);

            }
        }
    }

    public void checkIfCallFailedForPeer(String peerId)
    {
        Log.d(TAG, "checkIfCallFailedForPeer");
        // Two cases. If the peer is in the call and the call never got past dialing or ringing
        // (Initiated, Received, Interrupting), this call becomes Failed and is signalled. If an
        // invite to this peer is pending, the peer is not yet listed here, so a Failed copy is
        // sent and this call stays in Invite.
        Boolean isPeerParticipant = isParticipant(peerId);
        if (isPeerParticipant)
        {
            // If we were supposed to connect to this Peer but the call didn't even started, or we received call from this
            // peer but the call didn't established, we want to know about it
            if (this.callState == CallState.Initiated || this.callState == CallState.Received || this.callState == CallState.Interrupting)
            {

                this.disconnectedPeerId = peerId;
                this.quitedParticipantId = "";
                callStateInitiatorId = peerId;
                this.setState(CallState.Failed);

                // Notify the lower layers that the call failed
                NucleusCommunication.GetGlobal().handleCall(this);

            }
        } else if (this.callState == CallState.Invite && peerId.equals(this.invitedParticipantId))
        {
            // Check if failed call is for the invited peer
            NucleusCall clonedCall = this.clone();
            clonedCall.callStateInitiatorId = peerId;
            clonedCall.setState(CallState.Failed);

            // Notify the lower layers that the call failed
            NucleusCommunication.GetGlobal().handleCall(clonedCall);
        }
    }

    public void scheduleTimeout(int timeout)
    {
        // The handle is overwritten, so only the newest timer can later be cancelled by
        // clearTimeout or setState.
        timeoutSchedule = NucleusCommunication.GetGlobal().GetThreadPool().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                timeoutCall();
            }
        }, timeout, TimeUnit.SECONDS);
    }
}
