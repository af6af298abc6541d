/*
 * Builds the log record for one WebRTC call, holding the call type, who initiated it, duration,
 * end reason and a list of participants, each with answer mode, connection type, join delay,
 * duration and end reason, and then serializes it as JSON. Set the type and direction at
 * construction, call setEstablished when media starts, then addParticipant, setParticipantJoined,
 * endParticipant as peers come and go, and endCall at the end. An end type of 0 marks a record
 * that is still open. Times are measured in milliseconds and durations stored in seconds.
 */
package com.calnorio.mobileapp.structures;

import com.calnorio.communication.NucleusCall;
import com.calnorio.data.DeviceBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRTCCallLog {

    private static final int ANSWER_MODE_INSTANT =1;
    private static final int ANSWER_MODE_PRIVACY =2;
    private static final int ANSWER_MODE_DND =3;
    private static final int ANSWER_MODE_PUSH_NOTIFICATION =4;

    /**
     * Set by the constructor to Audio 1, Video 2 or Monitor 4; any other call type leaves it 0.
     */
    private int type; // Constants - audio, video or monitor
    private boolean initiated; // whether this side is the one who initiated the call

    private int endType;
    /**
     * Stays 0 until setEstablished, and then duration stays 0 at endCall.
     */
    private long startedTime;
    private long duration = 0;
    private List<Participant> participants;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isInitiated() {
        return initiated;
    }

    public void setInitiated(boolean initiated) {
        this.initiated = initiated;
    }

    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public WebRTCCallLog(NucleusCall call) {
        switch (call.getType()) {
            case Audio:
                this.type = 1;
                break;
            case Video:
                this.type = 2;
                break;
            case Monitor:
                this.type = 4;
                break;
        }
        // True only when the call's state at construction is Initiated.
        this.initiated = (call.getState() == NucleusCall.CallState.Initiated);
        participants = new ArrayList<>();
    }

    public void setEstablished() {
        // Only the first call records a time, so repeated establish events keep the earliest
        // start.
        if (this.startedTime == 0) {
            this.startedTime = System.currentTimeMillis();
        }
    }

    /**
     * The same device may be added more than once, giving several entries with one peerId; the
     * lookups below act on the latest open entry.
     */
    public synchronized void addParticipant(DeviceBase device) {
        int type = getConnectionType(device.getType());
        Participant p = new Participant(device.getId(), type);
        p.setAnswerMode(getAnswerMode(device));
        participants.add(p);
    }

    private class Participant {
        private String peerId;
        /**
         * Milliseconds from being added to joining; for example, added at 1000 and joined at 3500
         * gives 2500.
         */
        private long connectionTime;

        private int answerMode;
        private int connectionType;
        private long duration = 0;
        private long joinedTime;
        private long addedTime;
        private int endType;

        public Participant(String peerId, int connectionType) {
            this.peerId = peerId;
            this.connectionType = connectionType;
            addedTime = System.currentTimeMillis();
        }

        public void setJoined() {
            this.joinedTime = System.currentTimeMillis();
            this.connectionTime = joinedTime - addedTime;
        }

        public String getPeerId() {
            return peerId;
        }

        public int getEndType() {
            return endType;
        }

        public void setAnswerMode(int answerMode) {
            this.answerMode = answerMode;
        }

        public void setEndType(int endType) {
            this.endType = endType;
            // Duration is counted in seconds from joining; a participant that never joined keeps
            // 0. For example, joined at 10000 and ended at 75000 gives 65000 / 1000 = 65.
            if (this.joinedTime > 0) {
                duration = Math.round((System.currentTimeMillis() - joinedTime) / 1000);
            }
        }

        public JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();

            object.put("peerId",peerId);
            object.put("answerMode", answerMode);
            object.put("duration",duration);
            object.put("connectionType",connectionType);
            object.put("endType",endType);
            object.put("connectionTime",connectionTime);

            return object;
        }
    }

    // static helpers

    public static int getConnectionType(DeviceBase.DeviceType type) {
        // USER maps to 3, DEVICE to 1, REMOTE to 2, and any other type to 0.
        int connectionType = 0;
        switch (type) {
            case USER:
                connectionType = 3;
                break;
            case DEVICE:
                connectionType = 1;
                break;
            case REMOTE:
                connectionType = 2;
                break;
        }
        return connectionType;
    }

    public static int getEndType(NucleusCall.CallState state) {
        // Any state not listed maps to 0, the same value that endParticipant and endCall treat as
        // "not ended yet".
        int endType = 0;
        switch (state) {
            case Ended:
                endType = 1;
                break;
            case Cancelled:
                endType = 2;
                break;
            case TimedOut:
                endType = 3;
                break;
            case Rejected:
                endType = 4;
                break;
            case PeerQuited:
                endType = 5;
                break;
            case PeerDisconnected:
                endType = 6;
                break;
            case Failed:
                endType = 7;
                break;
        }
        return endType;
    }

    // methods

    public synchronized void setParticipantJoined(String peerId) {
        // Searches from the end, so the most recently added entry with this peerId is marked
        // joined.
        for (int i = participants.size() -1; i >= 0  ; i--) {
            Participant p = participants.get(i);
            if (p.getPeerId().equals(peerId)) {
                p.setJoined();
                break;
            }
        }
    }

    private int getAnswerMode(DeviceBase device) {
        // A non-DEVICE participant is always logged as privacy. A DEVICE is instant unless its
        // peer is in privacy mode, which takes precedence over do-not-disturb.
        int answerMode = ANSWER_MODE_PRIVACY;
        if (device.getType() == DeviceBase.DeviceType.DEVICE) {
            answerMode = ANSWER_MODE_INSTANT;
            if (device.getPeer().getIsOnPrivacyMode()) {
                answerMode = ANSWER_MODE_PRIVACY;
            } else if(device.getPeer().getIsOnDoNotDisturb()) {
                answerMode = ANSWER_MODE_DND;
            }

        }

        return answerMode;
    }

    public void setParticipantAnswerPushNotification(String peerId) {
        for (int i = participants.size() -1; i >= 0  ; i--) {
            Participant p = participants.get(i);
            if (p.getPeerId().equals(peerId)) {
                p.setAnswerMode(ANSWER_MODE_PUSH_NOTIFICATION);
                break;
            }
        }
    }

    /**
     * Ends the latest entry for peerId whose end type is still 0.
     */
    public synchronized void endParticipant(String peerId, NucleusCall.CallState callState) {
        int endType = getEndType(callState);

        // now let's loop from last one to first and find the participant and mark him as removed
        for (int i = participants.size() -1; i >= 0  ; i--) {
            Participant p = participants.get(i);
            if (p.getPeerId().equals(peerId)) {
                if (p.getEndType() == 0) {
                    // the same peerId may appear several times; close the last one that is still open
                    p.setEndType(endType);
                    return;
                }
            }
        }

        // no open participant matched: if the call timed out or was cancelled,
        // end it for the last participant
        if (participants != null && !participants.isEmpty()) {
            // When no open entry matched and the call timed out or was cancelled, the last
            // participant's end type is set, whatever its peer id, and its duration is recomputed
            // if it had joined.
            if (callState == NucleusCall.CallState.TimedOut || callState == NucleusCall.CallState.Cancelled) {
                int lastIndex = participants.size() - 1;
                Participant p = participants.get(lastIndex);
                p.setEndType(endType);
            }
        }
    }

    public synchronized void endCall(NucleusCall.CallState callState) {
        // first let's get the duration of the call in seconds
        if (startedTime > 0) {
            // Seconds since establishment; for example, started at 5000 and ended at 127500 gives
            // 122500 / 1000 = 122.
            duration = Math.round((System.currentTimeMillis() - this.startedTime) / 1000);
        }

        int endType = getEndType(callState);
        this.endType = endType;

        // now let's loop over the participants and mark the remaining ones as removed
        for (Participant p : participants) {
            // Only participants that joined and are still open get an end type here; those that
            // never joined keep end type 0 and duration 0.
            if (p.getEndType() == 0 && p.joinedTime > 0 && p.duration == 0) {
                // if the participant was not marked as removed and no duration were saved to it, it means we should do so now.
                // mark only those who haven't been removed before
                p.setEndType(endType);
            }
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("type",type);
        object.put("initiated",initiated);
        object.put("duration",duration);
        object.put("endType",endType);

        // Participants are written in the order they were added.
        JSONArray array = new JSONArray();
        for (Participant p : participants) {
            array.put(p.toJson());
        }
        object.put("participants",array);

        return object;
    }

}
