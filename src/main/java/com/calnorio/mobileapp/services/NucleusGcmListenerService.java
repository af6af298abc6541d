/*
 * Turns push messages about incoming and cancelled WebRTC calls into in-app call handling, call
 * notifications or cancel broadcasts, and only acts for a logged-in user. A "received" event
 * starts a 35-second timeout on the handler made in onCreate, and a "cancelled" event stops it. If
 * no cancel arrives in time, the timeout cancels the call itself through the same path. Cancels go
 * through handleCancelledCall, which loads the peer's round avatar, with the app icon as a
 * fallback, and then broadcasts the cancel, clears the current event id and drops the saved
 * incoming call.
 */
package com.calnorio.mobileapp.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.data.NucleusData;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.application.NucleusMobileApplication;
import com.calnorio.mobileapp.tasks.GenerateCircularAvatarBitmapTask;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.NotificationUtil;
import com.calnorio.mobileapp.utils.UserUtil;

public class NucleusGcmListenerService extends GcmListenerService {
    private static final String TAG = NucleusGcmListenerService.class.getSimpleName();

    /**
     * Bundle keys read from the push payload; DATA_KEY holds the JSON that
     * NucleusCall.createCallFromJSONMessage parses.
     */
    private static final String EVENT_KEY = "event";
    private static final String DATA_KEY = "data";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String EVENT_ID_KEY = "event_id";

    // duration in ms to kill the notification automatically in case the cancelled call was not received
    private static final int NOTIFICATION_TIME_OUT_DURATION = 35000;

