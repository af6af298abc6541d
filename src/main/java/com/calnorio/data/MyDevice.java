/*
 * Keeps the local device's record (ID, name, MAC, thumbnail, approval and cloud-recording flags)
 * in one shared instance and sends the web-service requests made on the device's behalf. Every
 * setter writes the whole record back to LocalStorage as one JSON string under the deviceData key,
 * and the constructor reads that string back, so the values survive restarts. Each request method
 * checks its inputs, builds a form map and posts it through NetworkTools to
 * NucleusData.getDomain() plus a route. The caller's callback gets success, failure or error
 * through handler, and some success paths first update this object, Family or a cached Remote.
 */
package com.calnorio.data;

import android.util.Log;

import com.calnorio.data.constants.ErrorCodes;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.data.interfaces.NucleusHttpCallback;
import com.calnorio.data.interfaces.NucleusRemoteCallback;
import com.calnorio.data.utils.StringUtil;
import com.calnorio.data.validators.DataValidator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Shared holder for this device's state; obtain it through getGlobal() rather than constructing
 * it, since the constructor is private.
 */
public class MyDevice {
    private static final String TAG = "MyDevice";

    private String id;
    private String thumb;
    private String mac;
    private String name;
    /**
     * Stays false until a server approval check succeeds or a stored record says otherwise; no
     * code here sets it back to false.
     */
    private boolean approved;
    private boolean cloudRecordingAllowed;
    /**
     * Delivers every callback outcome below, so requests never call the caller's callback
     * directly.
     */
    private MainLoopHandler handler;

    /**
     * Null until the first getGlobal() call, and null again after clear().
     */
    private static MyDevice instance;

    /**
     * Defaults are assigned before loadFromJSON, so they remain when nothing is stored or the
     * stored text fails to parse. cloudRecordingAllowed gets no explicit assignment and keeps
     * Java's default of false.
     */
    private MyDevice(){
        id = "";
        thumb = "";
        mac = "";
        name = "";
        approved = false;
        handler = new MainLoopHandler();
        // Must run last so stored values overwrite the defaults above.
        loadFromJSON();
    }

    /**
     * Returns the same object until clear() is called. The first call after that builds a new one
     * and re-reads storage, so LocalStorage must be usable by then.
     */
    public static MyDevice getGlobal() {
        if(instance == null) {
            // Lazily create the device singleton, restoring any data from local storage
            instance = new MyDevice();
        }
        return instance;
    }


    /**
     * Storage key shared by loadFromJSON and saveData; changing it makes previously saved device
     * data unreachable.
     */
    private final static String DEVICE_DATA = "deviceData";

    public String getThumb() {
        return thumb;
    }

    /**
     * Like every setter here, this rewrites the entire stored record, not only the changed field.
     */
    public void setThumb(String thumb) {
        this.thumb = thumb;
        saveData();
    }

    public void setCloudRecordingAllowed(boolean allowed) {
        this.cloudRecordingAllowed = allowed;
        saveData();
    }

    public boolean getCloudRecordingAllowed() {
        return cloudRecordingAllowed;
    }

    public void setName(String name) {
        Log.i(TAG, "setName = " + name);
        // The cleaned form is what gets stored and returned by getName(), so callers may read back
        // a different string than they passed.
        String unescapedName = StringUtil.clean(name);
        Log.i(TAG, "setName unescaped = " + unescapedName);
        this.name = unescapedName;
        saveData();
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
        saveData();
    }

    public String getId() {
        return id;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
        saveData();
    }

    public boolean getApproved() {
        return approved;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
        saveData();
    }

