/*
 * Builds and posts the app's call notifications (incoming, in progress and missed) and keeps
 * call-related state in three SharedPreferences files: notification ids by key, the current
 * incoming call, and the last cancelled call id. For an incoming push, sendCallNotificationIntent
 * stores the call right away, then finds the caller's avatar on a background thread and broadcasts
 * the call. clearSavedIncomingCall later reads the saved event id, uses it as the key to find the
 * stored notification id, and cancels that notification. isAlreadyDisplayingPushNotification and
 * getSavedCall read the same saved entry, so they report a call only between the save and the
 * clear.
 */
package com.calnorio.mobileapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calnorio.communication.NucleusCall;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;

public class NotificationUtil {
    private static final String TAG = NotificationUtil.class.getSimpleName();
    private static final int NOTIFICATION_ID_MIN_RANGE = 1000;
    private static final int NOTIFICATION_ID_MAX_RANGE = 1000000;

    /**
     * The tap intent carries the call as JSON, a from-push marker and the event id, so
     * MainActivity can restore the call. The icon, sound and text come from
     * createIncomingCallNotificationBuilder.
     */
    public static Notification buildIncomingCallNotification(Context context, NucleusCall call, Bitmap profBitmap, String eventId) {
        // notification tap intent
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction("com.calnorio.mobileapp.action.INCOMING_PUSH_CALL");
        notificationIntent.putExtra("com.calnorio.mobileapp.extra.NUCLEUS_CALL_STRING", call.toJSON().toString());
        notificationIntent.putExtra("com.calnorio.mobileapp.extra.FROM_GCM", true);
        notificationIntent.putExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID", eventId);
        // The two flags are separate bits, so adding them gives the same value as OR-ing them.
        // SINGLE_TOP delivers the intent to a MainActivity already on top instead of stacking a
        // new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP+ Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras don't count when Android matches PendingIntents, so FLAG_UPDATE_CURRENT puts the
        // latest call's extras into any matching one. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_ONE_SHOT);

        // notification
        NotificationCompat.Builder mBuilder = NotificationUtil.createIncomingCallNotificationBuilder(context, call, profBitmap);
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    private static NotificationCompat.Builder createIncomingCallNotificationBuilder(Context context, NucleusCall call, Bitmap profileBitmap) {
        // The caller is looked up by the call's host id; the peer's name fills the message below.
        DeviceBase peer = Family.getGlobal().getDeviceBaseById(call.getHostId());
        // set icon
        int iconResId;
        // Every call type other than Audio gets the video icon.
        if (call.getType() == NucleusCall.CallType.Audio) {
            iconResId = R.drawable.icn_home_audiocall;
        } else {
            iconResId = R.drawable.icn_home_videocall;
        }
        // set sound
        Uri soundUri = Uri.parse("android.resource://com.calnorio.mobileapp/" + R.raw.incoming_external);
        String message = String.format(context.getResources().getString(R.string.incoming_call_notification_message), peer.getName());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconResId)
                .setLargeIcon(profileBitmap)
                .setColor(context.getResources().getColor(R.color.nucleus_blue))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setOngoing(true)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSound(soundUri);

        return mBuilder;
    }

