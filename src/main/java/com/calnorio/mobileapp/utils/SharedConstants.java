/*
 * Central store of fixed strings and integers that other classes share so that a sender and a
 * receiver agree on the same value. It covers preference file names and keys, intent actions and
 * extras, broadcast actions, notification ids and tags, request codes, and two call-state
 * groupings. Every member is a public static final field that is read directly, without creating
 * an instance. Preference keys and action strings are matched by exact string, so changing a value
 * here makes anything stored or registered under the old string unreachable.
 */
package com.calnorio.mobileapp.utils;

import com.calnorio.communication.NucleusCall;

import java.util.Arrays;
import java.util.List;

/**
 * Constants are grouped by the feature named in each section comment, and callers read them as
 * SharedConstants.NAME.
 */
public class SharedConstants {
    // Error Strings
    public static final String ERROR_STRING_PREFIX = "error_message_";

    // Crashlytics
    public static final String CRASHLYTICS_KEY_FAMILY_NAME = "Family Name";
    /**
     * Crash report key labels are short display strings, unlike the package-qualified preference
     * keys below.
     */
    public static final String CRASHLYTICS_KEY_FAMILY_ID = "Family ID";
    public static final String CRASHLYTICS_KEY_FAMILY_CODE = "Family Home Code";
    public static final String CRASHLYTICS_KEY_IS_ADMIN = "admin";

    // User Preferences
    public static final String SHARED_PREF_NAME_USER = "com.calnorio.mobileapp.sharedprefs.USER";
    /**
     * A preference file name passed to getSharedPreferences, not a key inside a file;
     * onLogoutSuccess clears this file entirely.
     */
    public static final String SHARED_PREF_NAME_INCOMING_CALL = "com.calnorio.mobileapp.sharedprefs.INCOMING_CALL";

    /**
     * A boolean in the user file that onLogoutSuccess clears. UserUtil.onLoginSuccess sets it to
     * true, and isLoggedIn falls back to it when the wizard check does not apply.
     */
    public static final String PREFS_KEY_USER_LOGGED_IN = "com.calnorio.mobileapp.sharedprefs.keys.USER_LOGGED_IN";
    public static final String PREFS_KEY_EVENT_ID = "com.calnorio.mobileapp.sharedprefs.keys.EVENT_ID";
    public static final String PREFS_KEY_CALL_STRING = "com.calnorio.mobileapp.sharedprefs.keys.CALL_STRING";
    public static final String PREFS_KEY_TIMESTAMP = "com.calnorio.mobilapp.sharedprefs.keys.TIMESTAMP";
    /**
     * Set to true by onFamilyApproved and by isLoggedIn's wizard path, and read by
     * isFamilyApproved with a default of false.
     */
    public static final String PREFS_KEY_FAMILY_APPROVED = "com.calnorio.mobileapp.sharedprefs.keys.FAMILY_APPROVED";
    /**
     * Set only by saveApprovalEmailSentStatus and reset by logout, which clears the whole user
     * file.
     */
    public static final String PREFS_KEY_EMAIL_SENT = "com.calnorio.mobileapp.sharedprefs.key.EMAIL_SENT";
    /**
     * Once logout clears the user file, hasSeenMonitorModal reads false again, so the modal counts
     * as unseen.
     */
    public static final String PREFS_KEY_MONITOR_MODAL_SEEN = "com.calnorio.mobileapp.sharedprefs.key.MONITOR_MODAL_SEEN";
    public static final String PREFS_KEY_CANCELLED_CALL_ID = "com.calnorio.mobileapp.sharedprefs.key.CANCELLED_CALL_ID";


    /**
     * Cleared entirely by onLogoutSuccess.
     */
    public static final String SHARED_PREF_NAME_ALL_ONLINE_STATUS = "com.calnorio.mobileapp.sharedprefs.ALL_ONLINE_STATUS";
    /**
     * This file is not among the four files that onLogoutSuccess clears.
     */
    public static final String SHARED_PREF_NAME_CANCELLED_CALL = "com.calnorio.mobileapp.sharedprefs.CANCELLED_CALL";
    /**
     * Cleared entirely by onLogoutSuccess, together with the user, online-status and incoming-call
     * files.
     */
    public static final String SHARED_PREF_NAME_NOTIFICATION_ID = "com.calnorio.mobileapp.sharedprefs.NOTIFICATION_ID";

