package com.calnorio.data;

import static com.calnorio.data.Reply.call;
import static com.calnorio.data.Reply.ok;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnorio.testsupport.AppTestRunner;
import com.calnorio.testsupport.Servers;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;

/** Fixtures for the data-layer tests against the back-end replacement, made through the data layer
 *  itself. The server's state lasts for the whole JVM, so every test makes its own family. */
@RunWith(AppTestRunner.class)
public abstract class BackendTest {

    static final String PASSWORD = "secret1";

    /** A family made by its first hub (Family.create, then MyDevice.create on the same MAC). */
    static class Home {
        String email, code, familyId, adminId, hubId, mac;
    }

    @Before
    public void resetLocalData() {
        Servers.start();
        NucleusData.initLocalStorage(RuntimeEnvironment.getApplication());
        NucleusData.clear();
    }

    static String unique(String name) {
        return name + System.nanoTime() + "@example.org";
    }

    static String newMac() {
        long n = System.nanoTime();
        return String.format("02:%02X:%02X:%02X:%02X:%02X", n >> 32 & 255, n >> 24 & 255, n >> 16 & 255, n >> 8 & 255, n & 255);
    }

    /** Leaves empty local data behind, for the next actor. */
    Home newFamily(String name) throws Exception {
        Home home = new Home();
        home.email = unique("admin");
        home.mac = newMac();
        ok(r -> Family.getGlobal().create(name, home.email, PASSWORD, "Ada", "Admin", home.mac, r));
        home.code = Family.getGlobal().getFamilyCode();
        home.familyId = Family.getGlobal().getId();
        home.adminId = MyUser.getGlobal().getId();
        MyDevice.getGlobal().setMac(home.mac);
        ok(r -> MyDevice.getGlobal().create(photo(), "Living room", "living", r));
        home.hubId = MyDevice.getGlobal().getId();
        NucleusData.clear();
        return home;
    }

    /** Onboarding of a member with the home code; leaves the member's data in MyUser and Family. */
    String signUp(String code) throws Exception {
        String email = unique("member");
        MyUser user = MyUser.getGlobal();
        ok(r -> user.checkUserExists(email, r));
        ok(r -> user.sendMobileEmailVerification(email, r));
        assertFalse("verified before the link was followed", call(r -> user.verify(email, r)).success);
        click(lastMail(email));
        ok(r -> user.verify(email, r));
        ok(r -> user.createUser(email, PASSWORD, false, "Max", "Member", r));
        ok(r -> user.attachUserToFamily(user.getId(), code, r));
        return email;
    }

    MyUser logIn(String email) throws Exception {
        ok(r -> MyUser.getGlobal().login(email, PASSWORD, r));
        return MyUser.getGlobal();
    }

    static String lastMail(String to) {
        List<Map<String, String>> mails = BackendServer.get().mails(to);
        assertFalse("no mail to " + to, mails.isEmpty());
        return mails.get(mails.size() - 1).get("body");
    }

    /** Follows the link in a mail, as its reader would. */
    static String click(String mail) throws Exception {
        Matcher link = Pattern.compile("http://\\S+").matcher(mail);
        assertTrue("no link in " + mail, link.find());
        return new String(download(link.group()), "UTF-8");
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A 40 KB stand-in for a camera JPEG; the server stores the bytes without decoding them. */
    static File photo() throws Exception {
        byte[] bytes = new byte[40_000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static List<String> ids(List<? extends DeviceBase> items) {
        List<String> ids = new ArrayList<>();
        for (DeviceBase item : items) {
            ids.add(item.getId());
        }
        return ids;
    }
}
