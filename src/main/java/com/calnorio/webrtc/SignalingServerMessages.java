/*
 * String constants that name the message types, field keys and flag values of the signaling
 * protocol, so code that builds messages and code that reads them use the same spellings.
 */
package com.calnorio.webrtc;

public class SignalingServerMessages {
    /**
     * Names ending in Type are message type values; names ending in Field are keys within a
     * message.
     */
    public static final String userDataType = "userData";
    public static final String getConnectionsType = "getConnections";
    public static final String connectionIDsField = "connectionIds";
    public static final String pingType = "ping";
    public static final String newConnectionType = "newConnection";
    public static final String peerConnectionJoinedType = "peerConnectionJoined";
    public static final String peerConnectionLeftType = "peerConnectionLeft";
    public static final String peerConnectionWaitingType = "peerConnectionWaiting";
    public static final String removeConnectionType = "removeConnection";
    public static final String peerConnectionAlreadyClosedType = "peerConnectionAlreadyClosed";

    /**
     * offer, answer and candidate carry the session description and ICE candidate exchange between
     * peers.
     */
    public static final String offerType = "offer";
    public static final String answerType = "answer";
    /**
     * The message type and the candidate field key share the text "candidate", and iceIdField and
     * idField share "id", so context decides which one is meant.
     */
    public static final String iceCandidateType = "candidate";
    public static final String iceCandidatesField = "candidates";
    public static final String iceCandidateField = "candidate";
    public static final String iceCandidatesRemovedType = "candidatesRemoved";
    public static final String iceIdField = "id";
    public static final String iceLabelField = "label";
    public static final String idField = "id";
    public static final String typeField = "type";
    public static final String restartICEField = "restartICE";
    public static final String sdpField = "sdp";
    public static final String verField = "ver";
    public static final String toField = "to";
    public static final String fromField = "from";
    public static final String targetPeerIdField = "targetPeerId";
    /**
     * Flags are sent as these text values rather than as booleans.
     */
    public static final String trueValue = "TRUE";
    public static final String falseValue = "FALSE";
    public static final String peerIdField = "peerId";
    public static final String toAllPeers = "All";
}
