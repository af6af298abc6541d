// Stand-in for the WebRTC engine's peer connection factory (no media): it makes peer connections,
// local streams, sources and tracks as plain objects.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    public static class Options {
        public int networkIgnoreMask;
    }

    /**
     * The options and the encoder observer are ignored.
     */
    public PeerConnectionFactory(Options options, NucleusCapturerObserver.NucleusEncoderObserver encoderObserver) {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAcceleration, boolean singleEncoderMode) {
        // This is true whenever a context is given, with none of the engine's native setup.
        return context != null;
    }

    public static void initializeFieldTrials(String fieldTrials) {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localContext, EglBase.Context remoteContext) {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * This always fails here.
     */
    public boolean startAecDump(int fileDescriptor, int maxSizeBytes) {
        return false;
    }

    public void stopAecDump() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        // The configuration and constraints are ignored.
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