    // Permissions
    public static final int PERMISSIONS_REQUEST_CODE = 111;
    public static final String PERMISSIONS_FINISHED_INTENT_EXTRA = "com.calnorio.mobileapp.intent.extra.PERMISSIONS_FINISHED";

    // Photo Capture
    public static final String PROFILE_PICTURE_FILENAME_PREFIX = "nucleus_user_photo";
    /**
     * Request code 112 differs from PERMISSIONS_REQUEST_CODE (111), so a result callback can tell
     * which request it is answering by comparing the code.
     */
    public static final int PHOTO_ACTIVITY_REQUEST_CODE = 112;

    // Gcm
    public static final String GCM_TOKEN_ID_KEY = "GCM_TOKEN_ID";
    public static final String GCM_REGISTERED_KEY = "REGISTERED_TO_GCM";
    public static final String GCM_INSTANCE_ID_SCOPE = "GCM";
    /**
     * This is a preference file name, not a key; GCM_TOKEN_ID_KEY and GCM_REGISTERED_KEY above are
     * the keys stored inside it.
     */
    public static final String GCM_TOKEN_SHARED_PREFS = "nucleus.gcm.prefs";

    //Notifications
    public static final String NOTIFICATION_TYPE_RECEIVED_CALL = "webrtc_call_received";
    public static final String NOTIFICATION_TYPE_MISSED_CALL = "webrtc_call_canceled";
    /**
     * Five states grouped for membership tests. Arrays.asList returns a fixed-size list, so add or
     * remove throws UnsupportedOperationException. Received is absent, so a call in that state is
     * not part of this group.
     */
    public static final List<NucleusCall.CallState> endingCallStates = Arrays.asList(
            NucleusCall.CallState.Cancelled, NucleusCall.CallState.TimedOut,
            NucleusCall.CallState.Rejected, NucleusCall.CallState.Ended, NucleusCall.CallState.Failed);
    /**
     * Three states. Cancelled and TimedOut also appear in endingCallStates, so a state can match
     * both lists, while Rejected, Ended and Failed match only the other list.
     */
    public static final List<NucleusCall.CallState> notificationCallStates = Arrays.asList(
            NucleusCall.CallState.Received, NucleusCall.CallState.Cancelled, NucleusCall.CallState.TimedOut);

    // Local Broadcast
    public static final String BROADCAST_INTENT_INCOMING_CALL = "com.calnorio.mobileapp.broadcast.INCOMING_CALL";
    public static final String BROADCAST_INTENT_PEER_CANCELLED_CALL = "com.calnorio.mobileapp.broadcast.PEER_CANCELLED_CALL";
    /**
     * These are action names only; a receiver must register for the identical string to get the
     * broadcast.
     */
    public static final String BROADCAST_INTENT_CLEAR_PREFS_INCOMING_CALL = "com.calnorio.mobileapp.broadcast.CLEAR_PREFS_INCOMING_CALL";

    // Other Broadcast
    public static final String INTENT_FAMILY_DATA_RECEIVED = "com.calnorio.intents.family.data_received";
    public static final String INTENT_ACTION_ONBOARDING_PHOTO = "com.calnorio.mobileapp.action.ONBOARDING_PHOTO";

    public static final String CALL_CONTROL_INVITED_PEER = "com.calnorio.mobileapp.callcontrol.invited_peer";
    public static final String CALL_CONTROL_CALL_ENDED = "com.calnorio.mobileapp.callcontrol.call_ended";

    /**
     * Each call-control string carries its own namespace segment, which keeps it distinct from the
     * action and extra strings.
     */
    public static final String CALL_CONTROL_INTERRUPTING_CALL_RECEIVED = "com.calnorio.mobileapp.callcontrol.interrupt_call_received";
    // GCM Push
    public static final String INTENT_ACTION_INCOMING_PUSH_CALL = "com.calnorio.mobileapp.action.INCOMING_PUSH_CALL";

