package com.calnorio.mobileapp.structures;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who is reporting a call: user, family, app version and time zone. Sent as "peer" next to the
 * call log.
 */
public class PeerLog {

    private final String userId;
    private final String familyEmail;
    private final String familyId;
    private final String appVersion;
    private final String timezone;

    public PeerLog(String userId, String familyEmail, String familyId, String appVersion, String timezone) {
        this.userId = userId;
        this.familyEmail = familyEmail;
        this.familyId = familyId;
        this.appVersion = appVersion;
        this.timezone = timezone;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("userId", userId);
        object.put("familyEmail", familyEmail);
        object.put("familyId", familyId);
        object.put("appVersion", appVersion);
        object.put("timezone", timezone);

        return object;
    }
}
