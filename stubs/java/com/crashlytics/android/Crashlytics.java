// Stand-in for Crashlytics (not served by any registry; the Fabric repository is gone): a plain
// kit that logs reported exceptions and the user and key values they would be tagged with.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception reported", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        setString("user id", identifier);
    }

    public static void setUserEmail(String email) {
        setString("user email", email);
    }

    public static void setUserName(String name) {
        setString("user name", name);
    }

    public static void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