    // Calling
    public static final String INTENT_ACTION_INCOMING_CALL = "com.calnorio.mobileapp.action.INCOMING_CALL";
    public static final String INTENT_ACTION_NOTIFY_INCOMING_CALL = "com.calnorio.mobileapp.action.NOTIFY_INCOMING_CALL";
    public static final String INTENT_ACTION_NOTIFY_CANCEL_CALL = "com.calnorio.mobileapp.action.NOTIFY_CANCEL_CALL";

    public static final String INTENT_ACTION_NOTIFY_ON_CALL = "com.calnorio.mobileapp.action.NOTIFY_ON_CALL";
    /**
     * Extra keys pair with the INTENT_ACTION_* strings. A receiver reads each extra with the same
     * constant the sender used to put it.
     */
    public static final String INTENT_EXTRA_PEER_NAME_EXTRA = "com.calnorio.mobileapp.extra.INTENT_PEER_NAME_EXTRA";
    public static final String INTENT_EXTRA_IS_AUDIO_CALL_EXTRA = "com.calnorio.mobileapp.extra.INTENT_IS_AUDIO_CALL_EXTRA";
    public static final String INTENT_EXTRA_PROFILE_BITMAP_EXTRA = "com.calnorio.mobileapp.extra.INTENT_EXTRA_PROFILE_BITMAP_EXTRA";
    /**
     * An event id exists both as this intent extra and as PREFS_KEY_EVENT_ID, and the two strings
     * differ, so neither can be used in place of the other.
     */
    public static final String INTENT_EXTRA_CALL_EVENT_ID_EXTRA = "com.calnorio.mobileapp.extra.CALL_EVENT_ID";
    /**
     * Likewise, the call string has its own preference key, PREFS_KEY_CALL_STRING, with a
     * different value.
     */
    public static final String INTENT_EXTRA_NUCLEUS_CALL_STRING_EXTRA = "com.calnorio.mobileapp.extra.NUCLEUS_CALL_STRING";
    public static final String INTENT_EXTRA_FROM_GCM_EXTRA = "com.calnorio.mobileapp.extra.FROM_GCM";

    // Orientation Change
    public static final String INTENT_ACTION_ORIENTATION_CHANGED = "com.calnorio.mobileapp.action.INTENT_ACTION_ORIENTATION_CHANGED";
    public static final String INTENT_EXTRA_CURRENT_ORIENTATION = "com.calnorio.mobileapp.extra.CURRENT_ORIENTATION";

    // User Data
    public static final String USER_DATA_MESSAGE_IR = "user_data_message_ir";
    /**
     * USER_DATA_MESSAGE_IR is a short unqualified string, while the other user-data strings carry
     * a namespace prefix.
     */
    public static final String USER_DATA_STRING_TEMPERATURE = "com.calnorio.main.user.data.string.TEMPERATURE";
    public static final String USER_DATA_STRING_HUMIDITY = "com.calnorio.main.user.data.string.HUMIDITY";
    public static final String USER_DATA_STRING_TEMPERATURE_UNIT = "com.calnorio.main.user.data.string.TEMPERATURE_UNIT";
    public static final String USER_DATA_STRING_TOGGLE_NIGHT_VISION = "com.calnorio.main.user.data.string.TOGGLE_NIGHT_VISION";

    // Notifications
    public static final int NOTIFICATION_ID_MISSED_CALL = 800;
    /**
     * Android identifies a posted notification by its tag and id together. Cancelling or replacing
     * one therefore needs the same pair, for example NOTIFICATION_TAG_IN_CALL with 900.
     */
    public static final int NOTIFICATION_ID_IN_CALL = 900;
    public static final String NOTIFICATION_TAG_MISSED_CALL = "com.calnorio.mobileapp.notification.tag.MISSED_CALL";
    /**
     * No id constant is declared specifically for the GCM call tag.
     */
    public static final String NOTIFICATION_TAG_GCM_CALL = "com.calnorio.mobileapp.notification.tag.GCM_CALL";
    public static final String NOTIFICATION_TAG_IN_CALL = "com.calnorio.mobileapp.notification.tag.IN_CALL";