    /**
     * Upload Crash Logs into the Server
     */
    public void uploadCrashLog(final File deviceLogs, final NucleusCallback callback){
        // Sends the file together with the current user's ID from MyUser and this device's ID.
        // Success carries no data back; the server's error response is not passed on, only its
        // code.
        String route = "/UploadCrashLogs.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("UserID", MyUser.getGlobal().getId());
        params.put("DeviceID", getId());

        Log.d(TAG, "uploadCrashLog url = " + url + " params = " + params);
        // The file is posted as multipart with NetworkTools.MEDIA_TYPE_JPG as its media type, the
        // same call used for device images in create and update.
        NetworkTools.postWithFile(url, params, deviceLogs, NetworkTools.MEDIA_TYPE_JPG, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }

    /**
     * Upload device logs into the Server
     */
    public void uploadLog(final File deviceLogs, final NucleusCallback callback){
        // Same request shape as uploadCrashLog; only the route differs.
        String route = "/UploadLogs.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("UserID", MyUser.getGlobal().getId());
        params.put("DeviceID", getId());

        Log.d(TAG, "uploadLog url = " + url + " params = " + params);
        NetworkTools.postWithFile(url, params, deviceLogs, NetworkTools.MEDIA_TYPE_JPG, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }

    /**
     * Submit invitation code
     * @param inviteCode invite code
     * @param callback   callback interface
     */
    public void submitInvitation(String inviteCode, final NucleusRemoteCallback callback)
            throws NucleusInputInvalidException {
        // Throws before any request is made if the code is empty, so callers must handle
        // NucleusInputInvalidException.
        DataValidator.assertNotEmpty(inviteCode);
        String route = "/CreateRemoteConnection.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("InviteCode", inviteCode);
        params.put("DeviceID", getId());
        Log.d(TAG, "submitInvitation url = " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                // optString yields an empty string for a missing key, so a response without these
                // fields still produces a Remote rather than failing.
                String connectionID = response.optString("remoteConnectionID");
                String remoteDeviceName = response.optString("remoteName");
                String deviceID = null;
                String MAC = null;
                String thumb = null;

                // Only the connection ID and name come from the response; device ID, MAC and
                // thumbnail are left null on the new Remote, and it is not added to Family here.
                Remote remote = new Remote(deviceID,remoteDeviceName,MAC,thumb,connectionID);
                remote.setRemoteFamilyName(response.optString("remoteFamilyName"));
                handler.runRemoteSuccess(callback, remote);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                // The flags are tested in this order, so if the server sets several, the first
                // match wins; for example alreadyInvited and invalidInviteCode both true yields
                // DEVICE_INVITE_ALREADY_INVITED. With none set, the server's own code is passed
                // through.
                int code;
                if (response.optBoolean("alreadyInvited")) {
                    code = ErrorCodes.DEVICE_INVITE_ALREADY_INVITED;
                } else if (response.optBoolean("cannotInviteYourSelf")) {
                    code = ErrorCodes.DEVICE_INVITE_CANT_INVITE_YOURSELF;
                } else if (response.optBoolean("deviceOnSameFamily")) {
                    code = ErrorCodes.DEVICE_INVITE_DEVICE_ON_SAME_FAMILY;
                } else if (response.optBoolean("invalidInviteCode")) {
                    code = ErrorCodes.DEVICE_INVITE_INVALID_INVITE_CODE;
                } else {
                    code = errorCode;
                }
                // Unlike most methods here, which pass null or the server's error text, this one
                // always passes an empty message.
                handler.runError(callback, code, "");
            }

        }));
    }

    /**
     * resets your device to original factory defaults
     *
     * @param deviceAdminPassword device admin password
     * @param callback            callback interface
     */
    public void resetToFactoryDefaults(String deviceAdminPassword, final NucleusCallback callback)
            throws NucleusInputInvalidException {
        String route = "/ResetToFactoryDefaults.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        // Only the password and this device's ID are sent; the log line below omits the
        // parameters.
        params.put("password", deviceAdminPassword);
        params.put("DeviceID", getId());

        Log.d(TAG, "resetToFactoryDefaults url = " + url + " params = ");
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }

        }));
    }



    /**
     * remove remote(s) under home hub
     *
     * @param deviceIDToRemove remote device ID
     * @param adminPassword    device admin password
     * @param callback         callback interface
     */
    public void removeRemoteDevice(final String deviceIDToRemove, String adminPassword,
                                   final NucleusCallback callback)
            throws NucleusInputInvalidException {
        // Only the remote's ID is validated; the password is sent as given.
        DataValidator.assertNotEmpty(deviceIDToRemove);
        String route = "/RemoveRemoteDevice.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("Password", adminPassword);
        params.put("RemoteDeviceID", deviceIDToRemove);
        params.put("DeviceID", getId());

        Log.d(TAG, "removeRemoteDevice url = " + url + " params = ");
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                // The cached remote is dropped from Family before the callback runs, so the caller
                // already sees the updated list.
                Family.getGlobal().removeRemote(deviceIDToRemove);
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                // The server's "error" text is forwarded as the message; optString makes it empty
                // when absent.
                handler.runError(callback, errorCode, response.optString("error"));
            }

        }));
    }



    /**
     * Sends a call notification to the selected user.
     * @param isAudioCall whether the call is audio only
     * @param callersInfoJSONString event data payload
     * @param recipientUserID user that should receive the notification
     * @param eventID event ID of the call
     * @param channelID room name of the call
     * @param callback Response from the server.
     * @throws NucleusInputInvalidException if any of the inputs is empty
     */

    public void sendCallNotification(boolean isAudioCall, String callersInfoJSONString, String recipientUserID, final String eventID, final String channelID, final NucleusCallback callback)
            throws NucleusInputInvalidException {
        // All four strings must be non-empty or the call throws before posting; isAudioCall needs
        // no check.
        DataValidator.assertNotEmpty(callersInfoJSONString, recipientUserID, eventID, channelID);
        String route = "/SendCallNotification.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("UserID", MyUser.getGlobal().getId());
        params.put("ToUserID", recipientUserID);
        // Sent as the literal text "true" or "false".
        params.put("AudioCall", String.valueOf(isAudioCall));
        params.put("RoomName", channelID);
        params.put("EventID", eventID);
        params.put("Data", callersInfoJSONString);

        Log.d(TAG, "sendCallNotification url = " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode,response.optString("error"));
            }

        }));

    }

    /**
     * Call this route to send a cancel call notification
     * to the given recipient user.
     */

    public void sendCancelCallNotification(String recipientUserID, final String eventID, final String channelID, final NucleusCallback callback)
            throws NucleusInputInvalidException {
        // Same recipient, event and room fields as sendCallNotification, but without the audio
        // flag or payload.
        DataValidator.assertNotEmpty(recipientUserID, eventID, channelID);
        String route = "/SendCancelCallNotification.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("UserID", MyUser.getGlobal().getId());
        params.put("ToUserID", recipientUserID);
        params.put("RoomName", channelID);
        params.put("EventID", eventID);

        Log.d(TAG, "sendCancelCallNotification url = " + url + " params = " + params.toString());
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, response.optString("error"));
            }

        }));

    }




    /**
     * update connection name between home hub and remote
     *
     * @param connectionID   remote connection between phone and hub
     * @param connectionName new remote name
     * @param callback       callback interface
     */
    public void updateRemoteConnectionName(final String connectionID, final String connectionName,
                                           final NucleusCallback callback)
            throws NucleusInputInvalidException {
        // Throws if either the connection ID or the new name is empty.
        DataValidator.assertNotEmpty(connectionID, connectionName);
        String route = "/UpdateRemoteConnectionName.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("RemoteConnectionID", connectionID);
        params.put("Name", connectionName);
        params.put("DeviceID", getId());

        Log.d(TAG, "updateRemoteConnectionName url = " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                // The local cache is updated only after the server accepts the change. Every
                // remote whose connection ID matches is renamed, not just the first.
                for (Remote item : Family.getGlobal().getRemoteDevices()) {
                    if (item.getRemoteConnectionID().equals(connectionID)) {
                        item.setName(connectionName);
                    }
                }
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }

        }));
    }

    /**
     * send current hub invite code for remotes.
     * this is to invite a REMOTE (not MOBILE)
     *
     * @param email    user email where invite code gets sent to
     * @param callback callback interface
     */
    public void sendRemoteConnectionCode(String email, final NucleusCallback callback)
            throws NucleusInputInvalidException {
        // The address format is checked locally before the request, so a malformed email throws
        // instead of reaching the server.
        DataValidator.assertEmail(email);
        String route = "/SendDeviceRemoteConnectionCodeByEmail.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("Email", email);
        params.put("DeviceID", getId());

        Log.d(TAG, "sendRemoteConnectionCode url = " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                // An error flagged cannotInviteFamilyEmail is reported as
                // DEVICE_SEND_REMOTE_INVITATION_ALREADY_IN_FAMILY; any other error keeps the
                // server's code.
                if(response.optBoolean("cannotInviteFamilyEmail")) {
                    handler.runError(callback, ErrorCodes.DEVICE_SEND_REMOTE_INVITATION_ALREADY_IN_FAMILY, null);
                } else {
                    handler.runError(callback, errorCode, null);
                }
            }

        }));
    }

    /**
     * send current hub invite code for mobiles.
     * this is to invite a MOBILE (not REMOTE)
     *
     * @param email    user email where invite code gets sent to
     * @param callback callback interface
     */
    public void sendMobileInvitationCode(String email, final NucleusCallback callback)
            throws NucleusInputInvalidException {
        DataValidator.assertEmail(email);
        String route = "/SendFamilyCodeToMobileByEmail.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("Email", email);
        params.put("DeviceID", getId());

        Log.d(TAG, "sendMobileInvitationCode url = " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                // Starts from the server's code and replaces it when a flag is set; familyMember
                // is checked before familyAdmin, so a response with both maps to
                // DEVICE_SEND_MOBILE_FAMILY_MEMBER.
                int code = errorCode;
                if(response.optBoolean("familyMember")) {
                    code = ErrorCodes.DEVICE_SEND_MOBILE_FAMILY_MEMBER;
                } else if(response.optBoolean("familyAdmin")) {
                    code = ErrorCodes.DEVICE_SEND_MOBILE_FAMILY_ADMIN;
                }
                if(code != -1) {
                    handler.runError(callback, code, null);
                }
            }

        }));
    }

    /**
     * Requests the device approval email to be sent.
     *
     * @param callback callback interface
     */
    public void sendDeviceApproval(final NucleusCallback callback) {
        // Only the device ID is sent; the approval email's recipient is decided by the server.
        String route = "/SendDeviceApprovalEmail.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceID", getId());

        Log.d(TAG, "sendDeviceApproval url = " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }

        }));
    }

    /**
     * Verifies is current device is already approved
     *
     * @param callback callback interface
     */
    public void verifyIfDeviceApproved(final NucleusCallback callback) {
        String route = "/isDeviceApproved.aspx";
        String url = NucleusData.getDomain() + route;
        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceID", getId());

        Log.d(TAG, "verifyIfDeviceApproved url = " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                // Success alone marks the device approved and persists it; the response body is
                // not inspected, and an error leaves the stored flag as it was.
                setApproved(true);
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }

        }));
    }


    /**
     * Creates the device on the server and stores the returned
     * thumbnail, name and device ID.
     *
     * @param image        device Image
     * @param deviceName   user chosen device name
     * @param roomType     user chosen room type
     * @param callback     callback interface
     */
    public void create(File image, String deviceName, String roomType, final NucleusCallback callback) throws NucleusInputInvalidException {
        // Only the name is validated; a null image or room type is passed through to NetworkTools
        // as is.
        DataValidator.assertNotEmpty(deviceName);
        String route = "/CreateDevice.aspx";
        String url = NucleusData.getDomain() + route;
        String unescapedName = StringUtil.clean(deviceName);

        HashMap<String, String> params = new HashMap<>();
        // The name goes through StringUtil.clean here as well as in the line above.
        params.put("RoomName", StringUtil.clean(unescapedName));
        params.put("RoomType", roomType);
        // Reads the MAC through the singleton, which is this same object when create is called on
        // getGlobal().
        params.put("MAC", getGlobal().getMac());
        params.put("FamilyID", Family.getGlobal().getId());
        // The family ID comes from the cached Family, so Family should be loaded before this
        // request is made.
        params.put("SendDeviceInfo", "true");

        Log.d(TAG, "postingWithFile");
        Log.d(TAG, "create url = " + url + " params = " + params);
        NetworkTools.postWithFile(url, params, image, NetworkTools.MEDIA_TYPE_JPG, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                // Each setter saves on its own, so one success writes storage three times, in the
                // order thumbnail, name, ID. The name is re-cleaned by setName, and missing keys
                // store empty strings.
                setThumb(response.optString("thumb"));
                setName(response.optString("roomName"));
                setId(response.optString("deviceID"));
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }

    /**
     * Updates the device on the server and stores the returned
     * thumbnail and name.
     *
     * @param image        device Image
     * @param deviceName   user chosen device name
     * @param roomType     user chosen room type
     * @param callback     callback interface
     */
    public void update(File image, String deviceName, String roomType,  final NucleusCallback callback) throws NucleusInputInvalidException {
        DataValidator.assertNotEmpty(deviceName);
        String route = "/UpdateDevice.aspx";
        String url = NucleusData.getDomain() + route;

        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceID", getId());
        params.put("DeviceName", deviceName);
        params.put("RoomType", roomType);
        params.put("FamilyID", Family.getGlobal().getId());
        // DeviceType is always sent as this fixed string, and WizardCompleted is always true.
        params.put("DeviceType", "Device Type");
        params.put("WizardCompleted", "true");
        params.put("SendDeviceInfo", "true");

        Log.d(TAG, "postingWithFile");
        Log.d(TAG, "updateDevice url = " + url + " params = " + params);
        NetworkTools.postWithFile(url, params, image, NetworkTools.MEDIA_TYPE_JPG, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                setThumb(response.optString("thumb"));
                // The response key here is deviceName, whereas create reads roomName; the stored
                // ID is not changed by an update.
                setName(response.optString("deviceName"));
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }


    /**
     * Fetches the device name from the server and stores it locally.
     *
     * @param callback callback interface
     */
    public void checkDeviceName(final NucleusCallback callback) {
        Log.d(TAG, "checkDeviceName");
        String route = "/CheckDeviceName.aspx";
        String url = NucleusData.getDomain() + route;

        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceID", getId());

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                // Overwrites the local name with the server's, which is an empty string if the key
                // is missing.
                setName(response.optString("deviceName"));
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }

    /**
     * submits to customer service all question and feedbacks
     *
     * @param subject   subject of the question or feedback
     * @param body      question or feedback
     * @param SWVersion software version
     * @param osVersion OS version
     * @param callback  callback interface
     */
    public void submitQuestionToCustomerService(String subject, String body, String SWVersion, String osVersion,
                                                final NucleusCallback callback) throws NucleusInputInvalidException {
        // All four texts are required; an empty one throws before the request.
        DataValidator.assertNotEmpty(subject, body, SWVersion, osVersion);
        Log.d(TAG, "submitQuestionToCustomerService");
        String route = "/SubmitQuestionToCustomerService.aspx";
        String url = NucleusData.getDomain() + route;

        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceID", getId());
        params.put("OSVersion", osVersion);
        params.put("SWVersion", SWVersion);
        params.put("Subject", subject);
        params.put("Body", body);

        Log.i(TAG, "url = " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }

    /**
     * check if hub owner already approved current hub / device
     *
     * @param callback callback interface
     */
    public void checkApproved(final NucleusCallback callback) {
        Log.d(TAG, "checkApproved");
        String route = "/VerifyDeviceApproved.aspx";
        String url = NucleusData.getDomain() + route;

        HashMap<String, String> params = new HashMap<>();
        // Uses the same cached family ID as create and update, so Family must be loaded first.
        params.put("FamilyID", Family.getGlobal().getId());
        params.put("DeviceID", getId());

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String string, JSONObject response) {
                // Same effect as in verifyIfDeviceApproved: success sets approved to true and
                // persists it.
                setApproved(true);
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.runFailure(callback, e.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject response) {
                // Passes the server's "error" text to the caller, unlike verifyIfDeviceApproved,
                // which passes null.
                handler.runError(callback, errorCode, response.optString("error"));
            }
        }));
    }

    /**
     * Restores all six fields from the stored JSON; keys missing from it become empty strings or
     * false through optString and optBoolean.
     */
    private void loadFromJSON(){
        Log.d(TAG, "loadFromJSON");
        // A null result means nothing has been saved yet (or storage was cleared), and the
        // constructor defaults are kept.
        String json = LocalStorage.get().getString(DEVICE_DATA, null);
        if(json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                this.id = obj.optString("id");
                this.approved = obj.optBoolean("approved");
                this.name = obj.optString("name");
                this.mac = obj.optString("mac");
                this.thumb = obj.optString("thumb");
                this.cloudRecordingAllowed = obj.optBoolean("cloudRecordingAllowed");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Save the data into local storage.
     */
    private void saveData() {
        Log.i(TAG, "saveData");
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("approved", approved);
            obj.put("name", name);
            obj.put("mac", mac);
            obj.put("cloudRecordingAllowed", cloudRecordingAllowed);
            obj.put("thumb", thumb);
            // The whole record replaces the previous value under DEVICE_DATA.
            LocalStorage.edit().putString(DEVICE_DATA, obj.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Drops only the in-memory instance; stored data stays, so the next getGlobal() reloads it
     * unless NucleusData.clear() wiped storage first.
     */
    public static void clear() {
        instance = null;
    }
}
