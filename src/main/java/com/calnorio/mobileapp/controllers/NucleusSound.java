/*
 * Plays call-related sounds through a process-wide singleton: init sets the audio mode to normal
 * and maps each sound constant to a raw resource, and getInstance throws until init has run.
 * playSound first stops any current player, then builds a resource URI from the mapped id, picks
 * an audio stream by sound kind, prepares synchronously and starts. stopSound stops and releases
 * that single MediaPlayer, so a new sound always replaces the old one.
 */
package com.calnorio.mobileapp.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;

import com.calnorio.mobileapp.R;

public class NucleusSound {
    private String TAG = "NucleusSound";

    /**
     * Keys into soundMap: the nine values 1 to 9, each mapped once in prepareSoundMap.
     */
    public static final int AUTO_PICKUP = 1;
    public static final int ACCEPT = 6;
    public static final int DECLINE = 7;
    public static final int INCOMING_EXTERNAL = 2;
    public static final int INCOMING_INTERNAL = 3;
    public static final int OUTGOING_AUDIO = 4;
    public static final int OUTGOING_VIDEO = 5;
    public static final int CALL_WAITING = 8;
    public static final int END_CALL = 9;

    private SparseIntArray soundMap;

    private Context context;
    private AudioManager audioManager;

    private static NucleusSound instance;

    private MediaPlayer mp;

    private NucleusSound(Context context){
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Set once at construction; this class never changes the mode again.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        prepareSoundMap();
    }

    public static void init(Context context) {
        instance = new NucleusSound(context);
    }

    public static NucleusSound getInstance() {
        if (instance == null) {
            throw new RuntimeException("NucleusSound class was not initialized");
        }
        return instance;
    }

    private void prepareSoundMap() {
        soundMap = new SparseIntArray();

        soundMap.put(AUTO_PICKUP, R.raw.incoming_auto_pickup);
        soundMap.put(ACCEPT, R.raw.accept);
        soundMap.put(DECLINE, R.raw.decline);
        soundMap.put(INCOMING_EXTERNAL, R.raw.incoming_external);
        soundMap.put(INCOMING_INTERNAL, R.raw.incoming_call_new);
        soundMap.put(OUTGOING_AUDIO, R.raw.outgoing_audio);
        soundMap.put(OUTGOING_VIDEO, R.raw.outgoing_video);
        soundMap.put(CALL_WAITING, R.raw.call_waiting);
        soundMap.put(END_CALL, R.raw.end_call);
    }

    /**
     * Any current player is stopped and released first, so at most one MediaPlayer exists. An
     * unmapped key resolves to resource 0, fails inside the try, is logged, and its player is
     * released.
     */
    public void playSound(int sound, Boolean loop) {
        Log.i(TAG, "starting sound: " + sound);

        // make sure to stop sound if playing
        if (mp != null) {
            stopSound();
        }
        try {
            // The mapped resource id is appended after the package path; an unmapped key yields 0,
            // as the method comment above covers.
            Uri myUri = Uri.parse("android.resource://com.calnorio.mobileapp/" + soundMap.get(sound));

            mp = new MediaPlayer();
            // OUTGOING_VIDEO plays on the music stream, OUTGOING_AUDIO and CALL_WAITING on the
            // voice-call stream, and every other sound, including the incoming, accept, decline
            // and end-call sounds, on the ring stream; the stream is set before setDataSource and
            // prepare.
            switch (sound) {
                case OUTGOING_VIDEO :
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    break;
                case OUTGOING_AUDIO :
                case CALL_WAITING :
                    mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    break;
                default :
                    mp.setAudioStreamType(AudioManager.STREAM_RING);
                    break;
            }
            mp.setDataSource(context, myUri);
            // loop is a Boolean unboxed here, so null throws and the catch releases the player.
            mp.setLooping(loop);
            // prepare blocks the calling thread until the player is ready.
            mp.prepare();
            mp.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (mp != null) {
                mp.release();
                mp = null;
            }
        }
    }

    /**
     * With no current player it only logs.
     */
    public void stopSound() {
        Log.d(TAG, "stopping sound!");

        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

}
