/*
 * Shows and withdraws push-driven incoming-call notifications. An incoming-call broadcast builds a
 * notification from the call JSON in the intent. The notification is posted under a fixed tag with
 * a fresh id, and that id is stored against the call event id. A cancel broadcast looks the id up
 * by event id, removes the notification and the stored mapping, and then posts a missed-call
 * notification.
 */
package com.calnorio.mobileapp.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.calnorio.communication.NucleusCall;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.NotificationUtil;

public class NucleusNotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        switch (intent.getAction()) {
            case "com.calnorio.mobileapp.action.NOTIFY_INCOMING_CALL":
                Log.d(TAG, "on gcm call");
                notifyOnIncomingCall(context, intent);
                break;
            case "com.calnorio.mobileapp.action.NOTIFY_CANCEL_CALL":
                Log.d(TAG, "on gcm call cancel");
                cancelOnGcmCallNotification(context, intent);
                break;
        }


    }

    private void notifyOnIncomingCall(Context context, Intent intent) {
        String nucleusCallJson = intent.getStringExtra("com.calnorio.mobileapp.extra.NUCLEUS_CALL_STRING");
        // The call is rebuilt from the JSON string carried in the intent rather than fetched from
        // the communication layer.
        NucleusCall call = NucleusCall.createCallFromJSONMessage(nucleusCallJson);
        String callEventId = intent.getStringExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID");
        Bitmap profileBitmap = BitmapUtils.decodeBitmapFromIntent(intent);
        Notification notification = NotificationUtil.buildIncomingCallNotification(context, call, profileBitmap, callEventId);
        // FLAG_INSISTENT makes the notification sound repeat until the notification is cancelled
        // or opened, which suits a ringing call.
        notification.flags |= Notification.FLAG_INSISTENT;
        int notificationId = NotificationUtil.generateNotificationId();
        NotificationUtil.displayNotification(context, notification, "com.calnorio.mobileapp.notification.tag.GCM_CALL", notificationId);
        // The stored pair is the only link from a later cancel broadcast back to this
        // notification.
        NotificationUtil.saveNotificationId(context, callEventId, notificationId);
    }

    private void cancelOnGcmCallNotification(Context context, Intent intent) {
        String callEventIdToCancel = intent.getStringExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID");

        int notificationId = NotificationUtil.getNotificationId(context, callEventIdToCancel);
        // A zero id is treated as nothing stored for this event, so nothing is cancelled.
        if (notificationId != 0) {
            NotificationUtil.cancelNotification(context, "com.calnorio.mobileapp.notification.tag.GCM_CALL", notificationId);
            NotificationUtil.clearNotificationId(context, callEventIdToCancel);
        }

        // show a "missed call" notification in place of the cancelled one
        Bitmap profileBitmap = BitmapUtils.decodeBitmapFromIntent(intent);
        String username = intent.getStringExtra("com.calnorio.mobileapp.extra.INTENT_PEER_NAME_EXTRA");
        boolean isAudioCall = intent.getBooleanExtra("com.calnorio.mobileapp.extra.INTENT_IS_AUDIO_CALL_EXTRA", false);

        // The missed-call notification is posted even when no incoming notification was found to
        // cancel. It is skipped only when the peer name is empty.
        if(!username.isEmpty()) {
            Notification missedCallNotification = NotificationUtil.buildMissedCallNotification(context, isAudioCall, profileBitmap, username);
            NotificationUtil.displayNotification(context, missedCallNotification, null, NotificationUtil.generateNotificationId());
        }
    }
}
