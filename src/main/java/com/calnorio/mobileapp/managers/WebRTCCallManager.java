/*
 * Follows one call at a time and turns call-state updates from the global NucleusCommunication
 * into four callbacks on a local listener. It also controls a proximity wake lock. The constructor
 * registers this manager as a call-events listener, and dispose removes it. onCall posts each
 * update to the main looper, so onCallStatusChanged and every listener callback run on the main
 * thread, which is the only place currentCall and isCallBeingInterrupted are changed.
 * activateSensor and deactivateSensor are independent of the call tracking and are left for the
 * owner to call.
 */
package com.calnorio.mobileapp.managers;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.interfaces.NucleusCallEventsListener;
import com.calnorio.mobileapp.webRTC.NucleusWebRTCManager;

public class WebRTCCallManager implements NucleusCallEventsListener {

    private static final String TAG = WebRTCCallManager.class.getSimpleName();

    /**
     * Main-looper handler created in init; onCall uses it to move updates off the caller's thread.
     */
    private Handler mainHandler;
    private Context context;

    /**
     * The call being followed. It is adopted from the first update while null, and reset to null
     * when that call ends or its last peer quits.
     */
    private NucleusCall currentCall;
    private OnLocalCallEventsListener listener;

    /**
     * Set when an update for a different call arrives in the Interrupting state. Cleared when the
     * followed call becomes Established or Rejected. Read when the followed call ends.
     */
    private boolean isCallBeingInterrupted = false;

    // Proximity wake lock: switches the screen off while the user is near it
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Construct the call manager.
     */
    public WebRTCCallManager(Context applicationContext) {
        this.context = applicationContext;
        init();
    }

    private void init() {
        mainHandler = new Handler(Looper.getMainLooper());
        powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));

        // From here on the global instance holds a reference to this manager until dispose removes
        // it.
        NucleusCommunication.GetGlobal().addNucleusCallEventsListener(this);
    }

    public void setListener(OnLocalCallEventsListener listener) {
        this.listener = listener;
    }

    public void dispose() {
        NucleusCommunication.GetGlobal().removeNucleusCallEventsListener(this);
    }

    /**
     * Prefers the ongoing call and falls back to the pre-established handled call, so it returns
     * null only when both are absent; it never reads currentCall.
     */
    public static NucleusCall getCall() {
        NucleusCall currCall = NucleusCommunication.GetGlobal().getOngoingCall();
        if (currCall == null) {
            currCall = NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall();
        }
        return currCall;
    }

    private void onCallStatusChanged(NucleusCall updatedCall) {
        // With no listener set, updates are dropped before currentCall is touched, so a call that
        // starts before setListener is only picked up on its next update.
        if (listener == null)
            return;

        // updates of another call only mark an interruption of the current one
        if(currentCall == null || updatedCall.equals(currentCall)) {
            // Storing the updated object means later state reads see its newest state and
            // invitation state.
            currentCall = updatedCall;
        } else {
            if(updatedCall.getState() == NucleusCall.CallState.Interrupting)
                isCallBeingInterrupted = true;
            return;
        }

        if (NucleusWebRTCManager.shouldCallEnd(currentCall)) {
            // If this end completes an interruption, the pre-established call still waiting is
            // handed back as Received so it is offered again.
            NucleusCall interruptingCall = NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall();
            listener.onCallEnded(currentCall);
            if (isCallBeingInterrupted && interruptingCall != null && interruptingCall.getState() == NucleusCall.CallState.Interrupting) { // interrupt complete, restore last call
                interruptingCall.setState(NucleusCall.CallState.Received);
                NucleusCommunication.GetGlobal().handleCall(interruptingCall);
            }
            // Clearing the followed call lets the next update of any call be adopted.
            currentCall = null;
        } else if (currentCall.getState() == NucleusCall.CallState.Established) {
            // An Established call whose invitation state is Rejected or TimedOut produces no
            // callback. An invitation state of Established is reported as an update; any other
            // invitation state is reported as a fresh establishment.
            if (!currentCall.getInvitationState().equals(NucleusCall.CallState.Rejected) &&
                    !currentCall.getInvitationState().equals(NucleusCall.CallState.TimedOut)) {
                if (currentCall.getInvitationState() == NucleusCall.CallState.Established) {
                    listener.onCallUpdated(currentCall);
                } else {
                    listener.onCallEstablished(currentCall);
                }
                isCallBeingInterrupted = false;
            }
        } else if (currentCall.getState() == NucleusCall.CallState.Rejected) {
            isCallBeingInterrupted = false;
        } else if(currentCall.getState() == NucleusCall.CallState.PeerQuited) {
            // When a peer quits, the call counts as ended only once the participant list is empty.
            // For example, 2 participants with one leaving gives size 1, so onCallUpdated is
            // called.
            if (currentCall.getParticipantsIds().size() < 1) {
                listener.onCallEnded(currentCall);
                currentCall = null;
            } else {
                listener.onCallUpdated(currentCall);
            }
        } else if(currentCall.getState() == NucleusCall.CallState.Invite) {
            listener.onPeerInvitedToCall(currentCall);
        }
    }

    @Override
    public void onCall(final NucleusCall nucleusCall) {
        // Posting serializes state handling on the main thread no matter which thread the
        // communication layer calls from.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onCallStatusChanged(nucleusCall);
            }
        });
    }

    @Override
    public void callStartedWithOfflinePeer(NucleusCall nucleusCall) {
    }

    @Override
    public void invitedOfflinePeerToCall(NucleusCall nucleusCall, String peerId) {
    }

    /**
     * Callbacks are always delivered on the main thread, because onCall posts through mainHandler.
     */
    public interface OnLocalCallEventsListener {
        void onCallEnded(NucleusCall call);

        void onCallEstablished(NucleusCall call);

        void onCallUpdated(NucleusCall call);

        void onPeerInvitedToCall(NucleusCall call);
    }

    /**
     * Activate proximity sensor to
     * <ul>
     * <li>Switch off screen (hence, disable touch events) when the user brings the device near his ear
     * while an audio call is in progress.</li>
     * </ul>
     */
    public void activateSensor() {

        // Acquiring only when no lock is held avoids stacking acquisitions. A lock that was
        // released earlier is replaced with a new one.
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d(TAG, "New call active while incall (CPU only) wake lock already active");
        } else {
            Log.d(TAG, "New call active : acquiring incall (CPU only) wake lock");
            // From Lollipop on, the constant is public API. Below that, it is read by reflection,
            // and any failure leaves the sensor off and wakeLock unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity");
                wakeLock.acquire();
            } else {
                try {
                    Class atributesClass = PowerManager.class;
                    java.lang.reflect.Field f = atributesClass.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                    int value = f.getInt(null);

                    wakeLock = powerManager.newWakeLock(value, "proximity");
                    wakeLock.acquire();
                } catch (Throwable t) {
                    // proximity wake lock not available on this device
                }
            }
        }
    }

    /**
     * Disable proximity sensor.
     */
    public void deactivateSensor() {

        Log.i(TAG, "deactivateSensor");
        // Releasing only a held lock makes repeated calls harmless, including a call before
        // activateSensor ever ran.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "Last call ended: releasing incall (CPU only) wake lock");
        } else {
            Log.d(TAG, "Last call ended: no incall (CPU only) wake lock were held");
        }
    }

}