    /**
     * The tap intent has no action or extras, so tapping only brings MainActivity forward.
     */
    public static Notification buildInCallNotification(Context context, NucleusCall.CallType callType, Bitmap profileBitmap) {
        final boolean isAudio = (callType == NucleusCall.CallType.Audio);
        String contentText = (isAudio) ?
                (context.getResources().getString(R.string.notification_in_call_audio)) :
                (context.getResources().getString(R.string.notification_in_call_video));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.logomark2)
                .setLargeIcon(profileBitmap)
                .setColor(context.getResources().getColor(R.color.nucleus_blue))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(contentText)
                .setOngoing(true)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // override defaults to prevent vibration
            mBuilder.setVibrate(new long[0]);
        }

        // notification tap intent
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP+ Intent.FLAG_ACTIVITY_NEW_TASK);
        // This intent has no action, so it doesn't match the incoming-call intent, and the two
        // PendingIntents don't overwrite each other's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();
        // FLAG_NO_CLEAR is set on the built Notification so the user's clear-all leaves it in
        // place while the call runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        return notification;
    }

    public static Notification buildMissedCallNotification(Context context, boolean isAudio, Bitmap profileBitmap, String peerName) {
        // String.format puts peerName into the audio or video resource string, chosen by isAudio.
        String message = (isAudio) ?
                String.format(context.getResources().getString(R.string.notification_missed_call_audio), peerName) :
                String.format(context.getResources().getString(R.string.notification_missed_call_video), peerName);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.logomark2)
                .setLargeIcon(profileBitmap)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setGroup("com.calnorio.mobileapp.notification.tag.MISSED_CALL")
                .setAutoCancel(true);

        // notification tap intent
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The intent carries no extras; RESET_TASK_IF_NEEDED brings the app's task up in its
        // normal state.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    public static int generateNotificationId() {
        // Math.random() lies in [0,1), so the result runs from 1000 (random 0) up to 1000999
        // (999999 + 1000). Values can repeat between calls.
        return (int) (Math.random() * NOTIFICATION_ID_MAX_RANGE) + NOTIFICATION_ID_MIN_RANGE;
    }

    public static void displayNotification(Context context, Notification notification, String notificationTag, int notificationId) {
        // The screen is woken before posting, so the notification shows on a dark device.
        wakeScreen(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id together identify the notification. Posting again with the same pair replaces
        // it, and a cancel must pass the same pair.
        notificationManager.notify(notificationTag, notificationId, notification);
    }

    public static void cancelNotification(Context context, String notificationTag, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationTag, notificationId);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, including ones marked
        // FLAG_NO_CLEAR.
        notificationManager.cancelAll();
    }

    /**
     * Ids live in their own prefs file; apply() writes to disk asynchronously.
     * clearSavedIncomingCall looks these up using a call's event id as the key.
     */
    public static void saveNotificationId(Context context, String notificationKey, int notificationId) {
        SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.NOTIFICATION_ID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(notificationKey, notificationId);
        editor.apply();
    }

    public static int getNotificationId(Context context, String notificationKey) {
        SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.NOTIFICATION_ID", Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored for the key. Ids from generateNotificationId start at
        // 1000, so 0 never equals a generated id.
        return prefs.getInt(notificationKey, 0);
    }

    public static void clearNotificationId(Context context, String notificationKey) {
        SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.NOTIFICATION_ID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(notificationKey);
        editor.apply();
    }

    public static void clearAllNotificationIds(Context context) {
        // A null context makes this do nothing. clear() drops every stored id, not just one key.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.NOTIFICATION_ID", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }
    }

    private static void wakeScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        Log.e("screen on.....", "" + isScreenOn);
        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired instead of only
            // keeping it on. The lock type is deprecated, hence the suppression.
            @SuppressWarnings("deprecation") PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            // The timeout releases the lock by itself after 10,000 ms, so no release call is
            // needed.
            wl.acquire(10000);
        }
    }

    /**
     * The call is saved on the caller's thread before any background work, so getSavedCall and
     * isAlreadyDisplayingPushNotification see it right away.
     */
    public static void sendCallNotificationIntent(final Context context, final NucleusCall call) {
        // save the incoming call to shared prefs
        saveIncomingCall(context, call);
        // AsyncTask.execute runs the Runnable on AsyncTask's shared serial executor, which keeps
        // avatar decoding off the caller's thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (call != null) {
                    DeviceBase peer = Family.getGlobal().getDeviceBaseById(call.getHostId());
                    Bitmap profBitmap = BitmapUtils.generateNotificationAvatarBitmap(peer.getThumb());
                    // If no avatar bitmap can be made from the peer's thumb, the app icon resource
                    // is decoded instead.
                    if (profBitmap == null) profBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.nucleus_icon);
                    String callString = call.toJSON().toString();
                    String eventId = call.getId();
                    // The broadcast carries the same three values buildIncomingCallNotification
                    // takes: call JSON, avatar and event id.
                    IntentUtil.broadcastOnCallNotificationIntent(context.getApplicationContext(), callString, profBitmap, eventId);
                }
            }
        });
    }

    private static void saveIncomingCall(Context context, NucleusCall call) {
        SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        String callString = call.toString();
        // Milliseconds become whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        long callTimeStamp = System.currentTimeMillis() / 1000;
        String eventId = call.getId();
        edit.putString("com.calnorio.mobileapp.sharedprefs.keys.CALL_STRING", callString);
        edit.putLong("com.calnorio.mobilapp.sharedprefs.keys.TIMESTAMP", callTimeStamp);
        edit.putString("com.calnorio.mobileapp.sharedprefs.keys.EVENT_ID", eventId);
        edit.apply();
    }

    /**
     * The event id must be read before clear() wipes it, because the notification id is found
     * through it. commit() writes to disk before returning.
     */
    public static void clearSavedIncomingCall(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", Context.MODE_PRIVATE);
            // get the event id of the saved call so we can retrieve the notification id to cancel notification
            String eventId = prefs.getString("com.calnorio.mobileapp.sharedprefs.keys.EVENT_ID", "");
            // If no id is stored under this key, getNotificationId returns 0.
            int notificationId = NotificationUtil.getNotificationId(context, eventId);
            // clear shared prefs and cancel notification
            prefs.edit().clear().commit();

            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null tag matches a notification posted under this id with no tag.
            mNotifyMgr.cancel(null, notificationId);
        }
    }

    public static NucleusCall getSavedCall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", Context.MODE_PRIVATE);
        String callString = prefs.getString("com.calnorio.mobileapp.sharedprefs.keys.CALL_STRING", "");
        // Returns null when no call string is saved; otherwise the string is parsed as a JSON call
        // message.
        if (!callString.isEmpty()) {
            return NucleusCall.createCallFromJSONMessage(callString);
        } else {
            return null;
        }
    }

    public static void saveCancelledCallId(Context context, String id) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.CANCELLED_CALL", Context.MODE_PRIVATE);
            // An empty id isn't written, so any earlier id stays. A null context is ignored, and
            // commit() writes synchronously.
            if (!id.isEmpty()) {
                prefs.edit().putString("com.calnorio.mobileapp.sharedprefs.key.CANCELLED_CALL_ID", id).commit();
            }
        }
    }

    public static String getCancelledCallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.CANCELLED_CALL", Context.MODE_PRIVATE);
        // Returns an empty string when no cancelled id is saved.
        return prefs.getString("com.calnorio.mobileapp.sharedprefs.key.CANCELLED_CALL_ID", "");
    }


    public static void clearCancelledCallId(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.CANCELLED_CALL", Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
        }
    }

    public static boolean isAlreadyDisplayingPushNotification(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", Context.MODE_PRIVATE);
        String eventId = prefs.getString("com.calnorio.mobileapp.sharedprefs.keys.EVENT_ID", "");
        // True while an event id is saved, that is, from saveIncomingCall until
        // clearSavedIncomingCall clears the file.
        return !eventId.isEmpty();
    }
}