    private Handler handler;
    /**
     * Set while the timeout is pending on handler, so at most one timeout is queued; volatile
     * because the runnable and onMessageReceived may run on different threads.
     */
    private volatile boolean isManualTimeOutScheduled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler binds to the looper of the thread that runs onCreate, so
        // manualTimeoutRunnable runs on that thread.
        handler = new Handler();
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(final String from, final Bundle data) {
        super.onMessageReceived(from, data);

        //If logged in, intialize local DB if not already and continue
        if (UserUtil.isLoggedIn(this)) {
            // Local storage must be set up before the handlers below read saved calls or family
            // devices.
            NucleusData.initLocalStorage(getApplication());
            Log.d(TAG, "GCM message received: " + data.toString());

            String event = data.getString(EVENT_KEY);
            // A missing or unknown event is ignored.
            if (event != null) {
                switch (event) {
                    case "webrtc_call_received":
                        // A second "received" while a timeout is pending does not restart it, so
                        // the 35 seconds count from the first call event.
                        if (isManualTimeOutScheduled == false) {
                            isManualTimeOutScheduled = true;
                            handler.postDelayed(manualTimeoutRunnable, NOTIFICATION_TIME_OUT_DURATION);
                        }
                        onWebRtcCallReceived(data);
                        break;
                    case "webrtc_call_canceled":
                        // Stops the pending timeout so it cannot cancel the same call a second
                        // time after this push cancel.
                        if (isManualTimeOutScheduled == true) {
                            handler.removeCallbacks(manualTimeoutRunnable);
                            isManualTimeOutScheduled = false;
                        }
                        onWebRtcCallCancelled(data);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ignores the call if a push call notification is already showing. It hands the call to the
     * in-app call layer when the app is in the foreground and idle. Otherwise it posts a call
     * notification built from the payload.
     */
    private void onWebRtcCallReceived(Bundle data) {
        Log.d(TAG, "GCM message received for webrtc incoming call");
        if (NotificationUtil.isAlreadyDisplayingPushNotification(getApplicationContext())) {
            Log.d(TAG, "already showing a push call notification, block the new incoming");
        } else {
            if (NucleusMobileApplication.isAppInForeground() && NucleusCommunication.GetGlobal().getOngoingCall() == null) {
                Log.d(TAG, "app in foreground. handle call");
                handleCall(data);
            } else {
                ((NucleusMobileApplication) getApplication()).clearCloseSchedule();
                String jsonMessage = data.getString(DATA_KEY);

                NucleusCall call = NucleusCall.createCallFromJSONMessage(jsonMessage);
                NotificationUtil.sendCallNotificationIntent(getApplicationContext(), call);
            }
        }
    }

    private void onWebRtcCallCancelled(Bundle data) {
        String cancelledEventId = data.getString(EVENT_ID_KEY);
        // The saved call is read before the cancelled id is stored, and both are passed to
        // handleCancelledCall.
        final NucleusCall savedCall = NotificationUtil.getSavedCall(getApplicationContext());

        NotificationUtil.saveCancelledCallId(getApplicationContext(), cancelledEventId);
        handleCancelledCall(savedCall, cancelledEventId);
    }

    /**
     * With a saved call, the peer is looked up by the call's host id; if no such device exists,
     * nothing is broadcast and the saved call stays in place. With no saved call, the cancel goes
     * out with the app icon, an empty name and isAudio set to true.
     */
    private void handleCancelledCall(NucleusCall savedCall, final String cancelledEventId) {
        if (savedCall != null) {
            // there's a saved incoming call event. We can attempt to use it's Id to cancel it
            final boolean isAudio = savedCall.getType() == NucleusCall.CallType.Audio;
            final String peerHostId = savedCall.getHostId();
            DeviceBase peer = Family.getGlobal().getDeviceBaseById(peerHostId);

            if (peer != null) {
                GenerateCircularAvatarBitmapTask generateCircularAvatarBitmapTask =
                        new GenerateCircularAvatarBitmapTask(new GenerateCircularAvatarBitmapTask.BitmapCallback() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // The success and failure callbacks send the same broadcasts and
                                // differ only in the bitmap they pass.
                                IntentUtil.broadcastOnWebRtcCallCancelledIntent(getApplicationContext(), cancelledEventId, bitmap, peer.getName(), isAudio);
                                IntentUtil.broadcastClearCurrentEventIdIntent(getApplicationContext(), cancelledEventId);
                                NotificationUtil.clearSavedIncomingCall(getApplicationContext());
                            }

                            @Override
                            public void onFailure() {
                                Log.e(TAG, "Bitmap came back null from peer avatar url...");
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.nucleus_icon);
                                IntentUtil.broadcastOnWebRtcCallCancelledIntent(getApplicationContext(), cancelledEventId, bitmap, peer.getName(), isAudio);
                                IntentUtil.broadcastClearCurrentEventIdIntent(getApplicationContext(), cancelledEventId);
                                NotificationUtil.clearSavedIncomingCall(getApplicationContext());
                            }
                        });
                // The avatar is made asynchronously from the peer's thumb, so the broadcasts
                // happen later in one of the callbacks.
                generateCircularAvatarBitmapTask.execute(peer.getThumb());
            }
        } else {
            // no incoming call event could be saved, so cancel using only the event id with a default icon
            Log.e(TAG, "Bitmap came back null from peer avatar url...");
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.nucleus_icon);
            IntentUtil.broadcastOnWebRtcCallCancelledIntent(getApplicationContext(), cancelledEventId, bitmap, "", true);
            IntentUtil.broadcastClearCurrentEventIdIntent(getApplicationContext(), cancelledEventId);
            NotificationUtil.clearSavedIncomingCall(getApplicationContext());
        }
    }

    private void handleCall(final Bundle data) {
        // Posts to the main looper, so createCallFromJSONMessage and handleCall run on the main
        // thread, whatever thread delivered the message.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final String jsonMessage = data.getString(DATA_KEY);
                final NucleusCall call = NucleusCall.createCallFromJSONMessage(jsonMessage);
                NucleusCommunication.GetGlobal().handleCall(call);
            }
        });
    }

    /**
     * Runs 35 seconds after the first "received" event if no cancel came in. It does nothing while
     * a call is ongoing. It picks the saved call, or else the pre-established handled call if that
     * is still in the Received state, and otherwise returns.
     */
    private Runnable manualTimeoutRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "cancel call timer!");
            isManualTimeOutScheduled = false;
            if (NucleusCommunication.GetGlobal().getOngoingCall() == null) {
                NucleusCall savedCall = NotificationUtil.getSavedCall(getApplicationContext());
                if (savedCall == null) {
                    if (NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall() != null &&
                            NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().getState() == NucleusCall.CallState.Received) {
                        savedCall = NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall();
                    } else {
                        return;
                    }
                }
                // The call's id is stored as cancelled only if it is not stored already; the call
                // is then cancelled with its own id as the event id.
                if (!NotificationUtil.getCancelledCallId(getApplicationContext()).equals(savedCall.getId())) {
                    NotificationUtil.saveCancelledCallId(getApplicationContext(), savedCall.getId());
                }
                handleCancelledCall(savedCall, savedCall.getId());
            }
        }
    };
}
