/*
 * Starts the replacement servers on loopback in one process: the signaling server (port 18089) and a hub stand-in
 * for each hub device of the seeded family. Tests call start() (idempotent, once per JVM); main() keeps them running.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.hub.Hub;
import stubs.signaling.SignalingServer;

public final class Launcher {

    private static SignalingServer signaling;
    private static final Map<String, Hub> hubs = new LinkedHashMap<>();

    static final String FAMILY_ID = "family-1";
    static final String[] HUB_DEVICE_IDS = {"hub-1", "hub-2"};

    private Launcher() {
    }

    public static synchronized void start() throws Exception {
        if (signaling != null) {
            return;
        }
        signaling = new SignalingServer(SignalingServer.DEFAULT_PORT);
        signaling.startListening();
        for (String deviceId : HUB_DEVICE_IDS) {
            Hub hub = new Hub(deviceId, FAMILY_ID, "127.0.0.1", SignalingServer.DEFAULT_PORT);
            hub.start();
            hubs.put(deviceId, hub);
        }
    }

    public static String familyId() {
        return FAMILY_ID;
    }

    /** A member of the family (its mobile user), as the app signs in. */
    public static String memberId() {
        return "user-1";
    }

    public static synchronized List<String> hubIds() {
        return new ArrayList<>(hubs.keySet());
    }

    public static SignalingServer signaling() {
        return signaling;
    }

    public static synchronized Hub hub(String deviceId) {
        return hubs.get(deviceId);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("signaling ws://127.0.0.1:" + SignalingServer.DEFAULT_PORT + ", hubs " + hubs.keySet());
        Thread.currentThread().join();
    }
}
