// Stand-in for the WebRTC engine's RTP parameters: one encoding per sent stream, with its bitrate cap.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<Encoding>();
}
