/*
 * Holds the shared vocabulary of the WebRTC client as static final constants. These cover keys and
 * values for signaling message fields, peer connection and media constraint names, audio and video
 * codec names and parameter names, field trial strings, and numeric limits for video size, frame
 * rate and quantizer ranges. Only the two media direction helpers carry logic: one builds a
 * direction from send and receive flags, the other mirrors a direction to the remote peer's point
 * of view. There is no instance state; callers read everything statically.
 */
package com.calnorio.webrtc;

public class NucleusData {

    // Directions.
    public enum MediaDirection { SEND_RECEIVE, SEND_ONLY, RECEIVE_ONLY, INACTIVE }
    /**
     * Maps the two flags onto the four enum values: true/true gives SEND_RECEIVE, true/false gives
     * SEND_ONLY, false/true gives RECEIVE_ONLY, and false/false gives INACTIVE.
     */
    public static MediaDirection mediaDirectionFromBoolean(boolean send, boolean recv) {
        // The combined case must be tested first, because otherwise the send-only branch below
        // would catch send=true, recv=true and return SEND_ONLY.
        if (send && recv) {
            return MediaDirection.SEND_RECEIVE;
        }
        if (send) {
            return MediaDirection.SEND_ONLY;
        }
        if (recv) {
            return MediaDirection.RECEIVE_ONLY;
        }
        return MediaDirection.INACTIVE;
    }
    /**
     * Swaps the one-sided directions, since what this side sends the other side receives:
     * SEND_ONLY becomes RECEIVE_ONLY and RECEIVE_ONLY becomes SEND_ONLY.
     */
    public static MediaDirection otherPeerMediaDirection(MediaDirection dir) {
        if (dir == MediaDirection.SEND_ONLY) {
            return MediaDirection.RECEIVE_ONLY;
        }
        if (dir == MediaDirection.RECEIVE_ONLY) {
            return MediaDirection.SEND_ONLY;
        }
        // SEND_RECEIVE and INACTIVE are symmetric and come back unchanged; a null argument matches
        // neither comparison and is returned as null.
        return dir;
    }

    /**
     * Evaluates to 10 * 1024 = 10240.
     */
    public static final int DATA_CHANNEL_CHUNK_SIZE = (10 * 1024);

    /**
     * Key names used inside messages; FIELD_TYPE is the key whose value is one of the TYPE_
     * strings below.
     */
    public static final String FIELD_AUDIO_DIRECTION = "audioDirection";
    public static final String FIELD_VIDEO_DIRECTION = "videoDirection";
    public static final String FIELD_TYPE = "type";

    /**
     * Values for the "type" field, naming each kind of message, including the ping and pong pair.
     */
    public static final String TYPE_ANSWER = "answer";
    public static final String TYPE_OFFER = "offer";
    public static final String TYPE_TEXT_MESSAGE = "message";
    public static final String TYPE_PLAY_MEDIA = "peerConnectionPlayMedia";
    public static final String TYPE_PING = "ping";
    public static final String TYPE_PONG = "pong";
    public static final String TYPE_USER_DATA = "userData";

    /**
     * Constraint key names, used as plain strings; their values are strings too, such as
     * CONSTRAINT_VALUE_TRUE and CONSTRAINT_VALUE_FALSE below.
     */
    public static final String ICE_RESTART_CONSTRAINT = "IceRestart";
    public static final String OFFER_TO_RECEIVE_AUDIO_CONSTRAINT = "OfferToReceiveAudio";
    public static final String OFFER_TO_RECEIVE_VIDEO_CONSTRAINT = "OfferToReceiveVideo";
    public static final String VOICE_ACTIVITY_DETECTION_CONSTRAINT = "VoiceActivityDetection";
    public static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    public static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    public static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    public static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    public static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    public static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";

    /**
     * These keys carry a "nucleus" prefix, which sets them apart from the other constraint names
     * in this class.
     */
    public static final String NUCLEUS_MAX_VIDEO_BANDWIDTH_CONSTRAINT = "nucleusMaxVideoBandwidth";
    public static final String NUCLEUS_AUDIO_DIRECTION_CONSTRAINT = "nucleusAudioDirection";
    public static final String NUCLEUS_VIDEO_DIRECTION_CONSTRAINT = "nucleusVideoDirection";

