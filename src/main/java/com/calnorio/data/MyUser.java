/*
 * Keeps the signed-in user's profile in one lazily created instance and wraps each account
 * endpoint as a POST through NetworkTools. Most request methods first check their input with
 * DataValidator, which can throw NucleusInputInvalidException before any network call. They then
 * build a parameter map, usually keyed by the stored user id, and post it to a page under
 * NucleusData.getDomain(). Each response goes to an anonymous NucleusHttpCallback wrapped in
 * HttpCallback, which updates fields through the saving setters and then reports to the caller
 * through the handler. Some responses also write into the shared Family and MyDevice instances,
 * and verify relies on the temporal token that an earlier email-verification request stored.
 */
package com.calnorio.data;

import android.util.Log;

import com.calnorio.data.constants.ErrorCodes;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.data.interfaces.NucleusHttpCallback;
import com.calnorio.data.interfaces.NucleusProgressCallback;
import com.calnorio.data.validators.DataValidator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the signed-in user's profile, mirrored to local storage as one JSON
 * string under USER_DATA. Every setter rewrites that whole string, so the stored copy follows
 * each single field change.
 */
public class MyUser
{
    private static final String			TAG = "MyUser";
    /**
     * Preference key for the whole serialized profile; saveData writes under it and loadFromJSON
     * reads from it, so both must keep using this one key.
     */
    private static final String			USER_DATA = "userData";
    /**
     * Sent as the Platform parameter when a push token is registered.
     */
    private static final String			GCM_VALUE = "gcm";
    /**
     * Created by the first getGlobal call and set back to null only by clear.
     */
    private static MyUser				instance;
    /**
     * String fields start empty rather than null, so a stored profile that is missing or fails to
     * parse leaves the getters returning empty strings and the booleans false.
     */
    private String        				id = "";
    private String						email = "";
    private String      				firstName = "";
    private String      				lastName = "";
    private String						userImageId = "";
    /**
     * Token returned by the last email-verification request; verify sends it back, so one of the
     * send-verification calls has to succeed first, or verify sends whatever value is stored,
     * empty by default.
     */
    private String						temporalToken = "";
    private String						pushNotificationToken = "";
    private String						thumb = "";
    /**
     * Besides being stored, this flag decides whether setEmail also copies the new address to the
     * family.
     */
    private boolean						isAdmin = false;
    private boolean						isNew = false;
    private boolean						isVerified = false;
    /**
     * Every request outcome reaches the caller's callback through this handler, except the login
     * JSON parse error, which calls the callback directly; uploadPhoto also passes it to
     * NetworkTools.
     */
    private MainLoopHandler				handler;

    /**
     * Private, so getGlobal is the only way to obtain an instance. The handler is created before
     * loading, and the stored profile is read once for each new instance.
     */
    private MyUser()
    {
        handler = new MainLoopHandler();

        loadFromJSON();
    }

    /**
     * The first call builds the instance, which reads the stored profile; later calls return that
     * same object until clear drops it.
     */
    public static MyUser getGlobal()
    {
        if ( instance == null )
        {
            instance = new MyUser();
        }

        return instance;
    }


