package com.calnorio.mobileapp.fragments.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calnorio.data.NucleusData;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.OnboardingActivity;
import com.calnorio.mobileapp.activities.PhotoActivity;
import com.calnorio.testsupport.AppTestRunner;
import com.calnorio.testsupport.Servers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Drives the onboarding screens under Robolectric against the back-end replacement; families and
 *  members the screens need are made by posting to the replacement as a hub or another phone would. */
@RunWith(AppTestRunner.class)
public abstract class OnboardingScreens {

    static final String PASSWORD = "secret1";
    /** The back-end replacement, where the app is pointed at it. */
    static final String BASE = System.getProperty("nucleus.data.domain");
    private static final OkHttpClient HTTP = new OkHttpClient();

    Application app;
    OnboardingActivity activity;

    /** A family made on the replacement, with its admin (new, no photo yet). */
    static class Home {
        String name, code, familyId, adminId, adminEmail;
    }

    @Before
    public void freshInstall() {
        Servers.start();
        app = RuntimeEnvironment.getApplication();
        NucleusData.clear();
    }

    // region screens

    OnboardingActivity launch() {
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs what is due on the main looper and lets the step transitions (400 ms) end. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    OnboardingFragment screen() {
        return activity.getCurrentFragment();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        View root = screen().getView();
        View found = root == null ? null : root.findViewById(id);
        if (found == null) {
            found = activity.findViewById(id);
        }
        assertTrue("no view " + app.getResources().getResourceEntryName(id), found != null);
        return (T) found;
    }

    void click(int id) {
        assertTrue(view(id).performClick());
        settle();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text shown by a text view, or by the label inside a button. */
    String text(int id) {
        View view = view(id);
        while (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            view = group.getChildAt(group.getChildCount() - 1);
        }
        return ((TextView) view).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    String string(int id, Object... args) {
        return app.getString(id, args);
    }

    /** Runs the main looper on, in step with real time, until the condition holds (the back end's
     *  replies come on their own threads); gives up after 10 s. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                settle();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what + " on " + screen());
    }

    <T> T awaitScreen(Class<T> type) {
        await(type.getSimpleName(), () -> type.isInstance(screen()));
        return type.cast(screen());
    }

    /** The activity this one started last, checked to be the given one. */
    static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started, expected " + expected.getSimpleName(), next != null);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    // endregion

    // region back-end replacement, as the hub, another phone or a mail reader uses it

    static JSONObject post(String route, String... keyValues) throws Exception {
        JSONObject json = Servers.post(route, keyValues);
        assertTrue(json.toString(), json.optBoolean("ok"));
        return json;
    }

    /** A route under /dev/, for what happens outside the app (email link, admin approval). */
    static JSONObject dev(String route) throws Exception {
        return send(new Request.Builder().url(BASE + "/dev/" + route));
    }

    private static JSONObject send(Request.Builder request) throws Exception {
        try (Response response = HTTP.newCall(request.build()).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            assertTrue(json.toString(), json.optBoolean("ok"));
            return json;
        }
    }

    static String unique(String name) {
        return name + System.nanoTime() + "@example.org";
    }

    /** A family created by its hub, as the hub's setup does. */
    static Home family(String name) throws Exception {
        Home home = new Home();
        home.name = name;
        long n = System.nanoTime();
        JSONObject made = post("CreateFamily", "FamilyName", name, "Email", unique("admin"), "Password", PASSWORD,
                "First", "Ada", "Last", "Admin", "MAC", String.format("02:00:00:%02X:%02X:%02X", n >> 16 & 255, n >> 8 & 255, n & 255));
        home.code = made.getString("familyCode");
        home.familyId = made.getString("familyID");
        home.adminId = made.getString("userID");
        home.adminEmail = made.getString("email");
        return home;
    }

    /** A confirmed email nobody uses yet. */
    static String confirmedEmail() throws Exception {
        String email = unique("member");
        String token = post("SendEmailVerification", "Email", email).getString("token");
        dev("confirm-email?token=" + token);
        return email;
    }

    /** A member who signed up on another phone with the home code; returns the email. */
    static String member(Home home, boolean withPhoto, boolean approved) throws Exception {
        String email = confirmedEmail();
        String id = post("CreateUser", "Email", email, "HashedPassword", PASSWORD, "isAdmin", "false",
                "FirstName", "Max", "LastName", "Member").getString("userID");
        post("AttachUserToFamily", "FamilyCode", home.code, "UserID", id);
        if (withPhoto) {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("UserID", id)
                    .addFormDataPart("file", "me.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[] {1, 2, 3}))
                    .build();
            send(new Request.Builder().url(BASE + "/ws/v4/UploadPhoto.aspx").post(body));
        }
        if (approved) {
            dev("approve?id=" + id);
        }
        return email;
    }

    /** The onboarding photo step, from the picture the crop step hands on to Done and the step's
     *  result; returns that result code. */
    int photoStep(Intent photoIntent) throws Exception {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[4096]);
        photo.uploadPhoto(file);
        settle();
        assertTrue(photo.findViewById(R.id.photo_upload_onboarding_done_btn).performClick());
        later(1500);
        await("photo step finished", photo::isFinishing);
        return shadowOf(photo).getResultCode();
    }

    // endregion
}
