/*
 * Turns call state events into analytics records: onCall sorts each NucleusCall event by its call
 * state and invitation state and sends it to one private handler. A single WebRTCCallLog in
 * currentCallLog collects the participants and their outcomes, from the call start through to the
 * call end. On end the log is closed, sent with the fixed PeerLog through NucleusAnalytics, and
 * cleared, so the next start event opens a new log. The offline peer callbacks only set a flag or
 * mark a participant, and onCallStarted reads them later.
 */
package com.calnorio.mobileapp.webRTC;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.interfaces.NucleusCallEventsListener;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.structures.PeerLog;
import com.calnorio.mobileapp.structures.WebRTCCallLog;
import com.calnorio.mobileapp.utils.NucleusAnalytics;

import java.util.TimeZone;

public class AnalyticsCallListener implements NucleusCallEventsListener {

    private static final String TAG = "AnalyticsCallListener";

    /**
     * Null between calls; onCallEnd tracks a log and then clears it, so repeated end events are
     * tracked only once.
     */
    private WebRTCCallLog currentCallLog;
    /**
     * Built once in the constructor from the global user and family, so it reflects them as they
     * were when the listener was created.
     */
    private PeerLog peerLog;

    /**
     * Set by callStartedWithOfflinePeer and consumed, then reset, by the next onCallStarted.
     */
    private boolean pushNotification = false;

    public AnalyticsCallListener(Context context){
        // May be null if the package lookup fails; see getAppVersion.
        String appVersion = getAppVersion(context);
        String timezone = TimeZone.getDefault().getID();

        peerLog = new PeerLog(MyUser.getGlobal().getId(), Family.getGlobal().getEmail(), Family.getGlobal().getId(),
                appVersion, timezone);

    }

    @Override
    public void onCall(NucleusCall call) {

       NucleusCall.CallState callState = call.getState();
       NucleusCall.CallState invitationState = call.getInvitationState();

        //monitor calls are ignored while a pre-established call is being handled
        if (NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall() != null &&
                call.getType() == NucleusCall.CallType.Monitor){
            return;
        }

        Log.d(TAG, "onCall().. \nstate: "+ callState.name()
                + "\ninvitation state: "+ invitationState.name());

        // Both outgoing and incoming calls open a new log, replacing any log that was not yet
        // ended.
        if (callState == NucleusCall.CallState.Initiated || callState == NucleusCall.CallState.Received){
            onCallStarted(call);
        }
        else if (callState == NucleusCall.CallState.Invite) {
            onPeerInvited(call);
        }

        else if (callState == NucleusCall.CallState.Established) {

            // When the call is established, the invitation state says how a peer invited into it
            // fared, so the invitation outcomes are checked before the call itself is treated as
            // joined.
            if (invitationState == NucleusCall.CallState.TimedOut){
                onInviteTimedOut(call);
            }
            else if (invitationState == NucleusCall.CallState.Rejected) {
                onInviteRejected(call);
            }
            else if (invitationState == NucleusCall.CallState.Failed){
                onInviteFailed(call);
            }
            else {
                // An Established event can come with no open log, for example when the start event
                // was missed; a log is opened first so that onCallEstablished has one to update.
                if (currentCallLog == null)
                    onCallStarted(call);

                onCallEstablished(call);
            }
        }

        else if (callState == NucleusCall.CallState.PeerQuited || callState == NucleusCall.CallState.PeerDisconnected) {
            onPeerLeftCall(call);
        }

        else if(callState == NucleusCall.CallState.Ended ||
                callState == NucleusCall.CallState.Rejected ||
                callState == NucleusCall.CallState.Cancelled ||
                callState == NucleusCall.CallState.TimedOut ||
                callState == NucleusCall.CallState.Failed){

            //ignore the ending state while another ongoing call is still active
            if (NucleusCommunication.GetGlobal().getOngoingCall() != null && !NucleusWebRTCManager.shouldCallEnd(NucleusCommunication.GetGlobal().getOngoingCall()))
                return;

            onCallEnd(call);
        }
    }

    private void onCallStarted(NucleusCall call){
        Log.d(TAG, "onCallstarted()");

        // Each participant id that maps to a known family device is added; unknown ids are
        // skipped.
        currentCallLog = new WebRTCCallLog(call);

        for (String participantId : call.getParticipantsIds()){
           DeviceBase peer = Family.getGlobal().getDeviceBaseById(participantId);
           if (peer != null) {
               currentCallLog.addParticipant(peer);
           }
        }

        if (pushNotification) {
            // The first participant is recorded as the peer who answered through the push
            // notification.
            String answeringPeerId = call.getParticipantsIds().get(0);
            if (currentCallLog != null) {
                currentCallLog.setParticipantAnswerPushNotification(answeringPeerId);
            }
            pushNotification = false;
        }
    }