    /**
     * Audio processing constraint keys; the "goog" prefixed names and the unprefixed ones are kept
     * exactly as spelled, since they are matched as strings.
     */
    public static final String CONSTRAINT_EchoCancellation = "echoCancellation";
    public static final String CONSTRAINT_AutoGainControl = "googAutoGainControl";
    public static final String CONSTRAINT_ExperimentalAutoGainControl = "googAutoGainControl2";
    public static final String CONSTRAINT_NoiseSuppression = "googNoiseSuppression";
    public static final String CONSTRAINT_ExperimentalNoiseSuppression = "googNoiseSuppression2";
    public static final String CONSTRAINT_LevelControl = "levelControl";
    public static final String CONSTRAINT_LevelControlInitialPeakLevelDBFS = "levelControlInitialPeakLevelDBFS";
    public static final String CONSTRAINT_IntelligibilityEnhancer = "intelligibilityEnhancer";

    public static final String CONSTRAINT_HighpassFilter = "googHighpassFilter";
    public static final String CONSTRAINT_TypingNoiseDetection = "googTypingNoiseDetection";
    public static final String CONSTRAINT_AudioMirroring = "googAudioMirroring";
    public static final String CONSTRAINT_NoiseReduction = "googNoiseReduction";

    public static final String CONSTRAINT_ExtendedFilterEchoCancellation = "googEchoCancellation2";
    public static final String CONSTRAINT_DAEchoCancellation = "googDAEchoCancellation";
    public static final String CONSTRAINT_GoogleEchoCancellation = "googEchoCancellation";

    public static final String CONSTRAINT_PayloadPadding = "googPayloadPadding";

    public static final String CONSTRAINT_CpuOveruseDetection = "googCpuOveruseDetection";
    public static final String CONSTRAINT_CpuUnderuseThreshold = "googCpuUnderuseThreshold";
    public static final String CONSTRAINT_CpuOveruseThreshold = "googCpuOveruseThreshold";
    public static final String CONSTRAINT_CpuOveruseEncodeUsage = "googCpuOveruseEncodeUsage";
    public static final String CONSTRAINT_CpuOveruseEncodeRsdThreshold = "googCpuOveruseEncodeRsdThreshold";
    public static final String CONSTRAINT_CpuUnderuseEncodeRsdThreshold =
            "googCpuUnderuseEncodeRsdThreshold";

    public static final String CONSTRAINT_ScreencastMinBitrate = "googScreencastMinBitrate";
    public static final String CONSTRAINT_HighStartBitrate = "googHighStartBitrate";
    public static final String CONSTRAINT_HighBitrate = "googHighBitrate";
    public static final String CONSTRAINT_VeryHighBitrate = "googVeryHighBitrate";

    public static final String CONSTRAINT_EnableDscp = "googDscp";
    public static final String CONSTRAINT_EnableIPv6 = "googIPv6";
    public static final String CONSTRAINT_EnableVideoSuspendBelowMinBitrate = "googSuspendBelowMinBitrate";
    public static final String CONSTRAINT_NumUnsignalledRecvStreams = "googNumUnsignalledRecvStreams";
    public static final String CONSTRAINT_CombinedAudioVideoBwe = "googCombinedAudioVideoBwe";
    public static final String CONSTRAINT_UseRtpMux = "googUseRtpMUX";
    public static final String CONSTRAINT_EnableDtlsSrtp = "DtlsSrtpKeyAgreement";
    public static final String CONSTRAINT_EnableRtpDataChannels = "RtpDataChannels";

    public static final String CONSTRAINT_MinAspectRatio = "minAspectRatio";
    public static final String CONSTRAINT_MaxAspectRatio = "maxAspectRatio";

    // Constant values.
    public static final String CONSTRAINT_VALUE_TRUE = "true";
    /**
     * Constraint values are the strings "true" and "false", not Java booleans.
     */
    public static final String CONSTRAINT_VALUE_FALSE = "false";