    // Bluetooth
    public static final String INTENT_ACTION_AUDIO_MODE_BLUETOOTH = "com.calnorio.mobileapp.action.AUDIO_MODE_BLUETOOTH";

    /**
     * The extra key sits beside INTENT_ACTION_AUDIO_MODE_BLUETOOTH in the same extra namespace.
     */
    public static final String INTENT_EXTRA_AUDIO_BLUETOOTH_CONNECTED = "com.calnorio.mobileapp.extra.AUDIO_BLUETOOTH_CONNECTED";

    // Wired Headset
    public static final String INTENT_ACTION_AUDIO_MODE_WIRED_HEADSET = "com.calnorio.mobileapp.action.AUDIO_MODE_WIRED_HEADSET";
    public static final String INTENT_EXTRA_AUDIO_WIRED_HEADSET_CONNECTED = "com.calnorio.mobileapp.extra.AUDIO_MODE_WIRED_HEADSET_CONNECTED";
    /**
     * The headphone event action uses the intents.actions namespace, as the WebRTC status action
     * does, not the mobileapp.action one.
     */
    public static final String INTENT_ACTION_WEBRTC_HEADPHONE_EVENT = "com.calnorio.intents.actions.headphone_event";

    //WebRTC
    public static final String INTENT_ACTION_WEBRTC_CALL_STATUS_CHANGED = "com.calnorio.intents.actions.webrtc_call.status_changed";

    // Audio
    public static final String INTENT_ACTION_AUDIO_UI_HEADPHONE_OUT = "com.calnorio.mobileapp.action.INTENT_ACTION_AUDIO_UI_HEADPHONE_OUT";
    public static final String INTENT_ACTION_AUDIO_UI_HEADPHONE_IN = "com.calnorio.mobileapp.action.INTENT_ACTION_AUDIO_UI_HEADPHONE_IN";
    /**
     * Although it is named INTENT_ACTION, its value sits under the broadcast namespace.
     */
    public static final String INTENT_ACTION_AUDIO_UI_RESET_SPEAKER_SETTINGS = "com.calnorio.mobileapp.broadcast.INTENT_ACTION_AUDIO_UI_RESET_SPEAKER_SETTINGS";

    // Directories
    public static final String DOWNLOAD_PATH = "/sdcard/Download";

    // Onboarding
    public static final String ONBOARDING_SIGN_IN_EMAIL = "com.calnorio.mobileapp.fragment.bundle.SIGN_IN_EMAIL";
    /**
     * A fragment Bundle key, set and read by the onboarding fragments together with
     * ONBOARDING_SIGN_IN_EMAIL.
     */
    public static final String ONBOARDING_ADMIN_SIGN_IN_FLAG = "com.calnorio.mobileapp.fragment.bundle.ADMIN_SIGN_IN";

    // Test data
    public static final String TEST_CALL_JSON =
            "{\"nucleusCommunicationType\":\"call\",\"state\":\"Received\",\"invitationState\":\"StandBy\"," +
                    "\"callType\":\"Video\",\"id\":\"0555a582-1535-43c3-997f-47e5081bc99a\"," +
                    "\"hostId\":\"7c17e118-0cec-4b0d-8a10-69060f774ad6\"," +
                    "\"participants\":[\"7f5210a7-89b4-43af-afdf-97a5e2a32c56\"],\"quitedParticipant\":\"\"," +
                    "\"joinedParticipant\":\"\",\"callStateInitiatorId\":\"7c17e118-0cec-4b0d-8a10-69060f774ad6\"}";
    // Legal
    public static final String TERMS_URL = "http://data-dev.vendor.example/inapp/legal.html";
    public static final String PRIVACY_URL = "http://data-dev.vendor.example/inapp/privacy.html";

    // Fragment constants
    public static final String PRE_CALL_VIEW_TYPE = "com.calnorio.mobileapp.fragment.argument.key.PRE_CALL_VIEW_TYPE";
    /**
     * A fragment argument key; the argument's value selects which legal detail view is shown.
     */
    public static final String SETTINGS_LEGAL_DETAIL_VIEW_TYPE = "com.calnorio.mobileapp.fragment.argument.key.SETTINGS_LEGAL_DETAIL_VIEW_TYPE";

}
