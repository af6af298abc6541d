/*
 * Wraps Google Analytics as a process-wide singleton: init builds the instance and its single
 * tracker, choosing the production tracking id only when the environment is PROD, and getInstance
 * throws until init has run. Each track method logs its arguments and sends one hit through that
 * tracker, while the last three methods change settings on the shared GoogleAnalytics instance
 * rather than the tracker.
 */
package com.calnorio.mobileapp.controllers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calnorio.data.NucleusData;

public class Analytics {

    private static final String TAG = "analytics";

    /**
     * UA_CODE is used only when NucleusData.getEnvironment() is PROD; any other environment
     * selects UA_CODE_DEV.
     */
    private static final String UA_CODE = "UA-XXXXXXXX-1";
    private static final String UA_CODE_DEV = "UA-XXXXXXXX-2";

    /**
     * Prepended to each tracked screen name, so "Home" is reported as "Mobile_Android_Home".
     */
    private static final String ANALYTICS_SCREEN_NAME_PREFIX = "Mobile_Android_";

    /**
     * Created once in the constructor by setTracker; every hit from this class goes through it.
     */
    private Tracker tracker;
    private GoogleAnalytics googleAnalyticsInstance;

    private Analytics(Context context) {
        this.googleAnalyticsInstance = GoogleAnalytics.getInstance(context);
        String trackingCode = UA_CODE;
        if (NucleusData.getEnvironment() != NucleusData.Environment.PROD) {
            trackingCode = UA_CODE_DEV;
        }
        setTracker(trackingCode);
    }

    private static Analytics instance;

    public static void init(Context context) {
        // A repeated call replaces the instance and creates a new tracker.
        instance = new Analytics(context);
    }

    public static Analytics getInstance() {
        if (instance == null) {
            throw new RuntimeException("Analytics class was not initialized");
        }
        return instance;
    }

    public void setUser(String userId, String category, String action, String label) {
        // Values set on a tracker persist, so this user id is attached to this event and to every
        // later hit from the tracker.
        tracker.set("&uid", userId);
        Log.d(TAG, "setUser - userId:" + userId + " ,category:" + category + " ,action:" + action + " ,label:" + label);
        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action)
                .setLabel(label);
        tracker.send(hitBuilder.build());
    }

    public void trackEvent(String category, String action, String label, long value) {
        Log.d(TAG, "trackEvent - category:" + category + " ,action:" + action + " ,label:" + label);
        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label);
        // Values of zero or below are omitted, so an event with value 0 is sent with no value at
        // all.
        if (value > 0) {
            hitBuilder.setValue(value);
        }
        tracker.send(hitBuilder.build());
    }

    public void trackSocial(String network, String action, String target) {
        Log.d(TAG, "trackSocial network:" + network + " ,action:" + action + " ,target:" + target);
        HitBuilders.SocialBuilder hitBuilder = new HitBuilders.SocialBuilder().setNetwork(network).setAction(action)
                .setTarget(target);
        tracker.send(hitBuilder.build());
    }

    public void trackTiming(String category, String name, String label, long interval) {
        Log.d(TAG, "trackTiming category:" + category + " ,name:" + name + " ,label:" + label + " ,interval:" + interval);
        // The name is sent as the timing variable and interval as its value.
        HitBuilders.TimingBuilder hitBuilder = new HitBuilders.TimingBuilder().setCategory(category).setValue(interval).setVariable(name).setLabel(label);
        tracker.send(hitBuilder.build());
    }

    public void trackScreen(String screenName) {
        // An empty name sends nothing; a null name throws on isEmpty.
        if (!screenName.isEmpty()) {
            // The screen name stays set on the tracker and applies to later hits as well.
            tracker.setScreenName(ANALYTICS_SCREEN_NAME_PREFIX + screenName);
            Log.d(TAG, "trackScreen:" + screenName);
            HitBuilders.AppViewBuilder hitBuilder = new HitBuilders.AppViewBuilder();
            tracker.send(hitBuilder.build());
        }
    }

    public void trackTransaction(String transactionId, String affiliation, Double revenue, Double tax, Double shipping,
                                 String currency) {
        Log.d(TAG, "trackTransaction transactionId:" + transactionId + " ,affiliation:" + affiliation + " ,revenue:" + revenue + " ,tax:" + tax + " ,shipping:" + shipping
                + " ,currency:" + currency);
        // The Double arguments are unboxed for the builder, so a null revenue, tax or shipping
        // throws.
        HitBuilders.TransactionBuilder hitBuilder = new HitBuilders.TransactionBuilder().setTransactionId(transactionId)
                .setAffiliation(affiliation).setRevenue(revenue).setTax(tax).setShipping(shipping).setCurrencyCode(currency);
        tracker.send(hitBuilder.build());
    }

    public void trackTransactionItem(String transactionId, String name, String sku, String category, Double price, Double quantity,
                                     String currency) {
        Log.d(TAG, "trackTransactionItem transactionId:" + transactionId + " ,name:" + name + " ,sku:" + sku + " ,category:" + category
                + " ,price:" + price + " ,quantity:" + quantity + " ,currency:" + currency);
        HitBuilders.ItemBuilder hitBuilder = new HitBuilders.ItemBuilder().setTransactionId(transactionId).setName(name).setSku(sku)
                .setCategory(category).setPrice(price).setQuantity(Math.round(quantity)).setCurrencyCode(currency);
        tracker.send(hitBuilder.build());
    }

    public void trackException(String description, boolean fatal) {
        Log.d(TAG, "trackException:" + description);
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(fatal).build());
    }

    private void setTracker(String trackingID) {
        Log.d(TAG, "setTracker:" + trackingID);
        // Called only from the constructor, so the tracking id is fixed for the life of the
        // instance.
        tracker = googleAnalyticsInstance.newTracker(trackingID);
    }

    public void setDispatchInterval(int interval) {
        Log.d(TAG, "setDispatchInterval:" + interval);
        // Set on the shared GoogleAnalytics instance, so it affects every tracker made from it.
        googleAnalyticsInstance.setLocalDispatchPeriod(interval);
    }

    public void setOptOut(boolean optOut) {
        Log.d(TAG, "setOptOut:" + optOut);
        googleAnalyticsInstance.setAppOptOut(optOut);
    }

    public void setDryRun(boolean debug) {
        // When true, hits are built but not sent.
        googleAnalyticsInstance.setDryRun(debug);
    }

}
