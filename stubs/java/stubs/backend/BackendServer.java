/*
 * Replacement for the family back end (the .aspx web service under /ws/v4/), written from what the
 * data layer (MyUser, Family, MyDevice) sends and reads. It listens on 127.0.0.1 with the JDK's HTTP
 * server, takes form, multipart and query parameters, keeps its state in memory (Backend) and answers
 * every .aspx route with HTTP 200 and a JSON object carrying "ok". Besides it serves the uploaded
 * photos, records the call analytics (POST /track/calls), and has plain GET routes under /dev/ for what
 * happens outside the app: the email link (/dev/confirm-email?token=), the admin approving a member,
 * device or remote connection (/dev/approve?id=), the mails sent (/dev/mails?to=) and the push outbox
 * (/dev/pushes?to=).
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int DEFAULT_PORT = 18080;
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION = Pattern.compile("(name|filename)=\"([^\"]*)\"");

    private static BackendServer running;

    final Backend backend = new Backend();
    private final HttpServer server;

    /** One request: its parameters (query, form or multipart text parts), an uploaded file, and
     *  the absolute address the server was reached at. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        byte[] file;
        String base;

        String p(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        boolean has(String name) {
            return params.containsKey(name);
        }
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the given port once per JVM; later calls return the running one. */
    public static synchronized BackendServer start(int port) throws IOException {
        if (running == null) {
            running = new BackendServer(port);
        }
        return running;
    }

    public static synchronized BackendServer get() {
        return running;
    }

    /** Mails sent to an address (keys to, subject, body), oldest first. */
    public List<Map<String, String>> mails(String to) {
        return backend.select(backend.mails, to);
    }

    /** Pushes queued for a user (keys to, token, event, data, event_id, ...), oldest first. */
    public List<Map<String, String>> pushes(String userId) {
        return backend.select(backend.pushes, userId);
    }

    /** Bodies of the call analytics posted to /track/calls, oldest first. */
    public List<String> trackedCalls() {
        synchronized (backend) {
            return new ArrayList<>(backend.trackedCalls);
        }
    }

    /** Feedback sent to customer service (keys from, subject, body, os, sw). */
    public List<Map<String, String>> feedback() {
        return backend.select(backend.feedback, null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String lower = path.toLowerCase(Locale.ROOT);
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Req req = parse(exchange);
            synchronized (backend) {
                if (lower.startsWith("/ws/v4/") && lower.endsWith(".aspx")) {
                    body = backend.call(lower.substring(7, lower.length() - 5), req).toString().getBytes(StandardCharsets.UTF_8);
                } else if (lower.startsWith("/photos/") && backend.files.containsKey(path.substring(8))) {
                    body = backend.files.get(path.substring(8));
                    type = "image/jpeg";
                } else if (lower.equals("/track/calls") && exchange.getRequestMethod().equals("POST")) {
                    backend.trackedCalls.add(req.p("body"));
                    body = Backend.ok().toString().getBytes(StandardCharsets.UTF_8);
                } else if (lower.startsWith("/dev/")) {
                    body = dev(lower.substring(5), req).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    body = Backend.fail("Not found").toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            body = Backend.fail(String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject dev(String route, Req req) throws Exception {
        switch (route) {
            case "confirm-email":
                return backend.confirmEmail(req.p("token"));
            case "approve":
                return backend.approve(req.p("id"));
            case "mails":
                return Backend.ok("mails", new JSONArray(mails(req.p("to"))));
            case "pushes":
                return Backend.ok("pushes", new JSONArray(pushes(req.p("to"))));
            default:
                return Backend.fail("Unknown dev route");
        }
    }

    /** Reads the query string and a form-urlencoded or multipart body; any other body (the analytics
     *  JSON) is kept whole under "body". */
    private static Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req();
        String host = exchange.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        decodeForm(exchange.getRequestURI().getRawQuery(), req.params);
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(raw, StandardCharsets.UTF_8), req.params);
        } else if (contentType.startsWith("multipart/form-data") && boundary.find()) {
            decodeMultipart(raw, boundary.group(1), req);
        } else if (raw.length > 0) {
            req.params.put("body", new String(raw, StandardCharsets.UTF_8));
        }
        return req;
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits the body on the boundary; ISO-8859-1 keeps one char per byte, so file bytes survive. */
    private static void decodeMultipart(byte[] raw, String boundary, Req req) {
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String name = null;
            boolean isFile = false;
            Matcher disposition = DISPOSITION.matcher(part.substring(0, split));
            while (disposition.find()) {
                if (disposition.group(1).equals("name")) {
                    name = disposition.group(2);
                } else {
                    isFile = true;
                }
            }
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (isFile) {
                req.file = bytes;
            } else if (name != null) {
                req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** Starts the server; the port is the first argument, else -Dnucleus.backend.port, else 18080. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("nucleus.backend.port", DEFAULT_PORT);
        start(port);
        System.out.println("Back end listening on http://127.0.0.1:" + port + "/ws/v4/");
        Thread.currentThread().join();
    }
}
