/*
 * Reacts to call state events for the app's user interface. For monitor calls it only broadcasts a
 * status change. For other calls, if the call has reached an ending state while the app is in the
 * background, it records the call as cancelled, broadcasts a missed call notification and
 * schedules communications to close. A Received call either is rejected, if it matches the saved
 * cancelled call, or shows a notification in the background or opens the main activity in the
 * foreground. Most paths end with the status changed broadcast.
 */
package com.calnorio.mobileapp.webRTC;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.interfaces.NucleusCallEventsListener;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.application.NucleusMobileApplication;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.NotificationUtil;

public class NucleusWebRTCListener implements NucleusCallEventsListener {

    private static final String TAG = NucleusWebRTCListener.class.getSimpleName();
    /**
     * Used as the context for broadcasts, saved notification state and the close schedule.
     */
    private NucleusMobileApplication application;

    public NucleusWebRTCListener(NucleusMobileApplication application) {
        this.application = application;
    }

    @Override
    public void callStartedWithOfflinePeer(NucleusCall nucleusCall) {
    }

    @Override
    public void invitedOfflinePeerToCall(NucleusCall nucleusCall, String peerId) {

    }

    @Override
    public void onCall(NucleusCall nucleusCall) {

        Log.d(TAG, "onCall() - callState: " + nucleusCall.getState());
        if (nucleusCall.getType() == NucleusCall.CallType.Monitor) {
            Intent intent = new Intent("com.calnorio.intents.actions.webrtc_call.status_changed");
            application.sendBroadcast(intent);
            return;
        }

        // In the foreground an ending call only reaches the status broadcast below.
        if (NucleusWebRTCManager.shouldCallEnd(nucleusCall)) {
            if (!NucleusMobileApplication.isAppInForeground()) {
                NotificationUtil.clearSavedIncomingCall(application);
                NotificationUtil.saveCancelledCallId(application, nucleusCall.getId());
                sendOnMissedCallNotificationIntent(nucleusCall);
                application.scheduleCloseCommunications();
            }
        }

        if (nucleusCall.getState() == NucleusCall.CallState.Received) {

            // A Received event for the call id saved as cancelled in the background branch above.
            if (nucleusCall.getId().equals(NotificationUtil.getCancelledCallId(application))) {
                //this call is the last one that was saved as cancelled
                Log.d(TAG, "cancelled this one already....");
                // The reject, the clearing of the id and the return happen only if a
                // pre-established call is still in Received and this call has fewer than two
                // participants; otherwise handling goes on as for a new incoming call.
                if (NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall() != null &&
                        NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().getState() == NucleusCall.CallState.Received &&
                        nucleusCall.getParticipantsIds().size() < 2) {

                    //reject the pending pre-established call
                    NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().reject();

                    NotificationUtil.clearCancelledCallId(application);

                return;
                }
            }

            if (!NucleusMobileApplication.isAppInForeground()) {
                // A notification is sent only when getNotificationId returns 0 for this call id,
                // so repeated Received events do not send it again. Either way the background path
                // returns without the status broadcast.
                int notificationId = NotificationUtil.getNotificationId(application, nucleusCall.getId());

                if (notificationId == 0) {
                    Log.d(TAG, "showing incoming call notification from webrtc listener");
                    //a notification is shown, so communications are no longer scheduled to close
                    application.clearCloseSchedule();
                    NotificationUtil.sendCallNotificationIntent(application, nucleusCall);
                }
                return;
            }

            Log.d(TAG, "starting main activity for call!");
            IntentUtil.startMainActivityForCall(application);

            // With the activity in front, the saved incoming call record from the notification
            // flow is no longer needed.
            NotificationUtil.clearSavedIncomingCall(application);
        }

        Intent intent = new Intent("com.calnorio.intents.actions.webrtc_call.status_changed");
        application.sendBroadcast(intent);

    }

    private void sendOnMissedCallNotificationIntent(NucleusCall currentCall) {

        // The host is looked up among the family devices; if it is unknown, no missed call or
        // clear intent is broadcast.
        DeviceBase peer = Family.getGlobal().getDeviceBaseById(currentCall.getHostId());
        if (peer != null) {
            Bitmap profBitmap = BitmapUtils.generateNotificationAvatarBitmap(peer.getThumb());
            // Falls back to the app icon when no avatar can be made from the thumbnail.
            if (profBitmap == null) profBitmap = BitmapFactory.decodeResource(application.getResources(), R.mipmap.nucleus_icon);
            String profName = peer.getName();
            boolean audioCall = currentCall.getType() == NucleusCall.CallType.Audio;

            IntentUtil.broadcastOnWebRtcCallCancelledIntent(application, currentCall.getId(), profBitmap, profName, audioCall);
            IntentUtil.broadcastClearCurrentEventIdIntent(application, currentCall.getId());
        }
    }
}