    private void onPeerInvited(NucleusCall call){
        Log.d(TAG, "onPeerInvited()");

        // Invitations are recorded only when the invited id maps to a known device and a log is
        // already open.
        DeviceBase invitedPeer = Family.getGlobal().getDeviceBaseById(call.getInvitedId());
        if (invitedPeer != null && currentCallLog != null){
            currentCallLog.addParticipant(invitedPeer);
        }

    }

    private void onCallEstablished(NucleusCall call){
        Log.d(TAG, "onCallEstablished()");

        // Cancelled, PeerDisconnected and PeerQuited close that invited peer's entry, and
        // Established marks them joined; any other invitation state means the call itself has just
        // become established.
        NucleusCall.CallState invitationState = call.getInvitationState();

        if (invitationState == NucleusCall.CallState.Cancelled ||
                invitationState == NucleusCall.CallState.Rejected ||
                invitationState == NucleusCall.CallState.PeerDisconnected ||
                invitationState == NucleusCall.CallState.PeerQuited ||
                invitationState == NucleusCall.CallState.Failed){
            currentCallLog.endParticipant(call.getInvitedId(), invitationState);
        }
        else if (invitationState == NucleusCall.CallState.Established){
            currentCallLog.setParticipantJoined(call.getInvitedId());
        }
        else {
            currentCallLog.setEstablished();
            // If one participant is reported as having joined, only that peer is marked; otherwise
            // every participant id is marked as joined.
            if (call.getJoinedParticipantId() != null && !call.getJoinedParticipantId().isEmpty()){
                currentCallLog.setParticipantJoined(call.getJoinedParticipantId());
            }
            else {
                for (String peerId : call.getParticipantsIds()){
                    currentCallLog.setParticipantJoined(peerId);
                }
            }
        }
    }

    private void onInviteRejected(NucleusCall call){
        Log.d(TAG, "onInviteRejected()");

        NucleusCall.CallState state = call.getInvitationState();
        // The peer that caused the state change is the one whose entry is closed.
        String rejectPeerId = call.getCallStateInitiatorId();

        if(currentCallLog != null)
            currentCallLog.endParticipant(rejectPeerId, state);

    }

    private void onInviteTimedOut(NucleusCall call){
        Log.d(TAG, "onInviteTimedOut()");

        NucleusCall.CallState state = call.getInvitationState();
        String cancelPeerId = call.getCallStateInitiatorId();

        if(currentCallLog != null)
            currentCallLog.endParticipant(cancelPeerId, state);

    }

    private void onPeerLeftCall(NucleusCall call){
        Log.d(TAG, "onPeerLeftCall()");

        // Uses the call state, not the invitation state, so the closing reason is PeerQuited,
        // PeerDisconnected, or the final state when called from onCallEnd.
        NucleusCall.CallState state = call.getState();
        String leftPeerId = call.getCallStateInitiatorId();

        if(currentCallLog != null)
            currentCallLog.endParticipant(leftPeerId, state);

    }

    private void onInviteFailed(NucleusCall call){
        Log.d(TAG, "onInviteFailed()");


        String leftPeerId = call.getCallStateInitiatorId();

        if(currentCallLog != null)
            currentCallLog.endParticipant(leftPeerId, NucleusCall.CallState.Failed);

    }

    private void onCallEnd(NucleusCall call){
        Log.d(TAG, "onCallEnd()");

        NucleusCall.CallState callEndState = call.getState();

        if (currentCallLog != null) {
            //if the final state was call ended, no need to set the call participants as PeerLeft
            if (call.getState() != NucleusCall.CallState.Ended) {
                onPeerLeftCall(call);
            }

            currentCallLog.endCall(callEndState);
            // The call log is sent before the field is cleared.
            NucleusAnalytics.getInstance().trackCall(peerLog, currentCallLog);

            currentCallLog = null;
        }
    }



    /*************************************************
     *             Nucleus Call Listener             *
     *************************************************/

    @Override
    public void callStartedWithOfflinePeer(NucleusCall nucleusCall) {
        pushNotification = true;
    }

    @Override
    public void invitedOfflinePeerToCall(NucleusCall nucleusCall, String peerId) {
        // Has an effect only while a log is open; before a start event the peer is not recorded.
        if (currentCallLog != null)
            currentCallLog.setParticipantAnswerPushNotification(peerId);
    }



    /**
     * Returns the package versionName, or null if the lookup throws; the error is logged.
     */
    private String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        String version = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "error getting version = " + e.getMessage());
        }

        return version;
    }
}
