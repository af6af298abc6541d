package com.calnorio.webrtc.Util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * A thread with its own Looper that runs the work posted to it, in order; work that the thread
 * itself hands on runs at once. requestStart() returns once the Looper and its Handler exist;
 * requestStop() quits the Looper. Work given while the thread is not running is dropped.
 */
public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";

    private final Object looperStartedEvent = new Object();
    private Handler handler = null;
    private volatile boolean running = false;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (looperStartedEvent) {
            handler = new Handler();
            looperStartedEvent.notifyAll();
        }
        Looper.loop();
    }

    public synchronized void requestStart() {
        if (running) {
            return;
        }
        running = true;
        start();
        synchronized (looperStartedEvent) {
            while (handler == null) {
                try {
                    looperStartedEvent.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Can not start looper thread");
                    running = false;
                    return;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!running) {
            return;
        }
        running = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    public boolean isRunning() {
        return running;
    }

    public Handler handler() {
        return handler;
    }

    @Override
    public void execute(Runnable runnable) {
        if (!running) {
            Log.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        if (Thread.currentThread() == this) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
