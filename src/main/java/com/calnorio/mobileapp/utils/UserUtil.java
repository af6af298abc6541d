/*
 * Persists per-user flags as booleans in preference files and wipes them on logout. Each setter
 * writes only true, and each getter defaults to false, so on a fresh install or after
 * onLogoutSuccess every flag reads false. isLoggedIn also reads a setup-wizard preference file
 * and, as a side effect, can store both the logged-in and the approved flag.
 */
package com.calnorio.mobileapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnorio.data.MyUser;
import com.calnorio.data.NucleusData;

/**
 * The login, approval and modal flags all live in the SHARED_PREF_NAME_USER file.
 */
public class UserUtil {
    /**
     * Methods for interacting with/relating to users.
     */

    private static final String TRANISTION_PREFS_NAME = "MobileSetupWizardModelPrefs";
    private static final String TRANISTION_PREFS_KEY = "currentScreen";
    /**
     * Compared with the stored screen name using case-sensitive equals, so only the exact string
     * "Main" matches.
     */
    private static final String TRANSITION_PREFS_EXPECTED_VAL = "Main";
    /**
     * shared preferences
     */
    public static void saveApprovalEmailSentStatus(final Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean(SharedConstants.PREFS_KEY_EMAIL_SENT, true);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after this in the same process already sees true.
        prefEditor.apply();
    }

    public static boolean hasApprovalEmailBeenSent(final Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(SharedConstants.PREFS_KEY_EMAIL_SENT, false);
    }

    public static boolean isFamilyApproved(final Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        // Returns false until onFamilyApproved, or the wizard path in isLoggedIn, has stored true.
        return sharedPrefs.getBoolean(SharedConstants.PREFS_KEY_FAMILY_APPROVED, false);
    }

    public static void onFamilyApproved(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(SharedConstants.PREFS_KEY_FAMILY_APPROVED, true);
        edit.apply();
    }

    public static void onLoginSuccess(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(SharedConstants.PREFS_KEY_USER_LOGGED_IN, true);
        edit.apply();
    }

    public static void onLogoutSuccess(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        // clear() drops every key in the user file, so the login, approval, email-sent and
        // monitor-modal flags all read false afterwards.
        prefs.edit().clear().apply();

        SharedPreferences prefsOnlineStatus =
                context.getSharedPreferences(SharedConstants.SHARED_PREF_NAME_ALL_ONLINE_STATUS, Context.MODE_PRIVATE);
        prefsOnlineStatus.edit().clear().apply();

        final SharedPreferences prefsIncomingCall = context.getSharedPreferences(
                SharedConstants.SHARED_PREF_NAME_INCOMING_CALL, Context.MODE_PRIVATE);
        prefsIncomingCall.edit().clear().apply();

        SharedPreferences prefsNotificationId = context.getSharedPreferences(SharedConstants.SHARED_PREF_NAME_NOTIFICATION_ID, Context.MODE_PRIVATE);
        prefsNotificationId.edit().clear().apply();

        // Runs after the clears of all four preference files have been queued.
        NucleusData.clear();
    }

    public static boolean isLoggedIn(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        // A completed setup wizard with a known user also counts as logged in
        SharedPreferences transitionPreferences = context.getSharedPreferences(TRANISTION_PREFS_NAME, Context.MODE_PRIVATE);
        // The default "" never equals "Main", so a missing wizard entry falls through to the
        // stored flag.
        String currentScreen = transitionPreferences.getString(TRANISTION_PREFS_KEY, "");
        // Both conditions are required. A wizard at "Main" with no global user, or a global user
        // with the wizard on another screen, both fall through to the stored flag.
        if(currentScreen.equals(TRANSITION_PREFS_EXPECTED_VAL) && MyUser.getGlobal() != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(SharedConstants.PREFS_KEY_FAMILY_APPROVED, true);
            edit.putBoolean(SharedConstants.PREFS_KEY_USER_LOGGED_IN, true);
            // Unlike the apply() calls elsewhere, commit() writes synchronously on the calling
            // thread. Its boolean result is ignored, and true is returned either way.
            edit.commit();
            return true;

        } else {
            return prefs.getBoolean(SharedConstants.PREFS_KEY_USER_LOGGED_IN, false);
        }
    }

    public static boolean hasSeenMonitorModal(final Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(SharedConstants.PREFS_KEY_MONITOR_MODAL_SEEN, false);
    }

    public static void setSeenMonitorModal(final Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE);
        // The same single-flag write as in saveApprovalEmailSentStatus, chained into one
        // expression.
        pref.edit().putBoolean(SharedConstants.PREFS_KEY_MONITOR_MODAL_SEEN, true).apply();


    }
}
