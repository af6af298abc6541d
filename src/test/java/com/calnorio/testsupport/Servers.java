package com.calnorio.testsupport;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubs.Launcher;

/** Starts the replacement servers under stubs/ on 127.0.0.1, once per JVM (they live outside the
 *  Robolectric sandboxes, so every test class shares them): the back end, then signaling and the hubs. */
public final class Servers {

    private Servers() {
    }

    public static void start() {
        try {
            Launcher.start();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the replacement servers", e);
        }
    }

    /** Posts a form to a route of the back-end replacement, as a hub or another phone would; its JSON reply. */
    public static JSONObject post(String route, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("nucleus.data.domain")
                + "/ws/v4/" + route + ".aspx").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
