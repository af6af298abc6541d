// Stand-in for Google Play services' analytics Tracker (not served by any registry): a plain one
// that adds its own fields (tracking id, user, screen) to each hit and logs it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        if (analytics.getAppOptOut()) {
            return;
        }
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        Log.d(TAG, (analytics.isDryRun() ? "dry run hit: " : "hit: ") + all);
    }
}
