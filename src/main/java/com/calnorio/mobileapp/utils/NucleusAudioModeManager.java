/*
 * Switches call audio routing among ringing, speaker or earpiece, Bluetooth headset and normal
 * playback through one AudioManager. The speaker, default and ringtone methods first check whether
 * Bluetooth SCO is on; if it is, they set MODE_IN_CALL and skip the speaker and mic changes.
 * setBluetoothMode turns SCO on or off and falls back to setDefaultAudioMode on disconnect.
 */
package com.calnorio.mobileapp.utils;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class NucleusAudioModeManager {

    private AudioManager audioManager;

    /**
     * The same listener instance goes to every focus request and abandon, because AudioManager
     * matches an abandon to its request by listener. Focus changes themselves trigger no action.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };

    public NucleusAudioModeManager(Context context) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSpeakerOn() {
        setSpeaker(true);
    }

    public void setSpeakerOff() {
        setSpeaker(false);
    }

    private void setSpeaker(boolean speakerStatus) {
        Log.d("JJDebug", "speaker status: " + speakerStatus);
        // While Bluetooth SCO is on, speakerStatus is not applied and no focus is requested.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(speakerStatus);
            // Speaker calls ask for focus on the voice-call stream, unlike the ring-stream
            // requests in the other modes.
            audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void setDefaultAudioMode() {
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            // On Bluetooth, focus held by this listener is given up instead of requested.
            audioManager.abandonAudioFocus(afChangeListener);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
            audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void setRingtoneMode() {
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.abandonAudioFocus(afChangeListener);
        } else {
            // Same steps as setDefaultAudioMode, except the ringtone mode is set in place of
            // normal.
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
            audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void muteMicrophone(boolean muteMic) {
        audioManager.setMicrophoneMute(muteMic);
    }

    public void setBluetoothMode(boolean connected) {
        if (connected) {
            // SCO routing is switched on and the communication mode set before SCO starts; the
            // speaker is turned off so audio goes to the headset.
            audioManager.setBluetoothScoOn(true);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
        } else {
            // SCO is turned off first, so the isBluetoothScoOn check in setDefaultAudioMode sees
            // the new state.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            setDefaultAudioMode();
        }
    }
}
