/*
 * Runs a local WebSocket server that echoes the exact ping JSON while answerPings is set, connects
 * a WebSocketClient with a 200 ms ping interval, and counts every text message it receives as a
 * pong. Errors and disconnects both go into one queue. While pongs arrive the queue must stay
 * empty. Once echoes stop, exactly one NucleusSignalingPongException must arrive, with nothing
 * after it and no connection left on the server. The static ping interval is saved and restored so
 * other tests keep the default.
 */
package com.calnorio.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The keepalive: answered pings keep the connection, a missing answer is a NucleusSignalingPongException. */
@RunWith(com.calnorio.testsupport.AppTestRunner.class)
public class WebSocketClientTest {

    /**
     * Volatile because the test thread writes it and the server thread reads it.
     */
    private volatile boolean answerPings = true;
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Port 0 lets the OS pick a free port; getPort gives the real one only after onStart has
     * released the started latch.
     */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // Only the exact ping text is echoed; anything else gets no reply.
            if (answerPings && message.equals("{\"type\":\"ping\"}")) {
                conn.send(message);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    };
    /**
     * Captured before the test changes the static field, so tearDown can put it back.
     */
    private final long pingIntervalMs = WebSocketClient.pingIntervalMs;
    private WebSocketClient client;

    @After
    public void tearDown() throws Exception {
        client.dispose();
        server.stop(1000);
        WebSocketClient.pingIntervalMs = pingIntervalMs;
    }

    @Test
    public void missingPongIsReportedOnceAsPongError() throws Exception {
        server.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // The interval is static and so is shared by every WebSocketClient.
        WebSocketClient.pingIntervalMs = 200;
        final CountDownLatch connected = new CountDownLatch(1);
        final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
        client = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort() + "/family"), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                connected.countDown();
            }

            @Override
            public void onMessage(String message) {
                // The server sends nothing but echoed pings, so any text message counts as the
                // pong.
                client.setPongReceived();
            }

            @Override
            public void onMessage(byte[] data) {
            }

            @Override
            public void onDisconnect(int code, String reason) {
                // A disconnect is also queued, so an unexpected close makes the assertNull checks
                // fail.
                errors.add(new Exception("disconnect " + code));
            }

            @Override
            public void onError(Exception error) {
                errors.add(error);
            }
        }, Collections.<org.apache.http.message.BasicNameValuePair>emptyList());
        client.connect();
        assertTrue(connected.await(5, TimeUnit.SECONDS));

        // One second covers about five 200 ms ping rounds, each answered.
        assertNull("answered pings keep the connection", errors.poll(1000, TimeUnit.MILLISECONDS));

        answerPings = false;
        // Two seconds leave room for several unanswered intervals before the error is due.
        Exception error = errors.poll(2, TimeUnit.SECONDS);
        assertNotNull(error);
        assertEquals(NucleusSignalingPongException.class, error.getClass());
        // About three more intervals pass with no second error or disconnect callback reported.
        assertNull("the dropped socket reports nothing more", errors.poll(600, TimeUnit.MILLISECONDS));
        assertEquals(0, server.getConnections().size());
    }
}
