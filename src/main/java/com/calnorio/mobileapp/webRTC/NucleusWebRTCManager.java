/*
 * Static helpers around the shared NucleusCommunication instance: start either begins
 * communication the first time from MainActivity or restarts it with the current family. The two
 * predicates test a call's current state against the sets in SharedConstants and are used by the
 * call listeners to decide when a call counts as ended. getWebRTCParameters builds the fixed media
 * and signaling options passed to startCommunication.
 */
package com.calnorio.mobileapp.webRTC;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.NucleusCommunicationException;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.utils.SharedConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class NucleusWebRTCManager {

    private static final String TAG = "WebRTCManager";

    private static final String PRIVACY_MODE_VALUE = "privacyMode";
    private static final String DO_NOT_DISTURB_VALUE = "DoNotDisturb";


    /**
     * A first start needs MainActivity, because the video views are attached to its
     * videoViewHolder. Any other case, including a first call from a different activity, goes to
     * restartCommunication with the family id and remote connection ids.
     */
    public static void start(MyUser myUser, Family family, Activity activity) {
        if (!NucleusCommunication.GetGlobal().getDidStart() && activity instanceof MainActivity) {
            JSONObject webRTCParameters = getWebRTCParameters();

            try {
                NucleusCommunication.GetGlobal().startCommunication(myUser.getId(), family.getId(), family.getRemoteConnectionIds(), (ViewGroup) activity.findViewById(R.id.videoViewHolder), webRTCParameters);
                // Privacy mode is switched on right after a successful start; if
                // startCommunication throws, this line is skipped and only the reason is logged.
                NucleusCommunication.GetGlobal().setIsOnPrivacyMode(true);

            } catch (NucleusCommunicationException e) {
                Log.e(TAG, "NucleusCommunicationException = " + e.reason().name());
            }
        } else {
            try {
                NucleusCommunication.GetGlobal().restartCommunication(family.getId(), family.getRemoteConnectionIds());
            } catch (NucleusCommunicationException e) {
                Log.e(TAG, "NucleusCommunicationException = " + e.reason().name());
            }
        }
    }


    /**
     * True when the call's current state is one of SharedConstants.endingCallStates.
     */
    public static boolean shouldCallEnd(NucleusCall currentCall) {
        return SharedConstants.endingCallStates.contains(currentCall.getState());
    }

    public static boolean shouldBroadcastCallNotificationEvent(NucleusCall currentCall) {
        return SharedConstants.notificationCallStates.contains(currentCall.getState());
    }


    /**
     * The values are fixed, except the signaling host and port, which come from the system
     * properties with built-in defaults; the port is put as a string.
     */
    private  static JSONObject getWebRTCParameters() {

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("useLevelControl", true);
            parameters.put("useOpenSLES", false);
            parameters.put("videoCodecHwAcceleration", true);
            parameters.put("nucleusSingleEncoderMode", true);
            parameters.put("useNoiseSuppression", true);
            parameters.put("captureToTexture", true);

            parameters.put("useDelayAgnosticEchoCancellation", true);
            parameters.put("activateSecurityDetection", false);
            parameters.put("useExtendedFilterEchoCancellation", false);
            parameters.put("useEchoCancellation", false);
            parameters.put("useHighpassFilter", false);
            parameters.put("useAutoGainControl", false);
            parameters.put("useExperimentalAutoGainControl", false);
            parameters.put("useExperimentalNoiseSuppression", false);
            parameters.put("audioCodec", "opus");
            parameters.put("videoCodec", "H264");

            // Setting the system properties before start points the calls at another signaling
            // server.
            parameters.put("signalingServerUrl", System.getProperty("nucleus.signaling.host", "signaling.videocall.example"));
            parameters.put("signalingServerPort", System.getProperty("nucleus.signaling.port", "443"));

            // Requests 1280x720 video at full playout volume.
            parameters.put("videoWidth", 1280);
            parameters.put("videoHeight", 720);
            parameters.put("callPlayoutVolumePercentage", 100);

        } catch (JSONException e) {
            // If a put fails, the error is logged and the object is returned with only the keys
            // set before the failure.
            Log.e(TAG, e.getMessage());
        }

        return parameters;
    }
}