    // Audio codec constants
    public static final String AUDIO_CODEC_OPUS = "opus";
    /**
     * Holds the same string as CONSTRAINT_OPUS_MaxAverageBitrate, so either constant names the
     * same parameter.
     */
    public static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    /**
     * Codec names keep the mixed letter case written here ("opus", "l16" lower case; "ISAC",
     * "ILBC" upper case), so any matching against them depends on that exact spelling unless it
     * ignores case.
     */
    public static final String AUDIO_CODEC_ISAC = "ISAC";
    public static final String AUDIO_CODEC_L16 = "l16";
    public static final String AUDIO_CODEC_ILBC = "ILBC";
    public static final String AUDIO_CODEC_G722 = "G722";
    public static final String AUDIO_CODEC_PCMU = "PCMU";
    public static final String AUDIO_CODEC_PCMA = "PCMA";
    // Opus codec parameters.
    public static final String CONSTRAINT_OPUS_UseInbandFec = "useinbandfec";
    public static final String CONSTRAINT_OPUS_SPropStereo = "sprop-stereo";
    public static final String CONSTRAINT_OPUS_Stereo = "stereo";
    public static final String CONSTRAINT_OPUS_UseDtx = "usedtx";
    public static final String CONSTRAINT_OPUS_MaxAverageBitrate = "maxaveragebitrate";
    public static final String CONSTRAINT_OPUS_MaxPlaybackRate = "maxplaybackrate";
    public static final String CONSTRAINT_OPUS_PTime = "ptime";
    public static final String CONSTRAINT_OPUS_MinPTime = "minptime";
    public static final String CONSTRAINT_OPUS_MaxPTime = "maxptime";
    public static final String AUDIO_CODEC_RED = "red";
    public static final String AUDIO_CODEC_CN = "cn";

    // Video codec contants
    public static final String VIDEO_CODEC_VP8 = "VP8";
    public static final String VIDEO_CODEC_VP9 = "VP9";
    public static final String VIDEO_CODEC_H264 = "H264";
    /**
     * Both H264 variant names start with VIDEO_CODEC_H264 followed by a space and a profile word,
     * so a plain prefix match on "H264" accepts all three.
     */
    public static final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
    public static final String VIDEO_CODEC_H264_HIGH = "H264 High";
    /**
     * Codec parameter names for start, maximum and minimum video bitrate.
     */
    public static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    public static final String VIDEO_CODEC_PARAM_MAX_BITRATE = "x-google-max-bitrate";
    public static final String VIDEO_CODEC_PARAM_MIN_BITRATE = "x-google-min-bitrate";

    // Video resolution constants
    public static final int VIDEO_WIDTH_HIGH = 640;
    public static final int VIDEO_HEIGHT_HIGH = 360;
    /**
     * The medium and low presets hold identical values, 320 x 180. The high preset, 640 x 360,
     * equals MIN_VIDEO_WIDTH and MIN_VIDEO_HEIGHT. All three sizes are 16:9.
     */
    public static final int VIDEO_WIDTH_MEDIUM = 320;
    public static final int VIDEO_HEIGHT_MEDIUM = 180;
    public static final int VIDEO_WIDTH_LOW = 320;
    public static final int VIDEO_HEIGHT_LOW = 180;

    /**
     * 1280 x 720 is also 16:9 and is twice the minimum, 640 x 360, in each dimension.
     */
    public static final int MAX_VIDEO_WIDTH = 1280;
    public static final int MAX_VIDEO_HEIGHT = 720;
    public static final int MAX_VIDEO_FPS = 30;
    public static final int MIN_VIDEO_WIDTH = 640;
    public static final int MIN_VIDEO_HEIGHT = 360;

    // Field trials settings
    public static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";
    /**
     * Each field trial string has the form Name/Value/ and ends in a slash, so several can be
     * appended back to back into one field trial string without extra separators.
     */
    public static final String VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03/Enabled/";
    public static final String VIDEO_H264_HIGH_PROFILE_FIELDTRIAL = "WebRTC-H264HighProfile/Enabled/";
    public static final String FIELD_TRIAL_AUTOMATIC_RESIZE = "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/";

    public static final String AUDIO_SEND_BANDWIDTH_FIELDTRIAL =
            "WebRTC-Audio-SendSideBwe/Enabled/";
    /**
     * Sits with the field trial strings but has no Name/Value/ form.
     */
    public static final String DATA_CHANNEL_MESSAGING = "messaging";

    /**
     * Hardware VP8 spans 0 to 127 while software VP8 below spans 0 to 63; both H264 ranges are 0
     * to 51.
     */
    public static final int HW_VP8_QP_RANGE_FROM = 0;
    public static final int HW_VP8_QP_RANGE_TO = 127;
    public static final int HW_H264_QP_RANGE_FROM = 0;
    public static final int HW_H264_QP_RANGE_TO = 51;

    public static final int SW_VP8_QP_RANGE_FROM = 0;
    public static final int SW_VP8_QP_RANGE_TO = 63;
    public static final int SW_H264_QP_RANGE_FROM = 0;
    public static final int SW_H264_QP_RANGE_TO = 51;
}
