/*
 * Holds the process-wide family state: identity fields and maps of devices, remotes and users
 * keyed by id. Construction restores identity from the FAMILY_DATA entry and the lists from the
 * last cached server reply, so getGlobal returns usable data before any network call. Each public
 * request validates its input, posts form parameters to an endpoint under the domain, and on reply
 * updates local state and reports success, failure or an error code to the caller's callback
 * through the handler. Every identity setter persists all four identity fields at once.
 */
package com.calnorio.data;

import android.util.Log;

import com.calnorio.data.constants.ErrorCodes;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.data.interfaces.NucleusFamilyInfoCallback;
import com.calnorio.data.interfaces.NucleusHttpCallback;
import com.calnorio.data.validators.DataValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Family
{
    private static String TAG = "Family";
    /**
     * Storage key for the raw getData reply, replayed by loadDevices() when the singleton is
     * built.
     */
    private static final String FAMILY_DATA_RESPONSE = "familyDataResponse";
    /**
     * Storage key for the JSON of id, name, email and family code written by saveData and read by
     * loadFromJSON.
     */
    private static final String FAMILY_DATA = "familyData";

    private String id = "", name = "", email="", familyCode = "";
    /**
     * Each map is keyed by entry id and is replaced as a whole by its loader while holding a lock
     * on the map itself, which the list getters also take.
     */
    private HashMap<String, Device> familyDevices = new HashMap<>();
    private HashMap<String, Remote> familyRemotes = new HashMap<>();
    private HashMap<String, User> familyUsers = new HashMap<>();
    /**
     * Created lazily by getGlobal; clear() resets it so the next getGlobal rebuilds from storage.
     */
    private static Family instance;

    private MainLoopHandler handler = new MainLoopHandler();

    /**
     * Identity loads before the cached lists; they read separate storage keys, so either can be
     * missing without affecting the other.
     */
    private Family() {
        loadFromJSON();
        loadDevices();
    }

    public static Family getGlobal() {
        if (instance == null)
            instance = new Family();

        return instance;
    }

    /**
     * Joins an existing family by its code for the device with this MAC. On success the family
     * identity and the local user's id and email come from the reply, and each setter persists
     * immediately. Any server error is reported as HOME_CODE_DOES_NOT_EXIST, whatever code the
     * server returned.
     */
    public void join(final String familyCode, final String mac, final NucleusCallback callback) throws NucleusInputInvalidException {

        // Both checks throw before any request is built, so invalid input never reaches the
        // network.
        DataValidator.assertHomeCode(familyCode);
        DataValidator.assertMac(mac);

        String url = NucleusData.getDomain() + "/JoinFamily.aspx";
        Log.i(TAG, "joinFamily:" + url);

        HashMap<String, String> params = new HashMap<>();
        params.put("FamilyCode", familyCode);
        params.put("MAC", mac);
        Log.i(TAG, "joinFamily:" + url + " params = " + params);

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                String email = response.optString("email");
                Family.this.setId(response.optString("familyID"));
                Family.this.setName(response.optString("familyName"));
                Family.this.setEmail(email);
                Family.this.setFamilyCode(response.optString("familyCode"));

                MyUser.getGlobal().setId(response.optString("userID"));
                MyUser.getGlobal().setEmail(email);
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                Log.e(TAG, "error " + ex.getMessage());
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, ErrorCodes.HOME_CODE_DOES_NOT_EXIST, null);
            }
        }));
    }

    /**
     * Registers a new family with its admin account. All six inputs are checked first; the reply
     * fills the family identity and the local user's id, names and email, and server error codes
     * are passed through unchanged.
     */
    public void create(final String familyName, final String email,
                       final String password, final String firstName,
                       final String lastName, final String mac,
                       final NucleusCallback callback) throws NucleusInputInvalidException {
        DataValidator.assertNotEmpty(familyName);
        DataValidator.assertEmail(email);
        DataValidator.assertPassword(password);
        DataValidator.assertNotEmpty(firstName);
        DataValidator.assertNotEmpty(lastName);
        DataValidator.assertMac(mac);

        String url = NucleusData.getDomain() + "/CreateFamily.aspx";

        HashMap<String, String> params = new HashMap<>();
        params.put("FamilyName", familyName);
        params.put("Email", email);
        params.put("First", firstName);
        params.put("Last", lastName);
        params.put("Password", password);
        params.put("MAC", mac);

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject data) {
                String email = data.optString("email");
                Family.this.setEmail(email);
                Family.this.setId(data.optString("familyID"));
                Family.this.setName(data.optString("familyName"));
                Family.this.setFamilyCode(data.optString("familyCode"));

                MyUser.getGlobal().setId(data.optString("userID"));
                MyUser.getGlobal().setLastName(data.optString("lastName"));
                MyUser.getGlobal().setFirstName(data.optString("firstName"));
                MyUser.getGlobal().setEmail(email);
                // The setters above have each saved already; this writes the same four fields once
                // more after all are set.
                Family.this.saveData();
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }


    /**
     * Checks admin credentials with the server without changing any local state; every server
     * error is mapped to FAMILY_LOGIN_PASSWORD_INVALID.
     */
    public void adminLogin(final String email, final String password, final NucleusCallback callback) throws NucleusInputInvalidException {
        DataValidator.assertEmail(email);

        String url = NucleusData.getDomain() + "/LoginAdmin.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("Email", email);
        params.put("Password", password);
        Log.i(TAG, "adminLogin: " + url);

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, ErrorCodes.FAMILY_LOGIN_PASSWORD_INVALID, null);
            }
        }));
    }


    /**
     * Asks the server, with the admin password, to remove a device. The entry is dropped from the
     * local map only after the server succeeds, so a failed request leaves the list as it was.
     */
    public void removeHomeDevice(final String deviceIDToRemove, final String adminPassword, final NucleusCallback callback) throws NucleusInputInvalidException {
        DataValidator.assertNotEmpty(deviceIDToRemove);

        String url = NucleusData.getDomain() + "/RemoveDevice.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("Password", adminPassword);
        params.put("DeviceID", deviceIDToRemove);

        Log.d(TAG, "removeHomeDevice url = " + url + " params = " );
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                familyDevices.remove(deviceIDToRemove);
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }


    /**
     * Takes the same lock as loadUsers and getUsers, so a removal never interleaves with a rebuild
     * or a copy.
     */
    private void removeUser(String userId) {
        synchronized (familyUsers) {
            familyUsers.remove(userId);
        }
    }

    /**
     * Same flow as removeHomeDevice but for a user entry, removed through removeUser so the map
     * lock is held.
     */
    public void removeMobileUser(final String userIDToRemove, final String adminPassword, final NucleusCallback callback) throws NucleusInputInvalidException {
        DataValidator.assertNotEmpty(userIDToRemove);

        String url = NucleusData.getDomain() + "/RemoveMobile.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("Password", adminPassword);
        params.put("UserID", userIDToRemove);

        Log.d(TAG, "removeMobileUser url = " + url + " params = " );
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                Family.this.removeUser(userIDToRemove);
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }


    /**
     * The stored name comes from the reply's familyName, not from newName, so the local value
     * matches what the server returned. If that field is absent, optString yields an empty name.
     */
    public void updateFamilyName(final String newName, final NucleusCallback callback) throws NucleusInputInvalidException {
        DataValidator.assertNotEmpty(newName);

        String url = NucleusData.getDomain() + "/UpdateFamilyName.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("FamilyID", Family.this.getId());
        params.put("FamilyName", newName);

        Log.i(TAG, "updateFamilyName: " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                String familyName = response.optString("familyName");
                Family.this.setName(familyName);
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }


    /**
     * Sends the family id and the current code to identify the code being replaced, so both must
     * already be set; the new code from the reply is then persisted through setFamilyCode.
     */
    public void resetFamilyCode(String password, final NucleusCallback callback) throws NucleusInputInvalidException {

        String url = NucleusData.getDomain() + "/ResetFamilyCode.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("FamilyID", Family.this.getId());
        params.put("OldFamilyCode", Family.this.getFamilyCode());
        params.put("Password", password);

        Log.i(TAG, "resetFamilyCode: " + url);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                Family.this.setFamilyCode(response.optString("newFamilyCode"));
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, errorCode, null);
            }
        }));

    }

    /**
     * Refreshes only the remotes list, for this device's id. A parse error in the remotes array is
     * reported as a failure, and the previous remotes stay in place.
     */
    public void getRemoteConnections(final NucleusCallback callback) {
        Log.i(TAG, "checkRemoteConnections");
        String url = NucleusData.getDomain() + "/IsRemoteConnectionApproved.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceID", MyDevice.getGlobal().getId());
        Log.i(TAG, "checkRemoteConnections:" + url + "\nparams = " + params);

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                try {
                    Family.this.loadRemotes(response.optJSONArray("remotes"));
                    handler.runSuccess(callback);
                } catch (JSONException e) {
                    handler.runFailure(callback, e.getMessage());
                }
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                // Unlike the other requests, this passes an empty string rather than null as the
                // error message.
                handler.runError(callback, errorCode, "");
            }
        }));

    }

    /**
     * Drops a remote locally only; nothing is sent to the server.
     */
    public void removeRemote(String remotePeerID) {
        familyRemotes.remove(remotePeerID);
    }

    /**
     * Fetches the full family snapshot for this family, device and user, and refreshes every
     * identity field and all three lists from it.
     */
    public void getData(String appVersion, String userID, final NucleusCallback callback) throws NucleusInputInvalidException {

        String url = NucleusData.getDomain() + "/GetFamilyDevices.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("FamilyID", getId());
        params.put("DeviceID", MyDevice.getGlobal().getId());
        params.put("UserID", userID);
        params.put("AppVersion", appVersion);

        Log.i(TAG, "getFamilyData:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {

                // The raw body is cached before parsing, so the next construction replays exactly
                // this reply through loadDevices().
                Family.this.saveFamilyData(rawResponse);
                Family.this.setFamilyCode(response.optString("familyCode"));
                Family.this.setName(response.optString("familyName"));
                Family.this.setAdminEmail(response.optString("AdminEmail"));
                boolean familyDeleted = response.optBoolean("familyDeleted");
                MyDevice.getGlobal().setCloudRecordingAllowed(response.optBoolean("RecordingAllowed"));
                Family.this.loadDevices(response.optJSONArray("devices"));
                // A remotes parse error is only logged here, so users are still loaded and the
                // previous remotes stay.
                try {
                    Family.this.loadRemotes(response.optJSONArray("remotes"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Family.this.loadUsers(response.optJSONArray("users"));

                // A deleted family still has its data loaded above; only the callback outcome
                // changes. Example: familyDeleted true gives runError with
                // FAMILY_DEVICE_OR_FAMILY_DELETE even though the lists were just replaced.
                if (familyDeleted) {
                    handler.runError(callback, ErrorCodes.FAMILY_DEVICE_OR_FAMILY_DELETE, null);
                } else {
                    handler.runSuccess(callback);
                }
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, errorCode, null);
            }
        }));


    }


    /**
     * Asks the server to email the family code for the current family to this address; no local
     * state changes.
     */
    public void requestFamilyCode(String email, final NucleusCallback callback) throws NucleusInputInvalidException {
        DataValidator.assertEmail(email);

        String url = NucleusData.getDomain() + "/SendFamilyCodeByEmail.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("Email", email);
        params.put("FamilyID", getId());

        Log.i(TAG, "requestFamilyCode:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                handler.runSuccess(callback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                // Maps the reply's flags to an error code. Examples: isAdmin false gives
                // EMAIL_IS_NOT_ADMIN; isAdmin true with emailExists false gives EMAIL_NOT_FOUND;
                // both true leave -1. optBoolean treats a missing flag as false, so a body with
                // neither flag yields EMAIL_IS_NOT_ADMIN.
                int error = -1;
                boolean isAdmin = data.optBoolean("isAdmin");
                if (!isAdmin) {
                    error = ErrorCodes.FAMILY_CODE_REQUEST_EMAIL_IS_NOT_ADMIN;
                } else {
                    boolean emailExists = data.optBoolean("emailExists");
                    if (!emailExists) {
                        error = ErrorCodes.FAMILY_CODE_REQUEST_EMAIL_NOT_FOUND;
                    }
                }

                handler.runError(callback, error, null);
            }
        }));
    }


    /**
     * Looks up a family's name by its code without joining or changing local state; the name goes
     * to the info callback.
     */
    public void getFamilyInfo(String homeCode, final NucleusFamilyInfoCallback callback) throws NucleusInputInvalidException {
        DataValidator.assertHomeCode(homeCode);

        String url = NucleusData.getDomain() + "/GetFamilyInfo.aspx";
        HashMap<String, String> params = new HashMap<>();
        params.put("FamilyCode", homeCode);

        Log.i(TAG, "getFamilyName:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback() {
            @Override
            public void onSuccess(String rawResponse, JSONObject response) {
                String familyName = response.optString("familyName");
                // optString returns an empty string when familyName is absent, so the callback can
                // receive an empty name.
                handler.runSuccess(callback, familyName);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                handler.runFailure(callback, ex.getMessage());
            }

            @Override
            public void onError(int errorCode, JSONObject data) {
                handler.runError(callback, errorCode, null);
            }
        }));
    }




    /**
     * Builds a new map and copies it in only when every entry parsed. One bad entry throws and
     * leaves the previous remotes intact. With duplicate ids, the last entry wins.
     */
    private void loadRemotes(JSONArray remotes) throws JSONException
    {
        Log.d(TAG, "loadRemotes");

        HashMap<String,Remote> remoteDevices = new HashMap<>();
        for (int i = 0; i < remotes.length(); i++)
        {
            JSONObject remoteJSON = remotes.getJSONObject(i);
            Remote remote = new Remote(
                    remoteJSON.optString("DeviceID"),
                    remoteJSON.optString("Name") ,
                    remoteJSON.optString("MAC") ,
                    remoteJSON.optString("Thumb") ,
                    remoteJSON.optString("remoteConnectionID") );
            // Keyed by the remote's getId(), and these keys are what getRemoteConnectionIds
            // returns.
            remoteDevices.put(remote.getId(), remote);
        }
        synchronized (familyRemotes)
        {
            familyRemotes.clear();
            familyRemotes.putAll(remoteDevices);
        }
    }

    private void loadDevices(JSONArray devices) {
        Log.d(TAG, "loadDevices");
        // The lock is held for the whole clear-and-fill, so getDevices never copies a half-built
        // map. Unlike loadRemotes, a bad entry is logged and skipped while the rest still load;
        // with duplicate ids the later entry wins, and an empty array leaves the map empty.
        synchronized (familyDevices) {
            familyDevices.clear();
            for (int i = 0; i < devices.length(); i++) {
                try {
                    JSONObject deviceJSON = devices.getJSONObject(i);
                    // Building a Device also binds a communication peer for its id through the
                    // DeviceBase constructor.
                    Device device = new Device(deviceJSON.optString("DeviceID"),
                            deviceJSON.optString("Name"),
                            deviceJSON.optString("MAC"),
                            deviceJSON.optString("Thumb"));
                    familyDevices.put(device.getId(), device);
                }catch (Exception ex)
                {
                    Log.e(TAG, "Error " + ex.getMessage());
                }
            }
        }
    }

    private void loadUsers(JSONArray users) {
        Log.d(TAG, "loadUsers");
        synchronized (familyUsers) {
            // Same clear-and-fill rule as loadDevices. A bad entry is skipped, and isDeviceUser is
            // false when the field is absent.
            familyUsers.clear();
            for (int i = 0; i < users.length(); i++) {
                try {
                    JSONObject userJSON = users.getJSONObject(i);
                    User user = new User(userJSON.optString("UserID"),
                            userJSON.optString("Name"),
                            userJSON.optString("Thumb"),
                            userJSON.optString("Email"),
                                    userJSON.optBoolean("isDeviceUser"));
                    familyUsers.put(user.getId(), user);
                }catch (Exception ex)
                {
                    Log.e(TAG, "Error " + ex.getMessage());
                }
            }
        }

    }

    /**
     * Returns a copy taken under the lock, so callers can iterate over it or keep it while a
     * reload replaces the map.
     */
    public List<Remote> getRemoteDevices() {
        synchronized (familyRemotes) {
            return new ArrayList<>(familyRemotes.values());
        }
    }

    /**
     * Collects the map keys, which are the getId() values used in loadRemotes.
     */
    public List<String> getRemoteConnectionIds() {
        List<String> ids = new ArrayList<>();
        synchronized (familyRemotes) {
            for (String id : familyRemotes.keySet()) {
                ids.add(id);
            }
        }
        return ids;
    }

    public List<Device> getDevices() {
        synchronized (familyDevices) {
            return new ArrayList<>(familyDevices.values());
        }
    }

    /**
     * Searches devices, then users, then remotes and returns the first hit, so an id present in
     * more than one map resolves to the device. Locks are taken one at a time and never nested;
     * the result is null when no map holds the id.
     */
    public DeviceBase getDeviceBaseById(String id) {
        DeviceBase deviceBase;
        synchronized (familyDevices) {
            deviceBase = familyDevices.get(id);
            if (deviceBase != null) return deviceBase;
        }
        synchronized (familyUsers) {
            deviceBase = familyUsers.get(id);
            if (deviceBase != null) return deviceBase;
        }
        synchronized (familyRemotes) {
            deviceBase = familyRemotes.get(id);
            if (deviceBase != null) return deviceBase;
        }
        return null;
    }

    public List<User> getUsers() {
        synchronized (familyUsers) {
            return new ArrayList<>(familyUsers.values());
        }
    }

    /**
     * Concatenates devices, remotes and users in that order, which differs from the lookup order
     * in getDeviceBaseById. Each map is copied under its own lock in turn rather than as one
     * snapshot.
     */
    public List<DeviceBase> getAllDevices() {
        List<DeviceBase> devices = new ArrayList<>();
        synchronized (familyDevices) {
            devices.addAll(familyDevices.values());
        }
        synchronized (familyRemotes) {
            devices.addAll(familyRemotes.values());
        }
        synchronized (familyUsers) {
            devices.addAll(familyUsers.values());
        }
        return devices;
    }

    /**
     * Each identity setter rewrites all four persisted fields; join, for example, triggers four
     * saves in a row.
     */
    public void setId(String id) { this.id = id; saveData(); }
    public String getId() {
        return id;
    }

    public void setFamilyCode(String familyCode)
    {
        this.familyCode = familyCode;
        saveData();
    }
    public String getFamilyCode()
    {
        return familyCode;
    }

    public void setName(String name) {
        this.name = name;
        saveData();
    }
    public String getName() {
        return name;
    }
    public void setEmail(String email) { this.email = email; saveData();}
    /**
     * The admin email from getData is kept in the same email field that join and create fill.
     */
    private void setAdminEmail(String email) { setEmail(email); }
    public String getEmail() {
        return email;
    }

    /**
     * Returns null for an id with no remote.
     */
    public Remote getRemote(String peerId) {
        return familyRemotes.get(peerId);
    }

    /**
     * Restores the lists from the cached getData reply. getJSONArray throws when a key is missing
     * and the steps run in order, so with no users array the devices stay loaded while users and
     * remotes keep their previous, initially empty, maps; the error is only logged.
     */
    private void loadDevices() {
        String response = LocalStorage.get().getString(FAMILY_DATA_RESPONSE, null);
        if (response != null) {
            try {
                JSONObject data = new JSONObject(response);
                loadDevices(data.getJSONArray("devices"));
                loadUsers(data.getJSONArray("users"));
                loadRemotes(data.getJSONArray("remotes"));
            } catch (Exception ex) {
                Log.e(TAG, "Error loading devices = " + ex.getMessage());
            }
        }
    }

    private void saveFamilyData(String response) {
        LocalStorage.edit().putString(FAMILY_DATA_RESPONSE, response).apply();
    }

    /**
     * Reads the identity written by saveData. Absent storage defaults to "{}" and corrupt JSON
     * falls back to an empty object, so each field becomes an empty string rather than null.
     */
    private void loadFromJSON() {
        String jsonString = LocalStorage.get().getString(FAMILY_DATA, "{}");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            jsonObject = new JSONObject();
        }

        id = jsonObject.optString("id");
        name = jsonObject.optString("name");
        email = jsonObject.optString("email");
        familyCode = jsonObject.optString("familyCode");
    }

    /**
     * Serializes the four identity fields under FAMILY_DATA. If building the JSON throws, the
     * error is logged and the previously stored copy stays.
     */
    private void saveData() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("email", email);
            jsonObject.put("familyCode", familyCode);

            LocalStorage.edit().putString(FAMILY_DATA, jsonObject.toString()).apply();

        } catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Only forgets the singleton; the stored identity and cached reply remain, so the next
     * getGlobal rebuilds the same state from storage.
     */
    public static void clear()
    {
        instance = null;
    }

}
