/*
 * Handles a missed-call broadcast. It records the cancelled call event id through
 * NotificationUtil. When that id matches the push event MainActivity is showing, it cancels the
 * incoming call there and posts a missed-call notification. Because it needs the MainActivity
 * passed to its constructor, it can only be registered at runtime.
 */
package com.calnorio.mobileapp.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.NotificationUtil;

public class MissedCallReceiver extends BroadcastReceiver {

    private MainActivity mainActivity;
    private static final String TAG = MissedCallReceiver.class.getSimpleName();

    public MissedCallReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "gcm missed call receiver onReceive()");
        String callEventIdToCancel = intent.getStringExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID");
        // The id is recorded before the comparison, so it is saved even when MainActivity shows a
        // different call.
        NotificationUtil.saveCancelledCallId(context.getApplicationContext(), callEventIdToCancel);

        if (callEventIdToCancel.equals(mainActivity.getPushEventId())) {
            Log.d(TAG, "cancelling incoming call");
            mainActivity.cancelIncomingCall();

            Bitmap profileBitmap = BitmapUtils.decodeBitmapFromIntent(intent);

            String username = intent.getStringExtra("com.calnorio.mobileapp.extra.INTENT_PEER_NAME_EXTRA");
            boolean isAudioCall = intent.getBooleanExtra("com.calnorio.mobileapp.extra.INTENT_IS_AUDIO_CALL_EXTRA", false);
            // An empty peer name skips the notification. Each missed call gets a freshly generated
            // id and no tag, so several missed calls show as separate notifications.
            if (!username.isEmpty()) {

                Notification missedCallNotification = NotificationUtil.buildMissedCallNotification(context, isAudioCall, profileBitmap, username);
                NotificationUtil.displayNotification(context, missedCallNotification, null, NotificationUtil.generateNotificationId());
            }
        }
    }
}
