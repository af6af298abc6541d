/*
 * Holds the string keys and type values of the signalling messages. NucleusCall.toJSON writes its
 * FIELD_ keys with FIELD_TYPE set to TYPE_CALL, and createCallFromJSONMessage reads them back, so
 * both sides depend on these exact strings. createMessageForProperties starts a properties message
 * that holds only the type field.
 */
package com.calnorio.communication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keywords used for the Signaling Protocol
 *
 */
public class NucleusCommunicationMessaging
{

    public static final String MESSAGE_EXTRA_FAMILY_ID = "nucleus.message.extra.FAMILY_ID";
    public static final String TYPE_FAMILY_DATA_CHANGED = "nucleus.message.type.FAMILY_DATA_CHANGED";
    public static final String TYPE_DEVICE_DATA_CHANGED = "deviceDataChanged";
    public static final String TYPE_DEVICE_LEFT_FAMILY = "deviceLeftFamily";

    public static final String TYPE_CALL = "call";

    public static final String FIELD_TYPE = "nucleusCommunicationType";
    public static final String FIELD_ID = "id";
    public static final String FIELD_HOST = "hostId";
    public static final String FIELD_STATE = "state";
    
    /**
     * Written by toJSON but not read back when a call is parsed.
     */
    public static final String FIELD_INVITATION_STATE = "invitationState";
    
    public static final String FIELD_CALL_TYPE = "callType";
    public static final String FIELD_PARTICIPANTS = "participants";
    public static final String FIELD_QUITED_PARTICIPANT = "quitedParticipant";
    public static final String FIELD_JOINED_PARTICIPANT = "joinedParticipant";
    public static final String FIELD_CALL_STATE_INITIATOR = "callStateInitiatorId";
    public static final String FIELD_PEER_ID = "peerId";
    public static final String FIELD_INVITED_PARTICIPANT = "invitedParticipant";

    /**
     * Used as the FIELD_TYPE value by createMessageForProperties.
     */
    public static final String TYPE_PROPERTIES = "properties";
    
    public static JSONObject createMessageForProperties() {
        JSONObject data = new JSONObject();
        try {
			// If put fails, the error is only printed and the object is still returned, then
			// without the type field.
			data.put(FIELD_TYPE, TYPE_PROPERTIES);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return data;
    }

}
