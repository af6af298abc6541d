package com.calnorio.webrtc;

import android.util.Log;

import org.apache.http.message.BasicNameValuePair;

import java.net.ProtocolException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Signaling server connection on okhttp's WebSocket client. connect() returns at once; the
 * listener hears onConnect, onMessage, onDisconnect (the server closed) or onError (the
 * connection failed) on okhttp's threads. A socket given up by disconnect(), a new connect() or
 * a missing pong reports nothing more.
 *
 * Keepalive: while connected, {"type":"ping"} is sent every pingIntervalMs. The server answers
 * with {"type":"ping"}, which the listener hands back through setPongReceived(). When the next
 * ping is due and no answer came, the socket is dropped and a NucleusSignalingPongException goes
 * to onError.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private static final String TAG = "WebSocketClient";
    /** Milliseconds between keepalive pings; package-visible so tests can shorten it. */
    static long pingIntervalMs = 10000;

    private static final OkHttpClient httpClient = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();

    private final Listener listener;
    private final List<BasicNameValuePair> extraHeaders;
    private final ScheduledExecutorService keepaliveTimer = Executors.newSingleThreadScheduledExecutor();
    private URI uri;
    private WebSocket socket = null;
    private ScheduledFuture<?> keepalive = null;
    private volatile boolean pongReceived = false;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    public synchronized void setUri(URI uri) {
        this.uri = uri;
    }

    public synchronized void connect() {
        disconnect();
        Request.Builder request = new Request.Builder().url(uri.toString());
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                request.header(header.getName(), header.getValue());
            }
        }
        Log.d(TAG, "Connecting to " + uri);
        socket = httpClient.newWebSocket(request.build(), new SocketListener());
    }

    public synchronized void disconnect() {
        stopKeepalive();
        if (socket != null) {
            socket.close(1000, "disconnect");
            socket = null;
        }
    }

    public synchronized void dispose() {
        disconnect();
        keepaliveTimer.shutdownNow();
    }

    public synchronized void send(String message) {
        if (socket != null) {
            socket.send(message);
        } else {
            Log.w(TAG, "Not connected - can't send: " + message);
        }
    }

    public void setPongReceived() {
        pongReceived = true;
    }

    private void stopKeepalive() {
        if (keepalive != null) {
            keepalive.cancel(false);
            keepalive = null;
        }
    }

    /** Sends a ping, or gives the socket up when the last one got no answer. */
    private void keepaliveTick(WebSocket ws) {
        synchronized (this) {
            if (ws != socket) {
                return;
            }
            if (pongReceived) {
                pongReceived = false;
                ws.send("{\"type\":\"" + SignalingServerMessages.pingType + "\"}");
                return;
            }
            stopKeepalive();
            socket = null;
            ws.cancel();
        }
        listener.onError(new NucleusSignalingPongException("No pong from signaling server within " + pingIntervalMs + " ms"));
    }

    /** True (and the socket forgotten when it ends) if ws is still this client's socket. */
    private synchronized boolean isCurrent(WebSocket ws, boolean ended) {
        if (ws != socket) {
            return false;
        }
        if (ended) {
            stopKeepalive();
            socket = null;
        }
        return true;
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(final WebSocket ws, Response response) {
            synchronized (WebSocketClient.this) {
                if (ws != socket || keepaliveTimer.isShutdown()) {
                    return;
                }
                pongReceived = true;
                keepalive = keepaliveTimer.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        keepaliveTick(ws);
                    }
                }, 0, pingIntervalMs, TimeUnit.MILLISECONDS);
            }
            listener.onConnect();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (isCurrent(ws, false)) {
                listener.onMessage(text);
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            if (isCurrent(ws, false)) {
                listener.onMessage(bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(code, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            if (isCurrent(ws, true)) {
                listener.onDisconnect(code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            if (isCurrent(ws, true)) {
                Log.e(TAG, "Connection to " + uri + " failed: " + t);
                listener.onError(t instanceof ProtocolException ? new HybiParser.ProtocolError(t.getMessage())
                        : t instanceof Exception ? (Exception) t : new Exception(t));
            }
        }
    }
}