    /**
     * Only the new password is checked by the validator; oldPassword is sent unchecked. On success
     * no local field changes, because the password is not kept in this class.
     */
    public void updateUserPassword(String oldPassword, final String password, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertPassword(password);

        Log.i(TAG, "updateUserCredentials");
        String url = NucleusData.getDomain() + "/UpdateUser.aspx";
        HashMap<String, String> params = new HashMap<>();
            // The id comes from the current profile, so a login or createUser must have set it
            // first; otherwise the id left in storage from an earlier session, or an empty one, is
            // sent.
            params.put("UserID", getId());
            params.put("CurrentPassword", oldPassword);
            params.put("NewPassword", password);

        Log.i(TAG, "updateUserCredentials:" + url);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, "Something went wrong! Please try again.");
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                String message = "Something went wrong! Please try again.";
                // The error text is passed on only when the key is present and not empty; in every
                // other case the caller gets the fixed fallback message.
                if(error.has("error") && !error.optString("error").isEmpty())
                {
                    message = error.optString("error");
                }
                handler.runError(callback, errcode, message);
            }
        }));
    }

    /**
     * The new address must pass the email check and differ from oldEmail. Both checks see the raw
     * strings, before the lowercasing below.
     */
    public void updateUserEmail(String oldEmail, String newEmail, String password, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(newEmail);
        DataValidator.assertNotEquals(oldEmail, newEmail);

        newEmail = newEmail.toLowerCase();

        String url = NucleusData.getDomain() + "/UpdateUser.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("UserID", getId());
            params.put("CurrentEmail", oldEmail);
            params.put("CurrentPassword", password);
            params.put("NewEmail", newEmail);

        Log.i(TAG, "updateUserCredentials:" + url);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                // The local email changes only when the server returns a non-null newEmail; isNull
                // is true both for a missing key and for a JSON null, and in either case success
                // is still reported.
                if (!response.isNull("newEmail"))
                {
                    String resultEmail = response.optString("newEmail");
                    // isAdminEmail is true for any admin, or when oldEmail matches the stored
                    // address ignoring case. The family email is then set first, and for admins
                    // setEmail below copies the same address to the family again.
                    if (isAdminEmail(oldEmail))
                    {
                        Family.getGlobal().setEmail(resultEmail);
                    }
                    setEmail(resultEmail);
                }

                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, "Something went wrong! Please try again.");
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                String message = "Something went wrong! Please try again.";
                if(error.has("error") && !error.optString("error").isEmpty())
                {
                    message = error.optString("error");
                }
                handler.runError(callback, errcode, message);
            }
        }));
    }


    /**
     * Both names must be non-empty. They are sent as given, with no trimming or case change.
     */
    public void updateUserName(final String firstName, final String lastName, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertNotEmpty(firstName, lastName);

        Log.i(TAG, "updateUserCredentials = " + firstName + " " + lastName);
        String url = NucleusData.getDomain() + "/UpdateUser.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("UserID", getId());
            params.put("FirstName", firstName);
            params.put("LastName", lastName);

        Log.i(TAG, "updateUserCredentials:" + url);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                // The names change only when the response echoes both keys, and the values stored
                // are the submitted ones, not the echoed ones. Without those keys the caller still
                // gets success, and the names stay as they were.
                if (response.has("firstName") && response.has("lastName"))
                {
                    setFirstName(firstName);
                    setLastName(lastName);
                }

                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, "Something went wrong! Please try again.");
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                String message = "Something went wrong! Please try again.";
                if(error.has("error") && !error.optString("error").isEmpty())
                {
                    message = error.optString("error");
                }
                handler.runError(callback, errcode, message);
            }
        }));
    }


    /**
     * Any successful response marks the user verified and saves that; the response body is not
     * inspected. Errors reach the caller with a null message.
     */
    public void verifyUserApproved(final NucleusCallback callback)
    {
        String url = NucleusData.getDomain() + "/CheckIfUserApproved.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("UserID", getId());

        Log.i(TAG, "verifyUserApproved:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                setIsVerified(true);
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    /**
     * Tells the server the first-time admin setup is done, then clears isNew and sets isVerified
     * locally.
     */
    public void completeAdminFirstTimeLogin(final NucleusCallback callback)
    {
        String url = NucleusData.getDomain() + "/UpdateUser.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("UserID", getId());
            params.put("NewAdmin", "false");
            params.put("isComplete", "true");

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject result)
            {
                setIsNew(false);
                setIsVerified(true);
                // Each setter above has already saved; this call writes the same state once more.
                saveData();
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    /**
     * The token must be non-empty. On success the stored pushNotificationToken becomes the
     * server's mobileTokenId, not the token passed in, and an empty string if the response lacks
     * that key.
     */
    public void registerPushNotificationToken(String token, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertNotEmpty(token);

        String url = NucleusData.getDomain() + "/RegisterPushNotificationToken.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("UserID", getId());
            params.put("Token", token);
            params.put("Platform", GCM_VALUE);

        Log.i(TAG, "registerPushNotificationToken:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                String mobileTokenId = response.optString("mobileTokenId");
                setPushNotificationToken(mobileTokenId);

                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    /**
     * On success nothing local changes, and pushNotificationToken keeps its value. The error
     * message is the response's error field, or an empty string when that field is absent.
     */
    public void unregisterPushNotificationToken(String tokenId, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertNotEmpty(tokenId);

        String url = NucleusData.getDomain() + "/UnregisterPushNotificationToken.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("UserID", getId());
            params.put("TokenID", tokenId);

        Log.i(TAG, "unregisterPushNotificationToken:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, error.optString("error"));
            }
        }));
    }


    /**
     * String concatenation turns resend into "true" or "false". FamilyID is read from the Family
     * instance, so the family id must already be set, for example by login or attachUserToFamily.
     */
    public void sendUserApprovalRequest(boolean resend, final NucleusCallback callback)
    {
        String url = NucleusData.getDomain() + "/SendUserApprovalRequest.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("UserID", getId());
            params.put("FamilyID", Family.getGlobal().getId());
            params.put("Resend", "" + resend);

        Log.i(TAG, "sendUserApprovalRequest:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    /**
     * The image is posted with the JPEG media type alongside UserID. progressCallback and the
     * handler are passed to NetworkTools together with the HTTP callback.
     */
    public void uploadPhoto(File image, final NucleusCallback callback, final NucleusProgressCallback progressCallback)
    {
        String url = NucleusData.getDomain() + "/UploadPhoto.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("UserID", getId());

        Log.d(TAG, "postingWithFile");
        Log.d(TAG, "create url = " + url + " params = " + params);
        NetworkTools.postWithFileProgress(url, params, image, NetworkTools.MEDIA_TYPE_JPG, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                // The response's thumb replaces the stored one, and becomes an empty string if the
                // key is missing.
                setThumb(response.optString("thumb"));
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }), progressCallback, handler);
    }


    /**
     * The address and MAC are validated before the request. The address is then written straight
     * to the field without saveData, so it reaches storage only when a later setter saves, e.g.
     * setTemporalToken on success. The field keeps the new address even if the request fails.
     */
    public void sendEmailVerification(String email, String mac, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(email);
        DataValidator.assertMac(mac);

        this.email = email;
        String url = NucleusData.getDomain() + "/SendEmailVerification.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("Email", email);
            params.put("MAC", mac);

        Log.i(TAG, "sendEmailVerification:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                setTemporalToken(response.optString("token"));
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                // The server's errcode is discarded and replaced by one of two codes, or by -1
                // when neither flag is true; emailAlreadyExists is checked first, so it wins when
                // both flags are set.
                int errorCode = -1;
                if (error.optBoolean("emailAlreadyExists"))
                {
                    errorCode = ErrorCodes.USER_CREATE_ACCOUNT_EMAIL_IN_USE;
                }
                else if (error.optBoolean("emptyEmailParameter"))
                {
                    errorCode = ErrorCodes.USER_EMAIL_VERIFICATION_EMPTY_EMAIL;
                }

                handler.runError(callback, errorCode, null);
            }
        }));
    }

    /**
     * Follows the same flow and error mapping as sendEmailVerification, but sends no MAC and does
     * not validate one.
     */
    public void sendMobileEmailVerification(String email, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(email);

        this.email = email;
        String url = NucleusData.getDomain() + "/SendEmailVerification.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("Email", email);

        Log.i(TAG, "sendEmailVerification:" + url + "\nparams = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                setTemporalToken(response.optString("token"));
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                int errorCode = -1;
                if (error.optBoolean("emailAlreadyExists"))
                {
                    errorCode = ErrorCodes.USER_CREATE_ACCOUNT_EMAIL_IN_USE;
                }
                else if (error.optBoolean("emptyEmailParameter"))
                {
                    errorCode = ErrorCodes.USER_EMAIL_VERIFICATION_EMPTY_EMAIL;
                }

                handler.runError(callback, errorCode, null);
            }
        }));
    }


    /**
     * Sends the stored temporal token with the address; success marks the user verified and saves
     * that.
     */
    public void verify(String email, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(email);

        String url = NucleusData.getDomain() + "/isEmailVerified.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("Email", email);
            params.put("Token", getTemporalToken());

        Log.i(TAG, "verify: " + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                setIsVerified(true);
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                // optString gives an empty string when the error body has no error key.
                handler.runError(callback, errcode, error.optString("error"));
            }
        }));
    }


    /**
     * An HTTP success is not enough here: only canUse true reports success. A false or missing
     * canUse is turned into the email-already-exists error code.
     */
    public void checkUserExists(String email, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(email);

        String url = NucleusData.getDomain() + "/CheckIfUserExists.aspx";
        Log.i(TAG, "checkUserExists:" + url);
        HashMap<String, String> params = new HashMap<>();
            params.put("Email", email);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                if(response.optBoolean("canUse"))
                {
                    handler.runSuccess(callback);
                }
                else
                {
                    handler.runError(callback, ErrorCodes.USER_EMAIL_VERIFICATION_EMAIL_ALREADY_EXISTS, null);
                }
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    /**
     * Uses the userId argument rather than the stored id. On success the family id, name and admin
     * email come from the response, each becoming empty if absent, while the family code is the
     * one the caller sent.
     */
    public void attachUserToFamily(String userId, final String code, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertNotEmpty(userId);
        DataValidator.assertHomeCode(code);

        String url = NucleusData.getDomain() + "/AttachUserToFamily.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("FamilyCode", code);
            params.put("UserID", userId);

        Log.i(TAG, "attachUserToFamily:" + url + " params = " + params);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                Family family = Family.getGlobal();
                family.setId(response.optString("familyID"));
                family.setName(response.optString("familyName"));
                family.setFamilyCode(code);
                family.setEmail(response.optString("familyAdminEmail"));

                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    public void resetPassword(String email, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(email);

        String url = NucleusData.getDomain() + "/ChangePassword.aspx";
        HashMap<String, String> params = new HashMap<>();
            params.put("Email", email);
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    /**
     * The password is posted unchanged under HashedPassword; no hashing happens here. The admin
     * flag stored locally is the argument, not a value from the response.
     */
    public void createUser(String email, String password, final boolean isAdmin, String firstName, String lastName, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(email);
        DataValidator.assertNotEmpty(firstName, lastName);

        String url = NucleusData.getDomain() + "/CreateUser.aspx";
        Log.i(TAG, "createUser:" + url);
        HashMap<String, String> params = new HashMap<>();
            params.put("Email", email);
            params.put("HashedPassword", password);
            params.put("isAdmin", String.valueOf(isAdmin));
            params.put("FirstName", firstName);
            params.put("LastName", lastName);

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                // The family name and id are set before the user fields; missing keys become empty
                // strings.
                Family family = Family.getGlobal();
                family.setName(response.optString("familyName"));
                family.setId(response.optString("familyID"));

                setId(response.optString("userID"));
                // setIsAdmin runs before setEmail, so for an admin setEmail also copies the
                // returned email to the family.
                setIsAdmin(isAdmin);
                setEmail(response.optString("email"));
                setFirstName(response.optString("firstName"));
                setLastName(response.optString("lastName"));
                // A missing isNewUser key reads as false.
                setIsNew(response.optBoolean("isNewUser"));

                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    /**
     * Also posts isVerified. Unlike the six-argument form, it stores isAdmin and isVerified from
     * the response, where a missing key reads as false.
     */
    public void createUser(String email, String password, final boolean isAdmin, String firstName, String lastName, final boolean isVerified, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(email);
        DataValidator.assertNotEmpty(firstName, lastName);

        String url = NucleusData.getDomain() + "/CreateUser.aspx";
        Log.i(TAG, "createUser:" + url);
        HashMap<String, String> params = new HashMap<>();
            params.put("Email", email);
            params.put("HashedPassword", password);
            params.put("isAdmin", String.valueOf(isAdmin));
            params.put("FirstName", firstName);
            params.put("LastName", lastName);
            params.put("isVerified", String.valueOf(isVerified));
        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                Family family = Family.getGlobal();
                family.setName(response.optString("familyName"));
                family.setId(response.optString("familyID"));

                setId(response.optString("userID"));
                // The admin flag is set before setEmail so the admin family-email sync applies.
                setIsAdmin(response.optBoolean("isAdmin"));
                setEmail(response.optString("email"));
                setFirstName(response.optString("firstName"));
                setLastName(response.optString("lastName"));
                setIsNew(response.optBoolean("isNewUser"));
                // Only the response value is stored here; the isVerified argument is just sent to
                // the server.
                setIsVerified(response.optBoolean("isVerified"));

                handler.runSuccess(callback);
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }

    /**
     * The response must hold familyInfo and userInfo objects, and userInfo must hold the
     * isApproved and attachedFamily booleans. If any of these is missing, a JSONException is
     * thrown and the parse-error path runs.
     */
    public void login(final String email, String password, final NucleusCallback callback) throws NucleusInputInvalidException
    {
        DataValidator.assertEmail(email);

        String url = NucleusData.getDomain() + "/LoginMobile.aspx";
        Log.i(TAG, "login:" + url);
        HashMap<String, String> params = new HashMap<>();
            params.put("Email", email);
            params.put("Password", password);

        NetworkTools.post(url, params, new HttpCallback(new NucleusHttpCallback()
        {
            @Override public void onSuccess(String responseString, JSONObject response)
            {
                Family family = Family.getGlobal();
                try
                {
                    JSONObject familyInfo = response.getJSONObject("familyInfo");
                    	family.setName(familyInfo.optString("familyName"));
                    	family.setId(familyInfo.optString("familyID"));

                    JSONObject userInfo = response.getJSONObject("userInfo");
                        // The admin flag is set first so that the two email calls below see the
                        // new value.
                        setIsAdmin( userInfo.optBoolean("isAdmin") );
                        setId(userInfo.optString("userID"));
                        // The device record takes the same id as the user.
                        MyDevice.getGlobal().setId(getId());
                        // For an admin this copies the server's email to the family, and setEmail
                        // on the next line then copies the typed email over it, so the family ends
                        // with the typed address. For a non-admin neither call touches the family.
                        setAdminEmail(userInfo.optString("email"));
                        // The local email is the address typed at login, not the one in userInfo.
                        setEmail(email);
                        setFirstName(userInfo.optString("firstName"));
                        setLastName(userInfo.optString("lastName"));
                        setThumb(userInfo.optString("userImageThumb"));
                        setIsNew(userInfo.optBoolean("isNewUser"));

                    // isApproved is checked before attachedFamily, so a user who fails both gets
                    // the not-approved code. Fields set above stay saved even when login ends here
                    // with an error, because every setter writes to storage.
                    if (!userInfo.getBoolean("isApproved"))
                    {
                        handler.runError(callback, ErrorCodes.USER_LOGIN_USER_EMAIL_NOT_APPROVED, null);
                    }
                    else if (!userInfo.getBoolean("attachedFamily"))
                    {
                        handler.runError(callback, ErrorCodes.USER_LOGIN_USER_NOT_ATTACHED_TO_FAMILY, null);
                    }
                    else
                    {
                        saveData();
                        handler.runSuccess(callback);
                    }
                }
                catch (JSONException e)
                {
                    // Called directly, not through the handler as every other outcome is. Any
                    // fields set before the throw stay saved.
                    callback.onError(ErrorCodes.USER_LOGIN_JSON_PARSE_ERROR, null);
                }
            }

            @Override public void onFailure(Call call, IOException e)
            {
                handler.runFailure(callback, e.getMessage());
            }

            @Override public void onError(int errcode, JSONObject error)
            {
                handler.runError(callback, errcode, null);
            }
        }));
    }


    /**
     * Each setter assigns its field and then rewrites the whole profile. Updates are not batched,
     * so a response that sets six fields writes the stored string six times.
     */
    public void setFirstName(String firstName)
    {
        this.firstName = firstName;

        saveData();
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;

        saveData();
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setThumb(String thumb)
    {
        this.thumb = thumb;

        saveData();
    }

    public String getThumb()
    {
        return thumb;
    }

    public void setId(String id)
    {
        this.id = id;

        saveData();
    }

    public String getId()
    {
        return id;
    }

    public void setIsAdmin(boolean isAdmin)
    {
        this.isAdmin = isAdmin;

        saveData();
    }

    public boolean getIsAdmin()
    {
        return isAdmin;
    }

    public boolean isAdminEmail(String email)
    {
        return getIsAdmin() || this.getEmail().equalsIgnoreCase(email);
    }

    public void setIsNew(boolean isNew)
    {
        this.isNew = isNew;

        saveData();
    }

    public boolean getIsNew()
    {
        return isNew;
    }

    /**
     * The admin sync runs before the field changes. setAdminEmail acts only when isAdmin is true,
     * and isAdminEmail is then true whatever it is given, so an admin's new address always reaches
     * the family.
     */
    public void setEmail(String email)
    {
        if (isAdmin)
        {
            setAdminEmail(email);
        }
        this.email = email;
        saveData();
    }
    /**
     * Has no effect for non-admins. login also calls it directly with the server's email.
     */
    private void setAdminEmail(String email)
    {
        if (isAdmin)
        {
            if (isAdminEmail(Family.getGlobal().getEmail()))
            {
               Family.getGlobal().setEmail(email);
            }
        }
    }

    public String getEmail()
    {
        return email;
    }

    public void setTemporalToken(String tempToken)
    {
        Log.i(TAG, "setTemporalToken");

        // Saved at once, so the token survives a restart between sending the verification and
        // calling verify.
        temporalToken = tempToken;
        saveData();
    }

    public String getTemporalToken()
    {
        return temporalToken;
    }

    public void setIsVerified(boolean verified)
    {
        Log.i(TAG, "setIsVerified");

        isVerified = verified;

        saveData();
    }

    public String getPushNotificationToken()
    {
        return pushNotificationToken;
    }

    public void setPushNotificationToken(String token)
    {
        pushNotificationToken = token;

        saveData();
    }

    public String getUserImageId()
    {
        return userImageId;
    }

    public void setUserImageId(String userImageId)
    {
        this.userImageId = userImageId;

        saveData();
    }

    public boolean getIsVerified()
    {
        return isVerified;
    }


    /**
     * Reads the stored JSON, or "{}" when nothing is stored. Required keys use getString and
     * getBoolean, which throw on a missing key, and the catch then stops loading partway. Fields
     * read before the missing key keep their stored values, and the rest keep their defaults. With
     * an empty object, getString("id") throws at once and every field stays at its initial value.
     */
    private void loadFromJSON()
    {
        String userData = LocalStorage.get().getString(USER_DATA, "{}");
        try {
            JSONObject object = new JSONObject(userData);

            id = object.getString("id");
            firstName  = object.getString("firstName");
            lastName  = object.getString("lastName");
            email = object.getString("email");
            isAdmin = object.getBoolean("isAdmin");
            // opt reads do not abort when their key is absent, but the required reads of isNew and
            // thumb still come after this one. A missing thumb therefore stops the load there, and
            // isVerified, pushNotificationToken and userImageId are left at their defaults.
            temporalToken = object.optString("temporalToken");
            isNew = object.getBoolean("isNew");
            thumb = object.getString("thumb");
            isVerified = object.optBoolean("isVerified");
            pushNotificationToken = object.optString("pushNotificationToken");
            userImageId = object.optString("userImageId");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Serializes all eleven persisted fields into a new object and overwrites the stored string;
     * the keys must match those read by loadFromJSON. JSONObject.put with a null value removes the
     * key, so a field set to null is left out. A missing required key then cuts the next load
     * short.
     */
    private void saveData()
    {
        try {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("email", email);
            object.put("firstName", firstName);
            object.put("lastName", lastName);
            object.put("isAdmin", isAdmin);
            object.put("isNew", isNew);
            object.put("temporalToken", temporalToken);
            object.put("thumb", thumb);
            object.put("isVerified", isVerified);
            object.put("pushNotificationToken", pushNotificationToken);
            object.put("userImageId", userImageId);

            // Only the string is replaced; the handler and the instance reference are not
            // persisted.
            LocalStorage.edit().putString(USER_DATA, object.toString()).apply();
        } catch (Exception e) {
            // A failed build or write is only logged, so the in-memory fields can differ from
            // storage until the next successful save.
            Log.e(TAG, e.getMessage());
        }
    }



    /**
     * Drops only the in-memory instance; the stored JSON is untouched, so the next getGlobal
     * builds a new object that reloads the same profile from storage.
     */
    public static void clear()
    {
        instance = null;
    }
}
