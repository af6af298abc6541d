/*
 * Adjusts audio routing from three broadcasts: wired-headset changes, Bluetooth SCO changes and
 * call-status changes. Each handler works on the shared NucleusAudioModeManager taken from
 * NucleusMobileApplication. It reads the current call straight from the global
 * NucleusCommunication rather than from the intent. The call-status path picks ringtone mode,
 * speaker routing or the default mode from the state of the ongoing call or, failing that, the
 * pre-established call.
 */
package com.calnorio.mobileapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.mobileapp.application.NucleusMobileApplication;
import com.calnorio.mobileapp.utils.NucleusAudioModeManager;
import com.calnorio.mobileapp.utils.SharedConstants;

public class NucleusAudioManagerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "AudioMngrBroadcastRcvr";
    private NucleusAudioModeManager nucleusAudioModeManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-read on every broadcast, so the handlers always act on whatever manager the
        // application holds at that moment.
        nucleusAudioModeManager = NucleusMobileApplication.audioModeManager;

        // Any action other than these three falls through with no effect.
        switch (intent.getAction()) {
            case "com.calnorio.mobileapp.action.AUDIO_MODE_WIRED_HEADSET":
                handleHeadphoneStateIntent(context, intent);
                break;
            case "com.calnorio.mobileapp.action.AUDIO_MODE_BLUETOOTH":
                handleBluetoothAudioModeIntent(intent);
                break;
            case "com.calnorio.intents.actions.webrtc_call.status_changed":
                handleCallStatusChangedIntent(context.getApplicationContext(), intent);
                break;
        }
    }

    private void handleHeadphoneStateIntent(Context context, Intent intent) {
        // Headset changes are ignored without an ongoing call. Video and Monitor calls switch the
        // speaker; Audio calls keep their routing. The UI broadcast is sent for every call type.
        if(NucleusCommunication.GetGlobal().getOngoingCall() != null) {
            boolean headphonesConnected = intent.getBooleanExtra("com.calnorio.mobileapp.extra.AUDIO_MODE_WIRED_HEADSET_CONNECTED", false);
            if (headphonesConnected) {
                Log.d(TAG, "Headset is plugged");
                if (NucleusCommunication.GetGlobal().getOngoingCall().getType() == NucleusCall.CallType.Video ||
                        NucleusCommunication.GetGlobal().getOngoingCall().getType() == NucleusCall.CallType.Monitor) {
                    nucleusAudioModeManager.setSpeakerOff();
                }
                context.sendBroadcast(new Intent("com.calnorio.mobileapp.action.INTENT_ACTION_AUDIO_UI_HEADPHONE_IN"));
            } else {
                Log.d(TAG, "Headset is unplugged");
                if (NucleusCommunication.GetGlobal().getOngoingCall().getType() == NucleusCall.CallType.Video ||
                        NucleusCommunication.GetGlobal().getOngoingCall().getType() == NucleusCall.CallType.Monitor) {
                    nucleusAudioModeManager.setSpeakerOn();
                }
                context.sendBroadcast(new Intent("com.calnorio.mobileapp.action.INTENT_ACTION_AUDIO_UI_HEADPHONE_OUT"));
            }
        }
    }

    private void handleCallStatusChangedIntent(Context context, Intent intent) {
        NucleusCall.CallState callState;
        // The ongoing call wins over the pre-established one. With neither, the state is taken as
        // Ended, which sends the flow to the reset branch when Ended is in
        // SharedConstants.endingCallStates.
        if (NucleusCommunication.GetGlobal().getOngoingCall() != null) {
            callState = NucleusCommunication.GetGlobal().getOngoingCall().getState();
        } else if (NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall() != null) {
            callState = NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().getState();
        } else {
            callState = NucleusCall.CallState.Ended;
        }

        if (callState.equals(NucleusCall.CallState.Received) ||
                callState.equals(NucleusCall.CallState.Initiated)) {
            handleIncomingCallAudioStateIntent();
        } else if (callState.equals(NucleusCall.CallState.Established)) {
            // Routing is applied only while the invitation state is not yet Established. Later
            // Established updates whose invitation state is Established leave the current speaker
            // setting as it is.
            if (NucleusCommunication.GetGlobal().getOngoingCall() != null &&
                    !NucleusCommunication.GetGlobal().getOngoingCall().getInvitationState().equals(NucleusCall.CallState.Established)) {
                handleEstablishedCallAudioStateIntent(context.getApplicationContext());
            }
        } else if (SharedConstants.endingCallStates.contains(callState)) {
            handleResetAudioModeIntent();
        }
    }

    private void handleIncomingCallAudioStateIntent() {
        nucleusAudioModeManager.setRingtoneMode();
    }

    private void handleEstablishedCallAudioStateIntent(Context applicationContext) {
        AudioManager audioManager = ((AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE));
        // While Bluetooth SCO is active, routing is left untouched.
        if(!audioManager.isBluetoothScoOn()){
            NucleusCall call = NucleusCommunication.GetGlobal().getOngoingCall();
            // only turn speakers on automatically if the call isn't connected to a bluetooth device
            // and the call is not audio (only)
            if(call != null){
                // An Audio call turns the speaker off only with exactly one participant; with
                // more, it keeps its routing. Other call types use the speaker unless a wired
                // headset is on.
                if(call.getType() == NucleusCall.CallType.Audio){
                    if(call.getParticipantsIds().size() == 1){
                        nucleusAudioModeManager.setSpeakerOff();
                    }
                } else if(audioManager.isWiredHeadsetOn()){
                    nucleusAudioModeManager.setSpeakerOff();
                } else {
                    nucleusAudioModeManager.setSpeakerOn();
                }
            }
        }
    }

    private void handleResetAudioModeIntent() {
        nucleusAudioModeManager.setDefaultAudioMode();
    }

    private void handleBluetoothAudioModeIntent(Intent intent) {
        // A missing extra counts as disconnected.
        boolean isBluetoothSCOConnected = intent.getBooleanExtra("com.calnorio.mobileapp.extra.AUDIO_BLUETOOTH_CONNECTED", false);
        nucleusAudioModeManager.setBluetoothMode(isBluetoothSCOConnected);
    }

}
