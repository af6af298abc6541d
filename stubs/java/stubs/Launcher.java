/*
 * Starts the replacement servers on loopback in one process: the back end (port 18080, or -Dnucleus.backend.port),
 * the signaling server (port 18089, or -Dnucleus.signaling.port) and two hub stand-ins. The hubs set their family up
 * on the back end as hub devices do (the first creates the family and its admin, the second joins by home code and
 * is approved), then join the family room.
 * Tests call start() (idempotent, once per JVM); main() keeps them running.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.backend.BackendServer;
import stubs.hub.Hub;
import stubs.signaling.SignalingServer;

public final class Launcher {

    private static final int BACKEND_PORT = Integer.getInteger("nucleus.backend.port", BackendServer.DEFAULT_PORT);
    private static final int SIGNALING_PORT = Integer.getInteger("nucleus.signaling.port", SignalingServer.DEFAULT_PORT);
    private static final String BACKEND = "http://127.0.0.1:" + BACKEND_PORT;
    private static SignalingServer signaling;
    private static final Map<String, Hub> hubs = new LinkedHashMap<>();
    private static String familyId, adminId;

    private Launcher() {
    }

    public static synchronized void start() throws Exception {
        if (signaling != null) {
            return;
        }
        BackendServer.start(BACKEND_PORT);
        SignalingServer server = new SignalingServer(SIGNALING_PORT);
        server.startListening();

        JSONObject family = post("CreateFamily", "FamilyName", "Garcia", "Email", "garcia.family@example.com",
                "First", "Ana", "Last", "Garcia", "Password", "Family2024", "MAC", "02:00:00:00:00:01");
        familyId = family.getString("familyID");
        adminId = family.getString("userID");
        String first = post("CreateDevice", "RoomName", "Living room", "RoomType", "LivingRoom",
                "MAC", "02:00:00:00:00:01", "FamilyID", familyId, "SendDeviceInfo", "true").getString("deviceID");
        post("JoinFamily", "FamilyCode", family.getString("familyCode"), "MAC", "02:00:00:00:00:02");
        String second = post("CreateDevice", "RoomName", "Kitchen", "RoomType", "Kitchen",
                "MAC", "02:00:00:00:00:02", "FamilyID", familyId, "SendDeviceInfo", "true").getString("deviceID");
        request(BACKEND + "/dev/approve?id=" + second, null);

        for (String deviceId : new String[] {first, second}) {
            Hub hub = new Hub(deviceId, familyId, "127.0.0.1", SIGNALING_PORT);
            hub.start();
            hubs.put(deviceId, hub);
        }
        signaling = server;
    }

    /** POSTs form fields to a back-end route and returns its reply, which must be ok. */
    private static JSONObject post(String route, String... fields) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        JSONObject reply = request(BACKEND + "/ws/v4/" + route + ".aspx", form.toString());
        if (!reply.optBoolean("ok")) {
            throw new IllegalStateException(route + " failed: " + reply);
        }
        return reply;
    }

    private static JSONObject request(String url, String form) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static String familyId() {
        return familyId;
    }

    /** The family's admin, a mobile user of the family (the app's peer id once it signs in). */
    public static String memberId() {
        return adminId;
    }

    public static synchronized List<String> hubIds() {
        return new ArrayList<>(hubs.keySet());
    }

    public static synchronized Hub hub(String deviceId) {
        return hubs.get(deviceId);
    }

    public static SignalingServer signaling() {
        return signaling;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("back end " + BACKEND + "/ws/v4/, signaling ws://127.0.0.1:" + SIGNALING_PORT
                + ", family " + familyId + " (admin garcia.family@example.com / Family2024), hubs " + hubs.keySet());
        Thread.currentThread().join();
    }
}
