package com.calnorio.webrtc;

import java.io.IOException;

/**
 * WebSocket (hybi / RFC 6455) framing. Framing itself is done by okhttp's WebSocket in
 * WebSocketClient; what remains here is the error it reports for a malformed frame or handshake,
 * on which NucleusRTCClient drops the client and makes a new one.
 */
public class HybiParser {

    public static class ProtocolError extends IOException {
        public ProtocolError(String detailMessage) {
            super(detailMessage);
        }
    }
}
