package com.calnorio.mobileapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.data.NucleusData;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.testsupport.AppTestRunner;
import com.calnorio.testsupport.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A family admin made on the back-end replacement and logged in through the data layer, as the app
 *  leaves things after sign-in; and the user's gestures (tap, type) and bounded waits. */
@RunWith(AppTestRunner.class)
public abstract class LoggedInTest {

    protected static final String PASSWORD = "secret1";

    protected Application app;
    protected String email;

    interface Call {
        void run(NucleusCallback callback) throws Exception;
    }

    @Before
    public void logIn() throws Exception {
        Servers.start();
        app = RuntimeEnvironment.getApplication();
        NucleusData.clear();
        email = "ada" + System.nanoTime() + "@example.org";
        long n = System.nanoTime();
        String mac = String.format("02:00:%02X:%02X:%02X:%02X", n >> 24 & 255, n >> 16 & 255, n >> 8 & 255, n & 255);
        await(cb -> Family.getGlobal().create("Lovelace", email, PASSWORD, "Ada", "Admin", mac, cb));
        NucleusData.clear();
        await(cb -> MyUser.getGlobal().login(email, PASSWORD, cb));
    }

    /** The user stays in the process's data otherwise, for whatever test runs next. */
    @After
    public void forgetTheUser() {
        NucleusData.clear();
    }

    /** Runs a data-layer call and waits for its success. */
    protected static void await(Call call) throws Exception {
        boolean[] result = new boolean[2];
        call.run(new NucleusCallback() {
            @Override public void onSuccess() { result[0] = result[1] = true; }
            @Override public void onFailure(String message) { result[0] = true; }
            @Override public void onError(int code, String message) { result[0] = true; }
        });
        waitUntil("a reply", () -> result[0]);
        assertTrue("the call failed", result[1]);
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s of real time. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue("waited in vain for " + what, condition.getAsBoolean());
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap: only an enabled, shown view takes it. */
    protected static void tap(View view) {
        assertTrue("not tappable: " + view, view.isEnabled() && view.isShown());
        view.performClick();
        idle(500);
    }

    protected static void type(View field, String text) {
        ((EditText) field).setText(text);
        idle(10);
    }
}
