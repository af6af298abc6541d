/*
 * Chooses the web-service base address once, when the class is first used, and exposes it to the
 * request classes; it also starts local storage and clears all cached data together. The
 * environment is picked from marker files in the download folder and can be overridden by a system
 * property.
 */
package com.calnorio.data;

import android.app.Application;
import android.util.Log;

import java.io.File;

public class NucleusData {

    private final static String TAG = "NucleusData";

    private static String baseDomain;
    private static Environment environment;

    private final static String DOMAIN_BASE = "https://data.service.example";
    private final static String DOMAIN_BASE_DEV = "https://data-dev.service.example";
    private final static String DOMAIN_BASE_TEST = "https://data-test.service.example";

    private final static String ENV_FILE_DEV = "develop.txt";
    private final static String ENV_FILE_TEST = "testenv.txt";
    private final static String ENV_FILE_PATH = "/sdcard/Download/";


    private final static String WEBSERVICE_ROUTE = "ws/v4";

    private final static String domain;

    static {
        // A dev marker file takes precedence over a test marker; with neither present, production
        // is used.
        File file;
        file = new File(ENV_FILE_PATH + ENV_FILE_DEV);
        if(file.exists()) {
            baseDomain = DOMAIN_BASE_DEV;
            environment = Environment.DEV;
        } else {
            file = new File(ENV_FILE_PATH + ENV_FILE_TEST);
            if (file.exists()) {
                baseDomain = DOMAIN_BASE_TEST;
                environment = Environment.TEST;
            } else {
                baseDomain = DOMAIN_BASE;
                environment = Environment.PROD;
            }
        }

        // The system property replaces the base address but not environment, so getEnvironment()
        // still reports what the marker files chose.
        baseDomain = System.getProperty("nucleus.data.domain", baseDomain);
        // Appends the service path, giving the production base followed by "/ws/v4"; request
        // routes such as "/CreateDevice.aspx" are added after that.
        domain = String.format("%s/%s", baseDomain, WEBSERVICE_ROUTE);
    }

    public static String getDomain() {
        return domain;
    }

    public static String getBaseDomain() {
        return baseDomain;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public enum Environment {
        DEV,
        TEST,
        PROD,
    }

    /**
     * Initialize local storage.
     * @param context Application context required for local storage
     */
    public static void initLocalStorage(Application context) {
        new LocalStorage(context);
    }

    /**
     * Delete all data from local storage and reset the cached family, user and device.
     */
    public static void clear() {
        Log.w(TAG, "Clearing all data!");
        // Storage is wiped before the singletons are reset, so the next MyDevice.getGlobal() finds
        // no stored record and starts from defaults.
        LocalStorage.get().edit().clear().apply();
        Family.clear();
        MyUser.clear();
        MyDevice.clear();
    }
}
