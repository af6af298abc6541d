package com.calnorio.webrtc;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and rewrites SDP text. The Is* questions answer from the viewpoint of the SDP's author:
 * IsSendingVideo(remoteSdp) is true when the remote side sends video. A media section's direction
 * is its own a=sendrecv/sendonly/recvonly/inactive, else the session-level one, else sendrecv; a
 * missing or rejected (port 0) section neither sends nor receives.
 */
public class SessionDescriptionParser {

    private static final String EOL = "\r\n";
    private static final List<String> DIRECTIONS = Arrays.asList("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive");

    public static boolean IsSendingVideo(String sdp) {
        return direction(sdp, "video").matches("a=send(recv|only)");
    }

    public static boolean IsReceivingVideo(String sdp) {
        return direction(sdp, "video").matches("a=(sendrecv|recvonly)");
    }

    public static boolean IsSendingAudio(String sdp) {
        return direction(sdp, "audio").matches("a=send(recv|only)");
    }

    public static boolean IsReceivingAudio(String sdp) {
        return direction(sdp, "audio").matches("a=(sendrecv|recvonly)");
    }

    /** Moves the payload types of codec to the front of the audio or video m= line. */
    public static String preferCodec(String sdp, String codec, boolean isAudio) {
        String[] lines = sdp.split(EOL);
        int mLine = -1;
        List<String> codecTypes = new ArrayList<String>();
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$", Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                if (mLine >= 0) {
                    break;
                }
                if (lines[i].startsWith(isAudio ? "m=audio " : "m=video ")) {
                    mLine = i;
                }
            } else if (mLine >= 0) {
                Matcher matcher = rtpmap.matcher(lines[i]);
                if (matcher.matches()) {
                    codecTypes.add(matcher.group(1));
                }
            }
        }
        if (mLine < 0 || codecTypes.isEmpty()) {
            return sdp;
        }
        // m=<media> <port> <proto> <payload types...>
        List<String> parts = new ArrayList<String>(Arrays.asList(lines[mLine].split(" ")));
        if (parts.size() <= 3) {
            return sdp;
        }
        List<String> types = new ArrayList<String>(parts.subList(3, parts.size()));
        types.removeAll(codecTypes);
        types.addAll(0, codecTypes);
        lines[mLine] = TextUtils.join(" ", parts.subList(0, 3)) + " " + TextUtils.join(" ", types);
        return TextUtils.join(EOL, lines) + EOL;
    }

    /** Marks the video section as a conference (once). */
    public static String addConferenceFlag(String sdp) {
        String flag = "a=x-google-flag:conference";
        Matcher videoLine = Pattern.compile("(^|\r\n)(m=video [^\r\n]*\r\n)").matcher(sdp);
        if (sdp.contains(flag) || !videoLine.find()) {
            return sdp;
        }
        return sdp.substring(0, videoLine.end()) + flag + EOL + sdp.substring(videoLine.end());
    }

    /** Sets the start bitrate of a video codec (kbps), or the average bitrate of an audio one. */
    public static String setStartBitrate(String codec, boolean isVideoCodec, String sdp, int bitrateKbps) {
        return isVideoCodec
                ? setFormatParameter(sdp, codec, NucleusData.VIDEO_CODEC_PARAM_START_BITRATE, Integer.toString(bitrateKbps))
                : setFormatParameter(sdp, codec, NucleusData.AUDIO_CODEC_PARAM_BITRATE, Integer.toString(bitrateKbps * 1000));
    }

    /** Opus parameters; a value of 0 or less (or stereo false) leaves the SDP's own value. */
    public static String setOpusParams(String sdp, int averageKbps, int maxPlaybackRate, boolean stereo) {
        String opus = NucleusData.AUDIO_CODEC_OPUS;
        if (averageKbps > 0) {
            sdp = setFormatParameter(sdp, opus, NucleusData.CONSTRAINT_OPUS_MaxAverageBitrate, Integer.toString(averageKbps * 1000));
        }
        if (maxPlaybackRate > 0) {
            sdp = setFormatParameter(sdp, opus, NucleusData.CONSTRAINT_OPUS_MaxPlaybackRate, Integer.toString(maxPlaybackRate));
        }
        if (stereo) {
            sdp = setFormatParameter(sdp, opus, NucleusData.CONSTRAINT_OPUS_Stereo, "1");
            sdp = setFormatParameter(sdp, opus, NucleusData.CONSTRAINT_OPUS_SPropStereo, "1");
        }
        return sdp;
    }

    /** The direction line that applies to the first m-section of the given media. */
    private static String direction(String sdp, String media) {
        String sessionDirection = "a=sendrecv";
        String[] sections = sdp.split("\r\nm=");
        for (String line : sections[0].split(EOL)) {
            if (DIRECTIONS.contains(line)) {
                sessionDirection = line;
            }
        }
        for (int i = 1; i < sections.length; i++) {
            if (sections[i].startsWith(media + " ")) {
                if (sections[i].startsWith(media + " 0 ")) {
                    return "a=inactive";
                }
                for (String line : sections[i].split(EOL)) {
                    if (DIRECTIONS.contains(line)) {
                        return line;
                    }
                }
                return sessionDirection;
            }
        }
        return "a=inactive";
    }

    /** Sets name=value on the fmtp line of codec's first payload type, adding the line if needed. */
    private static String setFormatParameter(String sdp, String codec, String name, String value) {
        Matcher rtpmap = Pattern.compile("a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+\r\n", Pattern.CASE_INSENSITIVE).matcher(sdp);
        if (!rtpmap.find()) {
            return sdp;
        }
        String payloadType = rtpmap.group(1);
        Matcher fmtp = Pattern.compile("a=fmtp:" + payloadType + " ([^\r\n]*)\r\n").matcher(sdp);
        if (!fmtp.find()) {
            return sdp.substring(0, rtpmap.end()) + "a=fmtp:" + payloadType + " " + name + "=" + value + EOL + sdp.substring(rtpmap.end());
        }
        List<String> params = new ArrayList<String>();
        for (String param : fmtp.group(1).split(";")) {
            if (!param.trim().isEmpty() && !param.trim().startsWith(name + "=")) {
                params.add(param.trim());
            }
        }
        params.add(name + "=" + value);
        return sdp.substring(0, fmtp.start(1)) + TextUtils.join(";", params) + sdp.substring(fmtp.end(1));
    }
}
