/*
 * Checks how SessionDescriptionParser reads each media section's direction and rewrites an offer's
 * codec order, Opus format parameters, start bitrate and conference flag, using one fixed SDP. A
 * direction attribute inside a media section wins over the session-level one, and a media section
 * that is missing or has port 0 counts as not sending or receiving. Each rewrite is applied to the
 * result of the one before, so later assertions see earlier edits. Another test checks the
 * NucleusData direction helpers.
 */
package com.calnorio.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnorio.webrtc.NucleusData.MediaDirection;

import org.junit.Test;
import org.junit.runner.RunWith;

/** SDP reading and rewriting as PeerConnectionClient applies it, and the direction helpers. */
@RunWith(com.calnorio.testsupport.AppTestRunner.class)
public class SessionDescriptionParserTest {

    /**
     * The session-level recvonly comes before the first m= line, so it applies to any section
     * without its own direction. Audio lists 103 before opus 111, which already has an fmtp line;
     * video lists VP8 100 before H264 107, which has no fmtp line.
     */
    private static final String SDP = "v=0\r\n"
            + "o=- 1 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "a=recvonly\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 0\r\n"
            + "a=mid:audio\r\n"
            + "a=rtpmap:103 ISAC/16000\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100 107\r\n"
            + "a=mid:video\r\n"
            + "a=sendonly\r\n"
            + "a=rtpmap:100 VP8/90000\r\n"
            + "a=rtpmap:107 H264/90000\r\n";

    @Test
    public void directionsAreTheAuthorsOwn() {
        // video says sendonly itself; audio has no line of its own and takes the session's recvonly
        assertTrue(SessionDescriptionParser.IsSendingVideo(SDP));
        assertFalse(SessionDescriptionParser.IsReceivingVideo(SDP));
        assertFalse(SessionDescriptionParser.IsSendingAudio(SDP));
        assertTrue(SessionDescriptionParser.IsReceivingAudio(SDP));

        // With no direction at either level, audio counts as both sending and receiving.
        String noSessionDirection = SDP.replace("a=recvonly\r\n", "");
        assertTrue(SessionDescriptionParser.IsSendingAudio(noSessionDirection));
        assertTrue(SessionDescriptionParser.IsReceivingAudio(noSessionDirection));

        // Port 0 marks the video section as rejected, so it is not sending even though its
        // sendonly line is still there.
        String videoRejected = SDP.replace("m=video 9 ", "m=video 0 ");
        assertFalse(SessionDescriptionParser.IsSendingVideo(videoRejected));
        // Cutting at m=video removes the video section, so receiving is false even though the
        // session-level recvonly would otherwise allow it.
        String audioOnly = SDP.substring(0, SDP.indexOf("m=video"));
        assertFalse(SessionDescriptionParser.IsReceivingVideo(audioOnly));
    }

    @Test
    public void rewritingMovesTheCodecFirstAndSetsFormatParameters() {
        // Opus payload 111 moves to the front and the rest keep their order: 103 111 0 becomes 111
        // 103 0. Here true selects the audio line and false selects the video line.
        String sdp = SessionDescriptionParser.preferCodec(SDP, "opus", true);
        sdp = SessionDescriptionParser.preferCodec(sdp, "H264", false);
        assertTrue(sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0\r\n"));
        assertTrue(sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 107 100\r\n"));
        // VP9 has no rtpmap, so the SDP comes back unchanged.
        assertEquals(sdp, SessionDescriptionParser.preferCodec(sdp, "VP9", false));

        // 32 kbps becomes maxaveragebitrate=32000, appended after the existing parameters; true
        // adds stereo=1;sprop-stereo=1.
        sdp = SessionDescriptionParser.setOpusParams(sdp, 32, 16000, true);
        assertTrue(sdp.contains("a=fmtp:111 minptime=10;useinbandfec=1;maxaveragebitrate=32000;maxplaybackrate=16000;stereo=1;sprop-stereo=1\r\n"));
        // Passing -1 keeps 32000. False does not remove the stereo parameters. The new
        // maxplaybackrate is taken out of its old place and appended at the end, so the parameter
        // order changes.
        sdp = SessionDescriptionParser.setOpusParams(sdp, -1, 8000, false);
        assertTrue(sdp.contains("a=fmtp:111 minptime=10;useinbandfec=1;maxaveragebitrate=32000;stereo=1;sprop-stereo=1;maxplaybackrate=8000\r\n"));

        sdp = SessionDescriptionParser.setStartBitrate("H264", true, sdp, 800);
        // H264 had no fmtp line, so a new one is inserted directly under its rtpmap.
        assertTrue(sdp.contains("a=rtpmap:107 H264/90000\r\na=fmtp:107 x-google-start-bitrate=800\r\n"));

        sdp = SessionDescriptionParser.addConferenceFlag(sdp);
        // A second call finds the flag already present and adds nothing.
        assertEquals(sdp, SessionDescriptionParser.addConferenceFlag(sdp));
        assertTrue(sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 107 100\r\na=x-google-flag:conference\r\n"));
        // The inserted flag line does not disturb how the video direction is read.
        assertTrue(SessionDescriptionParser.IsSendingVideo(sdp));
    }

    @Test
    public void directionHelpersMirrorTheOtherPeer() {
        // The first argument is sending and the second is receiving.
        assertEquals(MediaDirection.SEND_RECEIVE, NucleusData.mediaDirectionFromBoolean(true, true));
        assertEquals(MediaDirection.SEND_ONLY, NucleusData.mediaDirectionFromBoolean(true, false));
        assertEquals(MediaDirection.RECEIVE_ONLY, NucleusData.mediaDirectionFromBoolean(false, true));
        assertEquals(MediaDirection.INACTIVE, NucleusData.mediaDirectionFromBoolean(false, false));

        // What one peer sends the other receives; sendrecv and inactive map to themselves.
        assertEquals(MediaDirection.RECEIVE_ONLY, NucleusData.otherPeerMediaDirection(MediaDirection.SEND_ONLY));
        assertEquals(MediaDirection.SEND_ONLY, NucleusData.otherPeerMediaDirection(MediaDirection.RECEIVE_ONLY));
        assertEquals(MediaDirection.SEND_RECEIVE, NucleusData.otherPeerMediaDirection(MediaDirection.SEND_RECEIVE));
        assertEquals(MediaDirection.INACTIVE, NucleusData.otherPeerMediaDirection(MediaDirection.INACTIVE));
    }
}
