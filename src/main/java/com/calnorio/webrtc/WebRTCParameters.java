/*
 * Process-wide settings for the signaling endpoint, video capture and encoding, audio processing
 * and camera behaviour. Every field is public, static and non-final, so any code can change a
 * value at run time, and each reader gets whatever value is current when it reads. The three video
 * resolution tiers are copied from NucleusData once, when this class is initialised.
 */
package com.calnorio.webrtc;

import org.webrtc.RendererCommon;

/**
 * Settings for the WebRTC protocol
 */
public class WebRTCParameters {
    // ======================= Static Fields =================================

    public static String signalingServerUrl = "signaling.example";
    /**
     * Held as a string, not a number.
     */
    public static String signalingServerPort = "443";

    /**
     * High, medium and low resolution tiers; each width and height pair is assigned once, when
     * this class is initialised.
     */
    public static int videoWidthHigh = NucleusData.VIDEO_WIDTH_HIGH;
    public static int videoHeightHigh = NucleusData.VIDEO_HEIGHT_HIGH;
    public static int videoWidthMedium = NucleusData.VIDEO_WIDTH_MEDIUM;
    public static int videoHeightMedium = NucleusData.VIDEO_HEIGHT_MEDIUM;
    public static int videoWidthLow = NucleusData.VIDEO_WIDTH_LOW;
    public static int videoHeightLow = NucleusData.VIDEO_HEIGHT_LOW;
    public static int videoFps = 30;
    public static int videoStartBitrate = -1;
    public static int videoMaxBitrate = -1;
    public static String videoCodec = "H264";
    public static boolean videoCodecHwAcceleration = true;
    public static boolean nucleusSingleEncoderMode = true; // tell the encoder to
    // only use one video encoder on
    // simulcast
    public static boolean videoFlexfecEnabled = false;
    /**
     * RendererVideo sets SCALE_ASPECT_FIT itself and does not read this field.
     */
    public static RendererCommon.ScalingType videoRenderScaleType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public static String audioCodec = "opus";
    public static boolean useOpenSLES = false;
    /**
     * Of the audio processing switches, only echo cancellation and noise suppression start out on;
     * the rest default to false.
     */
    public static boolean useEchoCancellation = true;
    public static boolean useGoogleEchoCancellation = false;
    public static boolean useExtendedFilterEchoCancellation = false;
    public static boolean useDelayAgnosticEchoCancellation = false;
    public static boolean useAutoGainControl = false;
    public static boolean useExperimentalAutoGainControl = false;
    public static boolean useNoiseSuppression = true;
    public static boolean useExperimentalNoiseSuppression = false;
    public static boolean useIntelligibilityEnhancer = false;
    public static boolean useLevelControl = false;
    public static float levelControlInitialPeakLevelDBFS = 0.0f;
    public static boolean useHighpassFilter = false;
    public static boolean useTypingNoiseDetection = false;
    public static boolean useAudioMirroring = false;
    public static boolean useNoiseReduction = false;
    /**
     * These three switches cover the device's built-in echo cancellation, gain control and noise
     * suppression, separately from the software processing options above.
     */
    public static boolean disableBuiltInEchoCancellation = false;
    public static boolean disableBuiltInAGC = false;
    public static boolean disableBuiltInNS = false;
    public static int opusAverageKbps = -1;
    /**
     * Opus playback rate cap, in hertz.
     */
    public static int opusMaxPlaybackRate = 16000;
    public static boolean opusStereo = false;
    public static boolean tracing = false;

    /**
     * True by default, so camera frames are captured into textures.
     */
    public static boolean captureToTexture = true;
    public static boolean aecDump = false;
    public static boolean activateSecurityDetection = false;

    public static boolean useHardwareFaceDetection = false;
    public static boolean useCamera2 = false;

    /**
     * Lower and upper encoder quantisation bounds; minQP must stay at or below maxQP.
     */
    public static int minQP = 32;
    public static int maxQP = 127;

    /**
     * Camera scene mode is given as a string.
     */
    public static String cameraSceneMode = "auto";
}
