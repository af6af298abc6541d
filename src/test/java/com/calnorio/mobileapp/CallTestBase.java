package com.calnorio.mobileapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.MyUser;
import com.calnorio.data.NucleusData;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.managers.WebRTCCallManager;
import com.calnorio.mobileapp.utils.UserUtil;
import com.calnorio.testsupport.AppTestRunner;
import com.calnorio.testsupport.Servers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.hub.Hub;

/**
 * A family on the back-end replacement (its admin is the app's user, one hub stand-in on the
 * signaling replacement), the user logged in through the data layer, and MainActivity opened with
 * camera and microphone granted. Every test makes its own family; the servers last for the JVM.
 */
@RunWith(AppTestRunner.class)
public abstract class CallTestBase {

    static final String PASSWORD = "secret1";
    static final int BACKEND_PORT = Integer.getInteger("nucleus.backend.port", 18080);
    static final int SIGNALING_PORT = Integer.getInteger("nucleus.signaling.port", 18089);

    protected Application app;
    protected String userId, familyId, hubId;
    protected Hub hub, hub2;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    /** Every data source a MediaPlayer was given, in order. */
    protected final List<DataSource> sounds = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUpFamily() throws Exception {
        Servers.start();
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("test.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        NucleusData.initLocalStorage(app);
        NucleusData.clear();
        String email = "admin" + System.nanoTime() + "@example.org";
        String mac = String.format("02:00:00:%02X:%02X:%02X", System.nanoTime() >> 16 & 255, System.nanoTime() >> 8 & 255, System.nanoTime() & 255);
        JSONObject family = post("CreateFamily", "Email", email, "Password", PASSWORD, "First", "Ada", "Last", "Admin",
                "FamilyName", "Lovelace", "MAC", mac);
        familyId = family.getString("familyID");
        userId = family.getString("userID");
        hubId = post("CreateDevice", "FamilyID", familyId, "RoomName", "Kitchen", "RoomType", "kitchen", "MAC", mac).getString("deviceID");
        hub = new Hub(hubId, familyId, "127.0.0.1", SIGNALING_PORT);
        hub.start();

        boolean[] done = new boolean[2];
        MyUser.getGlobal().login(email, PASSWORD, new NucleusCallback() {
            @Override public void onSuccess() { done[0] = done[1] = true; }
            @Override public void onFailure(String message) { done[0] = true; }
            @Override public void onError(int code, String message) { done[0] = true; }
        });
        waitFor("login", () -> done[0]);
        assertTrue("login failed", done[1]);
        UserUtil.onLoginSuccess(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // As the logout does: leave the rooms, then drop the instance.
        NucleusCommunication.GetGlobal().stopCommunication();
        NucleusCommunication.GetGlobal().dispose();
        for (Hub each : new Hub[] {hub, hub2}) {
            if (each != null) {
                each.stop();
            }
        }
        // The next test class starts from no user, as a fresh install does.
        NucleusData.clear();
    }

    /** Opens the main screen as the launcher would, with the permissions it asks for granted. */
    protected MainActivity openMain() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    /** Opens the main screen and waits until the hub is connected and its row shows online. */
    protected MainActivity openMainWithHubOnline() {
        openMain();
        waitFor("hub connected", () -> hub.isConnectedTo(userId)
                && NucleusCommunication.GetGlobal().getPeer(hubId) != null
                && NucleusCommunication.GetGlobal().getPeer(hubId).getIsConnected()
                // the hub's properties have come in (privacy is assumed until they do)
                && !NucleusCommunication.GetGlobal().getPeer(hubId).getIsOnPrivacyMode());
        waitFor("row online", () -> row().findViewById(R.id.contact_list_item_audio_call_btn).getVisibility() == View.VISIBLE);
        return main;
    }

    /** A second hub of the family, connected before the main screen opens. */
    protected String addSecondHub() throws Exception {
        String id = post("CreateDevice", "FamilyID", familyId, "RoomName", "Nursery", "RoomType", "kids", "MAC", "02:00:01:00:00:01")
                .getString("deviceID");
        // the admin approves it from the link the back end mails
        new URL("http://127.0.0.1:" + BACKEND_PORT + "/dev/approve?id=" + id).openStream().close();
        hub2 = new Hub(id, familyId, "127.0.0.1", SIGNALING_PORT);
        hub2.start();
        return id;
    }

    /** Opens the main screen with the second hub added and both hubs online; returns the second hub's id. */
    protected String openMainWithBothHubsOnline() throws Exception {
        String id = addSecondHub();
        openMainWithHubOnline();
        waitFor("nursery connected", () -> hub2.isConnectedTo(userId));
        return id;
    }

    protected View callScreen() {
        return main.findViewById(R.id.call_fragment_container);
    }

    protected NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Taps a call button of the first row. On a device the call-handler thread records the new
     * call long before the main thread has inflated the call screen that reads it; the sandbox's
     * first class loads can make that thread slower, so the looper waits for it as a device's would.
     */
    protected void tapCall(int button) {
        row().findViewById(button).performClick();
        long end = System.nanoTime() + 5_000_000_000L;
        while (WebRTCCallManager.getCall() == null && System.nanoTime() < end) {
            Thread.yield();
        }
        idle();
    }

    protected View row() {
        android.widget.ListView list = main.findViewById(R.id.contact_list_view);
        return list.getChildCount() == 0 ? new View(app) : list.getChildAt(0);
    }

    protected void click(View parent, int id) {
        View view = parent.findViewById(id);
        assertTrue("not shown: " + app.getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        idle();
    }

    /** The texts shown under a view. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof android.widget.TextView) {
                all.append(((android.widget.TextView) view).getText()).append('\n');
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return all.toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 30 s of real time. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The raw resource the last MediaPlayer was given. */
    protected DataSource sound(int rawId) {
        return DataSource.toDataSource(app, Uri.parse("android.resource://com.calnorio.mobileapp/" + rawId));
    }

    protected DataSource lastSound() {
        return sounds.isEmpty() ? null : sounds.get(sounds.size() - 1);
    }

    static JSONObject post(String endpoint, String... pairs) throws Exception {
        JSONObject reply = Servers.post(endpoint, pairs);
        assertTrue(endpoint + ": " + reply, reply.optBoolean("ok"));
        return reply;
    }
}
