/*
 * Plain SDP texts for the hub stand-in: one audio and one video section whose direction attribute carries what the
 * hub sends and receives (directions named as the app's NucleusData.MediaDirection names them), and the reading
 * of those attributes back from a peer's SDP.
 */
package stubs.hub;

final class Sdp {

    private static final String[][] NAMES = {
        {"SEND_RECEIVE", "sendrecv"}, {"SEND_ONLY", "sendonly"}, {"RECEIVE_ONLY", "recvonly"}, {"INACTIVE", "inactive"}};

    private Sdp() {
    }

    static String directionOf(boolean send, boolean receive) {
        return send ? (receive ? "SEND_RECEIVE" : "SEND_ONLY") : (receive ? "RECEIVE_ONLY" : "INACTIVE");
    }

    /** The direction as the other end sees it. */
    static String reverse(String direction) {
        return direction.equals("SEND_ONLY") ? "RECEIVE_ONLY" : direction.equals("RECEIVE_ONLY") ? "SEND_ONLY" : direction;
    }

    private static String attribute(String direction) {
        for (String[] name : NAMES) {
            if (name[0].equals(direction)) {
                return name[1];
            }
        }
        throw new IllegalArgumentException(direction);
    }

    static String write(String origin, String videoDirection, String audioDirection) {
        long version = System.nanoTime() & 0xffffffL;
        return "v=0\r\n"
                + "o=" + origin + " " + Math.abs(origin.hashCode()) + " " + version + " IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=" + attribute(audioDirection) + "\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100 107\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=rtpmap:100 VP8/90000\r\n"
                + "a=rtpmap:107 H264/90000\r\na=" + attribute(videoDirection) + "\r\n";
    }

    /** Direction of the first section of a media kind ("audio"/"video"); a section without one is sendrecv. */
    static String direction(String sdp, String media) {
        boolean inSection = false;
        String found = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (inSection) {
                    break;
                }
                inSection = line.startsWith("m=" + media + " ");
            } else if (inSection && line.startsWith("a=")) {
                for (String[] name : NAMES) {
                    if (line.trim().equals("a=" + name[1])) {
                        found = name[0];
                    }
                }
            }
        }
        return found != null ? found : sdp.contains("m=" + media + " ") ? "SEND_RECEIVE" : "INACTIVE";
    }
}
