/*
 * Adapts the data layer's asynchronous callbacks into a value a test can assert on. call runs a
 * job with a fresh Reply and waits in await; ok additionally requires success. Every callback
 * writes done after its other fields, so once the polling thread sees done it also sees the
 * reported values.
 */
package com.calnorio.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnorio.data.interfaces.NucleusFamilyInfoCallback;
import com.calnorio.data.interfaces.NucleusRemoteCallback;

/** Records what a data-layer call reports; await() idles the main looper (where MainLoopHandler
 *  posts the callbacks) until one arrives, for at most 10 s. */
class Reply implements NucleusFamilyInfoCallback, NucleusRemoteCallback {

    interface Job {
        void run(Reply reply) throws Exception;
    }

    /**
     * Volatile because callbacks may run on a thread other than the polling one.
     */
    volatile boolean done, success, onMainLoop;
    volatile int code;
    volatile String message, familyName;
    volatile Remote remote;

    static Reply call(Job job) throws Exception {
        Reply reply = new Reply();
        job.run(reply);
        return reply.await();
    }

    static Reply ok(Job job) throws Exception {
        Reply reply = call(job);
        assertTrue("expected success, got " + reply, reply.success);
        return reply;
    }

    Reply await() throws InterruptedException {
        // Polls every 5 ms; on the deadline the assert fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10_000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no callback within 10 s", done);
        return this;
    }

    @Override public void onSuccess() {
        // Lets tests check which thread the data layer delivers on.
        onMainLoop = Looper.myLooper() == Looper.getMainLooper();
        success = done = true;
    }

    @Override public void onSuccess(String familyName) {
        this.familyName = familyName;
        onSuccess();
    }

    @Override public void onSuccess(Remote remote) {
        this.remote = remote;
        onSuccess();
    }

    @Override public void onFailure(String msg) {
        message = msg;
        // -100 separates onFailure from onError by code, and success stays false.
        code = -100;
        done = true;
    }

    @Override public void onError(int errorCode, String msg) {
        code = errorCode;
        message = msg;
        done = true;
    }

    /**
     * Shown in ok's failure message.
     */
    @Override public String toString() {
        return success ? "success" : "code " + code + " (" + message + ")";
    }
}
